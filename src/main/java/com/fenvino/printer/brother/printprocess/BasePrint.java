package com.fenvino.printer.brother.printprocess;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.fenvino.printer.brother.common.MsgDialog;
import com.fenvino.printer.brother.common.MsgHandle;

/**
 * Base of the Brother print processes: sets the printer up from the settings that ABrotherPrinter
 * writes into the default SharedPreferences, and runs the subclass's doPrint.
 */
public abstract class BasePrint {

	/**
	 * Set by cancel() and cleared when an operation starts. It is static, so it stops every
	 * running process.
	 */
	protected static volatile boolean mCancel = false;

	protected final Context mContext;
	protected final MsgHandle mHandle;
	protected final MsgDialog mDialog;
	protected final Printer mPrinter = new Printer();
	protected PrinterStatus mPrintResult = new PrinterStatus();

	public BasePrint(Context context, MsgHandle handle, MsgDialog dialog) {
		mContext = context;
		mHandle = handle;
		mDialog = dialog;
	}

	public static void cancel() {
		mCancel = true;
	}

	/**
	 * Sends the print data to mPrinter and leaves the printer's answer in mPrintResult.
	 */
	protected abstract void doPrint();

	public PrinterStatus getPrintResult() {
		return mPrintResult;
	}

	public void setBluetoothAdapter(BluetoothAdapter adapter) {
		mPrinter.setBluetooth(adapter);
	}

	/**
	 * Hands the saved settings to mPrinter. A value that can't be read fails with its message.
	 */
	protected BasePrintResult setPrinterInfo() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		PrinterInfo info = new PrinterInfo();
		try {
			info.printerModel = PrinterInfo.Model.valueOf(preferences.getString("printerModel", ""));
			info.port = PrinterInfo.Port.valueOf(preferences.getString("port", ""));
			info.ipAddress = preferences.getString("address", "");
			info.macAddress = preferences.getString("macAddress", "");
			info.localName = preferences.getString("localName", "");
			info.workPath = preferences.getString("workPath", "");
			info.numberOfCopies = Integer.parseInt(preferences.getString("numberOfCopies", "1"));
			info.isAutoCut = Boolean.parseBoolean(preferences.getString("autoCut", "false"));
			info.isEndCut = Boolean.parseBoolean(preferences.getString("endCut", "false"));
		} catch (IllegalArgumentException e) {
			return new BasePrintResult(false, e.getMessage());
		}
		mPrinter.setPrinterInfo(info);
		return new BasePrintResult(true, "");
	}

	/**
	 * Prints on the calling thread and hands the outcome to mHandle.setResult before returning:
	 * "Succeeded" when the printer answered ERROR_NONE, else the error code's name.
	 */
	public void print() {
		mCancel = false;
		BasePrintResult result = setPrinterInfo();
		if (!result.success) {
			mHandle.setResult(result.errorMessage);
			return;
		}
		mPrintResult = new PrinterStatus();
		doPrint();
		mHandle.setResult(mPrintResult.errorCode == PrinterInfo.ErrorCode.ERROR_NONE
				? "Succeeded" : mPrintResult.errorCode.toString());
	}
}
