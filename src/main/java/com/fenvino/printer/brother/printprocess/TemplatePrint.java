/*
 * Runs template printing and template management on a label printer through the mPrinter object
 * inherited from BasePrint. doPrint walks the list of command maps given to setPrintData and turns
 * each map into a start, text replacement or flush call. It stops on cancel or on a failed flush.
 * getTemplateList, removeTemplate and transfer each reset mCancel, start a new worker stored in
 * thread and join it, so the caller blocks until the work ends. Results go into the shared
 * mPrintResult: the list and remove commands pass it to the listener, and stop cancels and
 * interrupts the current worker.
 */
package com.fenvino.printer.brother.printprocess;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.fenvino.printer.brother.common.MsgDialog;
import com.fenvino.printer.brother.common.MsgHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief Templateプリントサンプル
 *
 * テンプレートを使用した印刷サンプルです.
 */
public class TemplatePrint extends BasePrint {
    /**
     * 印刷データ
     */
    private ArrayList<HashMap<String, Object>> mPrintData = null;
    /**
     * エンコード
     */
    private String mEncoding = "windows-1252";
    /**
     * リスナー
     */
    private TemplateManagementListener mListener = null;
    /**
     * スレッド
     */
    private Thread thread;
    /**
     * コマンド(削除)
     */
    private static final int COMMAND_REMOVE = 0;
    /**
     * コマンド(リスト取得)
     */
    private static final int COMMAND_GET_LIST = 1;

    /**
     * @param context コンテキスト
     * @param handle  ハンドル
     * @param dialog  ダイアログ
     * @brief コンストラクタ
     */
    public TemplatePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }


    /**
     * Callback for the list and remove commands. It runs on the worker thread, before the blocking
     * call in getTemplateList or removeTemplate returns.
     */
    public interface TemplateManagementListener extends EventListener {
        void finish(PrinterStatus status, List<TemplateInfo> template_list);
    }

    /**
     * @param printData 印刷データ
     * @brief 印刷データ設定
     */
    public void setPrintData(final ArrayList<HashMap<String, Object>> printData) {
        // The list is kept by reference and not copied, so later changes to it are seen when
        // doPrint runs.
        mPrintData = printData;
    }

    /**
     * 印刷.
     */
    @Override
    protected void doPrint() {
        // Each entry needs a numeric "Type". Text entries also need "Text", and the index and name
        // kinds need "Index". A missing key throws from toString, and a non-numeric value throws
        // from parseInt. For example, an entry with Type 10020 and key 3, then one with Type 10022
        // and Text "A", then one with Type 10021 call startPTTPrint(3, "windows-1252"),
        // replaceText and flushPTTPrint in that order.
        int count = mPrintData.size();
        boolean error = false;


        for (int i = 0; i < count; ++i) {
            // Cancel is checked before each entry, so no entry after the cancel point is sent.
            if (mCancel) {
                break;
            }

            Map<String, Object> map = mPrintData.get(i);
            int type = Integer.parseInt(map.get("Type").toString());
            switch (type) {
                case 10020:  // PTTデータ開始
                    int key = Integer.parseInt(map.get("key").toString());
                    mPrinter.startPTTPrint(key, mEncoding);
                    break;
                case 10021:  // PTTデータ終了
                    // Only the flush gives a result in this loop. A non-zero error code ends the
                    // loop after this entry, so later entries are not sent.
                    mPrintResult = mPrinter.flushPTTPrint();

                    if (mPrintResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        error = true;
                    }
                    break;
                case 10022:  // テキストデータ追加
                    mPrinter.replaceText(encodeString(map.get("Text").toString()));
                    break;
                case 10023:  // テキストデータインデクス指定
                    mPrinter.replaceTextIndex(encodeString(map.get("Text").toString()), Integer.parseInt(map.get("Index").toString()));
                    break;
                case 10024:  // テキストデータ名前指定
                    mPrinter.replaceTextName(encodeString(map.get("Text").toString()), map.get("Index").toString());
                    break;
                default:
                    break;
            }

            if (error) {
                break;
            }
        }

        // 途中でキャンセルされた場合
        if (mCancel) {
            // A real error from the flush is kept as it is. Only a clean result is turned into a
            // cancel.
            if (PrinterInfo.ErrorCode.ERROR_NONE == mPrintResult.errorCode) {
                mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
            }

        }
    }

    /**
     * エンコーディング
     */
    private String encodeString(String strBase) {
        // The text's platform-default bytes are decoded as UTF-8, re-encoded in mEncoding, and
        // turned back into a string with the same charset. With no encoding set, the text passes
        // through unchanged. If the string constructor rejects the charset name, the input is
        // logged and returned unchanged.
        if (mEncoding == null) {
            return strBase;
        }

        String encodeEnd = strBase;
        try {
            ByteBuffer bb = ByteBuffer.wrap(strBase.getBytes());
            CharBuffer utf16b = StandardCharsets.UTF_8.decode(bb);
            ByteBuffer encodedBytes = Charset.forName(mEncoding).encode(utf16b);
            encodeEnd = new String(encodedBytes.array(), mEncoding);
        } catch (UnsupportedEncodingException e) {
            Log.d("Octopus_print_bro", "UnsupportedEncodingException : " + e.getMessage() + " (" + strBase + ")");
        }
        return encodeEnd;
    }

    /**
     * テンプレートリスト取得
     */
    public void getTemplateList(final TemplateManagementListener listener) {
        // The listener lives in a shared field, so a second call replaces the listener the worker
        // will call.
        mListener = listener;
        mCancel = false;

        // The worker is kept in thread so that stop can interrupt it. getTemplateList then starts
        // the worker and joins it.
        thread = new TemplateThread();
        ((TemplateThread) thread).getTemplateList();
    }

    /**
     * テンプレート削除
     */
    public void removeTemplate(final List<Integer> key, final TemplateManagementListener listener) {
        mListener = listener;
        mCancel = false;

        // Blocks like getTemplateList. key holds the keys of the templates to delete.
        thread = new TemplateThread();
        ((TemplateThread) thread).removeTemplate(key);
    }

    /**
     * 転送
     */
    public void transfer(final String templateAssetFileName) {
        mCancel = false;

        // As with the template commands, the worker is started and joined here, so the caller
        // waits for the whole copy and transfer.
        thread = new TransferThread(templateAssetFileName);
        thread.start();
        try {
            // If the waiting thread is interrupted, the exception is only printed, and transfer
            // returns while the worker may still be running.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class TransferThread extends Thread {

        private String templateAssetFileName;

        protected TransferThread(final String templateAssetFileName) {
            super();
            this.templateAssetFileName = templateAssetFileName;
        }

        @Override
        public void run() {

            // MSG_OPERATION_START is sent before any file work. MSG_SETTING_FAILED reports a failed
            // printer setup together with its error message.
            Message msg = mHandle.obtainMessage(MsgHandle.MSG_OPERATION_START);
            mHandle.sendMessage(msg);

            mHandle.setFunction(MsgHandle.FUNC_TRANSFER);
            try {
                // Both assets are copied to the cache first because the printer calls take file
                // paths. A missing asset throws IOException, which is caught below and skips all
                // printer work.
                File binFile = writeTmpFile("Brother_settings.bin", "data.bin");
                File pdzFile = writeTmpFile(templateAssetFileName, templateAssetFileName);

                // Printer settings must be applied before anything is sent. A failure is reported
                // through the handler with its message, and the thread ends here.
                BasePrintResult pr = setPrinterInfo();

                if (!pr.success) {
                    mHandle.setResult(pr.errorMessage);
                    msg = mHandle.obtainMessage(MsgHandle.MSG_SETTING_FAILED);
                    mHandle.sendMessage(msg);

                    return;
                }

                mPrintResult = new PrinterStatus();
                if (!mCancel) {
                    // The settings file goes first and its result is not kept. Only the template
                    // transfer result lands in mPrintResult.
                    mPrinter.sendBinaryFile(binFile.getAbsolutePath());
                    mPrintResult = mPrinter.transfer(pdzFile.getAbsolutePath());
                } else {
                    mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Octopus_print_bro", "ERROR : " + e.getMessage());
            }
            // The dialog is closed after the transfer, after a cancel, or after a caught
            // IOException.
            mDialog.close();
        }

        // アセット内のファイルを一時ファイルに書き出し
        private File writeTmpFile(final String assetFileName, final String tmpFileName) throws IOException {
            File cacheDir = mContext.getCacheDir();
            // tmpFileName needs a dot, and only the first two parts are used. "data.bin" gives
            // "data.bin", rewritten by each transfer so that no copy piles up in the cache.
            String[] tmpNameArray = tmpFileName.split("\\.");
            // For example, "label.pdz" stays "label.pdz" and "a.b.c" becomes "a.b". A name with no
            // dot throws ArrayIndexOutOfBoundsException.
            File tmpFile = new File(cacheDir, tmpNameArray[0] + "." + tmpNameArray[1]);

            InputStream stream = mContext.getAssets().open(assetFileName);

            OutputStream outputStream = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int length = 0;
                // The loop copies in 8192-byte chunks until read returns zero or less. A read
                // error is only printed, and the file written so far is still returned.
                while ((length = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tmpFile;
        }
    }

    /**
     * 中止
     */
    public void stop() {
        // Cancelling through BasePrint lets the workers stop at their mCancel checks. The
        // interrupt is sent only to a worker that is still alive.
        BasePrint.cancel();

        if ((thread != null) && (thread.isAlive())) {
            thread.interrupt();
        }
    }

    private class TemplateThread extends Thread {

        /**
         * The value -1 matches neither command, so run would only apply settings and report an
         * empty list.
         */
        private int mCommandType = -1;
        private List<Integer> mKey;
        /**
         * The printer's list call fills this list, and it is then handed to the listener. It stays
         * empty when no list is fetched.
         */
        private List<TemplateInfo> mTempList;

        public void getTemplateList() {

            // Start and join both happen in this method, and a Java thread can be started only
            // once, so a new TemplateThread is needed for each command.
            mCommandType = COMMAND_GET_LIST;
            mTempList = new ArrayList<>();

            start();

            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void removeTemplate(final List<Integer> key) {

            mCommandType = COMMAND_REMOVE;
            mTempList = new ArrayList<>();
            mKey = key;

            start();

            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            // The settings result is ignored here, unlike in TransferThread.
            setPrinterInfo();

            mPrintResult = new PrinterStatus();
            if (!mCancel) {
                if (mCommandType == COMMAND_GET_LIST) {
                    mPrintResult = mPrinter.getTemplateList(mTempList);
                } else if (mCommandType == COMMAND_REMOVE) {
                    // 接続
                    mPrinter.startCommunication();

                    // The removal and the follow-up list share one connection, which is opened
                    // above and closed after both.
                    if (!mCancel) {
                        mPrintResult = mPrinter.removeTemplate(mKey);
                    } else {
                        mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
                    }

                    if (!mCancel && (
                            PrinterInfo.ErrorCode.ERROR_NONE == mPrintResult.errorCode)) {
                        // After a successful removal the list is fetched again, so the listener
                        // receives the templates that remain.
                        mPrintResult = mPrinter.getTemplateList(mTempList);
                    } else {
                        // A cancel that arrives after removeTemplate returned no error still
                        // reports ERROR_CANCEL.
                        if (mCancel && (PrinterInfo.ErrorCode.ERROR_NONE == mPrintResult.errorCode)) {
                            mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
                        }
                    }

                    // 切断
                    mPrinter.endCommunication();
                }
            } else {
                mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
            }

            if (mListener != null) {
                // With no listener, the result stays only in mPrintResult.
                mListener.finish(mPrintResult, mTempList);
            }
        }
    }

}
