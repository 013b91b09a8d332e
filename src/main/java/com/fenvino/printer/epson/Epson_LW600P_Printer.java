/*
 * Drives a label printer through the LWPrint SDK. The constructor stores connection details in a
 * map that is handed to LWPrint before each status fetch. preparePrinter probes the device and
 * reports either this object or null to the listener. print copies JSON fields into the inner data
 * provider and starts a job, during which LWPrint pulls a form asset and named text values from
 * that provider and reports phases to PrintCallback, which relays the outcome to the listener
 * saved by print. The provider fields and printingListener hold only the latest job's state, and
 * finish closes any form stream left open.
 */
package com.fenvino.printer.epson;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one LWPrint object and one data provider, so every job on this printer reuses
 * the same provider fields and callback.
 */
public class Epson_LW600P_Printer extends APrinter
{
    private static final String MODEL = "Epson LW-600P";
    /**
     * Set by print and read by PrintCallback; it holds only the most recent caller, so a second
     * print call before the first job reports redirects that job's result.
     */
    private APrinterListener printingListener;

    private LWPrint lwprint;
    private SampleDataProvider sampleDataProvider;
    /**
     * Status map from the last fetch, refreshed by both preparePrinter and print; the reachability
     * test and the tape width are read from it.
     */
    private Map<String,Integer> lwStatus = null;
    /**
     * Built once in the constructor and never changed; the same map is passed to
     * setPrinterInformation before every status fetch.
     */
    private Map<String, String> printerInfo = null;

    /**
     * Apart from name and macAddress, which also go to the superclass, the arguments are used only
     * as values in printerInfo; macAddress is stored there under "Serial Number".
     */
    public Epson_LW600P_Printer(Context context, String name, String macAddress, String type, String status, String product, String usbmdl, String host, String port, String domain, String deviceClass){
        super(context, name, Epson_LW600P_Printer.MODEL, macAddress);

        lwprint = new LWPrint(context);
        // Registered before any job so phase, abort and suspend reports from LWPrint reach
        // PrintCallback.
        lwprint.setCallback(new PrintCallback());
        sampleDataProvider = new SampleDataProvider();

        printerInfo = new HashMap<String, String>();
        printerInfo.put("name", name);                  // Device name
        printerInfo.put("product", product);             // Product ID
        printerInfo.put("usbmdl", usbmdl);           // Model Name
        printerInfo.put("host", host);                // Host name
        printerInfo.put("port", port);
        printerInfo.put("type", type);             // type
        printerInfo.put("domain", domain);
        printerInfo.put("Serial Number", macAddress);
        printerInfo.put("Device Class", deviceClass);
        printerInfo.put("Device Status", status);
    }

    @Override
    public void preparePrinter(APrinterListener pListener)
    {

        // Printer information is set again before each fetch so the status belongs to this device.
        lwprint.setPrinterInformation(printerInfo);
        lwStatus = lwprint.fetchPrinterStatus();

        int deviceError = lwprint.getDeviceErrorFromStatus(lwStatus);

        // An empty status map or device error -16 both count as unreachable, and the listener then
        // receives null instead of this printer.
        if (lwStatus.isEmpty() || deviceError == -16) {
            Log.d("Octopus_print_bro", " > " + this + " : connection failed");
            pListener.printerFound(null);
        }else{
            Log.d("Octopus_print_bro", " > " + this + " : connection OK");
            pListener.printerFound(this);
        }
    }

    @Override
    public void print(JSONObject data, APrinterListener pListener) throws JSONException {

            Log.d("Octopus_print_bro","Go Epson print");

            // Stored before doPrint so PrintCallback can report to it; each call replaces the
            // previous listener.
            printingListener = pListener;

            // getString throws JSONException when any of these nine keys is missing, and it leaves
            // the method before the status check, so no failure reaches the listener in that case.
            sampleDataProvider.setLabelFormat(data.getString("labelFormat"));
            sampleDataProvider.setEmployee(data.getString("employee"));
            sampleDataProvider.productName = data.getString("productName");
            sampleDataProvider.serviceDate = data.getString("serviceDate");
            sampleDataProvider.dlcValue = data.getString("dlcValue");
            sampleDataProvider.newDlcValue = data.getString("newDlcValue");
            sampleDataProvider.newDlcInfo = data.getString("newDlcInfo");
            // qty must be a decimal string, for example "3" gives 3 copies; a non-numeric value
            // throws NumberFormatException, and zero or negative values are passed on unchanged.
            sampleDataProvider.qty = Integer.parseInt(data.getString("qty"));
            sampleDataProvider.printLabel = data.getString("printLabel");

            lwprint.setPrinterInformation(printerInfo);
            lwStatus = lwprint.fetchPrinterStatus();

            int deviceError = lwprint.getDeviceErrorFromStatus(lwStatus);

            // Same reachability test as preparePrinter, repeated with fresh status. If it fails,
            // no job starts and the listener gets a failure at once.
            if (!lwStatus.isEmpty() && deviceError != -16) {
                        // Forced to String so getFormDataForPage opens the asset chosen by
                        // labelFormat rather than the QR code form.
                        sampleDataProvider.setFormType(FormType.String);
                        // Taken from the status fetched just above and passed to the job
                        // unchanged.
                        int tapeWidth = lwprint.getTapeWidthFromStatus(lwStatus);
                        Map<String, Object> dicOptions = new HashMap<String, Object>();
                        // Copies come from qty; the remaining options are fixed for every job.
                        dicOptions.put("ParameterKeyCopies", sampleDataProvider.qty);
                        dicOptions.put("ParameterKeyTapeCut", 0);
                        dicOptions.put("ParameterKeyHalfCut", true);
                        dicOptions.put("ParameterKeyPrintSpeed", false);
                        dicOptions.put("ParameterKeyDensity", 0);
                        dicOptions.put("ParameterKeyTapeWidth", tapeWidth);
                        // The job's result is not returned here; it arrives later through
                        // PrintCallback, which calls printingListener.
                        lwprint.doPrint(sampleDataProvider, dicOptions);
            } else {
                // The provider fields have already been overwritten by this call, even though no
                // job starts.
                pListener.printFinished(false, "connection failed");
            }
    }


    @Override
    public void finish() {
        // Closes whichever form streams the provider still holds from its last page request.
        sampleDataProvider.closeStreams();
    }


    /**
     * Maps phase numbers to names for the log; only phase 4 reports success, while abort and
     * suspend report failure with both status codes in the message.
     */
    private class PrintCallback implements LWPrintCallback {

        @Override
        public void onChangePrintOperationPhase(LWPrint lwprint, int phase) {
            Logger.d("onChangePrintOperationPhase: phase=" + phase);
            String str = "";
            switch (phase) {
                case 1:
                    str = "PrintingPhasePrepare";
                    break;
                case 2:
                    str = "PrintingPhaseProcessing";
                    break;
                case 3:
                    str = "PrintingPhaseWaitingForPrint";
                    break;
                case 4:
                    str = "PrintingPhaseComplete";
                    // The only place a successful print reaches the listener.
                    printingListener.printFinished(true);
                    break;
                default:
                    break;
            }
            Logger.d("phase=" + str);
        }

        @Override
        public void onChangeTapeFeedOperationPhase(LWPrint lwprint, int phase) {
            Logger.d("onChangeTapeFeedOperationPhase: phase=" + phase);
        }

        @Override
        public void onAbortPrintOperation(LWPrint lwprint, int errorStatus, int deviceStatus) {
            Logger.d("onAbortPrintOperation: errorStatus=" + errorStatus + ", deviceStatus=" + deviceStatus);
            printingListener.printFinished(false,"onAbortPrintOperation: errorStatus=" + errorStatus + ", deviceStatus=" + deviceStatus);
        }

        @Override
        public void onSuspendPrintOperation(LWPrint lwprint, int errorStatus, int deviceStatus) {
            Logger.d("onSuspendPrintOperation: errorStatus=" + errorStatus + ", deviceStatus=" + deviceStatus);
            // A suspended job is reported to the listener as a failure, just like an aborted one.
            printingListener.printFinished(false,"onSuspendPrintOperation: errorStatus=" + errorStatus + ", deviceStatus=" + deviceStatus);
        }

        @Override
        public void onAbortTapeFeedOperation(LWPrint lwprint, int errorStatus, int deviceStatus) {
            // Tape feed aborts are only logged; the listener is not told.
            Logger.d("errorStatus=" + errorStatus + ", deviceStatus=" + deviceStatus);
        }

    }

    /**
     * Holds one job's text values and opens the layout asset for LWPrint; open streams are kept in
     * fields so they can be closed on the next page request or by finish.
     */
    private class SampleDataProvider implements LWPrintDataProvider {
        InputStream formDataStringInputStream;
        InputStream formDataQRCodeInputStream;

        /**
         * String form data file path.
         */
        private static final String FORM_DATA_STRING = "FormDataString.plist";
        private static final String FORM_DATA_STRING_FULL = "FormDataStringFull.plist";
        private static final String FORM_DATA_SAMPLE_DISH = "SampleDish.plist";
        private static final String FORM_DATA_SIMPLE = "FormDataSimple.plist";

        /**
         * QR Code form data file path.
         */
        private static final String FORM_DATA_QRCODE = "FormDataQRCode.plist";

        /**
         * Copied into the copies option by print, not used as a page count.
         */
        public int qty;

        /**
         * Form type setting item.
         */
        private FormType formType = FormType.String;

        /**
         * Content data setting item.
         */
        private String stringData = "String";

        private String employee = "";
        public String productName = "";
        public String serviceDate = "";
        public String printLabel = "";
        public String dlcValue = "";
        public String newDlcValue = "";
        public String newDlcInfo = "";
        /**
         * Holds an asset file name, not the raw format key; it stays on the default form until
         * setLabelFormat picks another.
         */
        public String labelFormat = FORM_DATA_STRING;
        private String qrCodeData = "QRCode";

        /**
         * Returns setting employee value.
         *
         * @return setting employee value
         */
        public String getEmployee() {
            return employee;
        }

        /**
         * Sets employee value.
         *
         * @param employee employee value
         */
        public void setEmployee(String employee) {
            this.employee = employee;
        }
        /**
         * Sets labelFormat value.
         *
         * @param labelFormat label format name
         */
        public void setLabelFormat(String labelFormat) {
            // Matching ignores case, so "FULL" selects the full form; unrecognized keys, including
            // an empty string, fall back to FORM_DATA_STRING, and null throws
            // NullPointerException.
            if(labelFormat.equalsIgnoreCase("full")){
                this.labelFormat = FORM_DATA_STRING_FULL;
            }else if(labelFormat.equalsIgnoreCase("sampleDish")){
                this.labelFormat = FORM_DATA_SAMPLE_DISH;
            }else if(labelFormat.equalsIgnoreCase("simple")){
                this.labelFormat = FORM_DATA_SIMPLE;
            }else{
                this.labelFormat = FORM_DATA_STRING;
            }
        }

        /**
         * Returns setting form type.
         *
         * @return setting form type
         */
        public FormType getFormType() {
            return formType;
        }

        /**
         * Sets form type.
         *
         * @param formType form type
         */
        public void setFormType(FormType formType) {
            this.formType = formType;
        }

        /**
         * Returns setting item value.
         *
         * @return setting item value
         */
        public String getStringData() {
            return stringData;
        }

        /**
         * Sets content data.
         *
         * @param stringData content data
         */
        public void setStringData(String stringData) {
            this.stringData = stringData;
        }

        public String getQrCodeData() {
            return qrCodeData;
        }

        public void setQrCodeData(String qrCodeData) {
            this.qrCodeData = qrCodeData;
        }

        /**
         * Each stream is closed and cleared on its own; a close failure is logged and swallowed,
         * so the field is still set to null.
         */
        public void closeStreams() {
            if (formDataStringInputStream != null) {
                try {
                    formDataStringInputStream.close();
                } catch (IOException e) {
                    Logger.e(e.toString(), e);
                }

                formDataStringInputStream = null;
            }
            if (formDataQRCodeInputStream != null) {
                try {
                    formDataQRCodeInputStream.close();
                } catch (IOException e) {
                    Logger.e(e.toString(), e);
                }
                formDataQRCodeInputStream = null;
            }
        }


        @Override
        public void startOfPrint() {
            Logger.d("startOfPrint");
        }

        @Override
        public void endOfPrint() {
            Logger.d("endOfPrint");
        }

        @Override
        public void startPage() {
            Logger.d("startPage");
        }

        @Override
        public void endPage() {
            Logger.d("endPage");
        }

        @Override
        public int getNumberOfPages() {
            Logger.d("getNumberOfPages");
            // One page per job; multiple labels come from the copies option instead.
            return 1;
        }

        @Override
        public InputStream getFormDataForPage(int pageIndex) {
            Logger.d("getFormDataForPage: pageIndex=" + pageIndex);
            InputStream formData = null;
            // Only String and QRCode have branches; SampleDish falls to default and returns null
            // form data.
            switch (formType) {
                case String:
                    Logger.d("String: pageIndex=" + pageIndex);
                    // Any stream from an earlier request is closed first so repeated requests do
                    // not leave streams open.
                    if (formDataStringInputStream != null) {
                        try {
                            formDataStringInputStream.close();
                        } catch (IOException e) {
                            Logger.e(e.toString(), e);
                        }

                        formDataStringInputStream = null;
                    }
                    try {
                        // If the asset cannot be opened the error is logged and formData stays
                        // null, which is what gets returned.
                        formDataStringInputStream = Epson_LW600P_Printer.this.context.getResources().getAssets().open(labelFormat);
                        formData = formDataStringInputStream;
                        Logger.d("getFormDataForPage: " + labelFormat + "=" + formDataStringInputStream.available());
                    } catch (IOException e) {
                        Logger.e(e.toString(), e);
                    }
                    break;
                case QRCode:
                    Logger.d("QRCode: pageIndex=" + pageIndex);
                    if (formDataQRCodeInputStream != null) {
                        try {
                            formDataQRCodeInputStream.close();
                        } catch (IOException e) {
                            Logger.e(e.toString(), e);
                        }

                        formDataQRCodeInputStream = null;
                    }
                    try {
                        // The QR branch always opens the fixed QR asset and ignores labelFormat.
                        formDataQRCodeInputStream = Epson_LW600P_Printer.this.context.getResources().getAssets().open(FORM_DATA_QRCODE);
                        formData = formDataQRCodeInputStream;
                        Logger.d("getFormDataForPage: " + FORM_DATA_QRCODE + "=" + formDataQRCodeInputStream.available());
                    } catch (IOException e) {
                        Logger.e(e.toString(), e);
                    }
                    break;
                default:
                    break;
            }
            return formData;
        }

        // Acquisition data of character string.
        @Override
        public String getStringContentData(String contentName, int pageIndex) {
            Logger.d("getStringContentData: contentName=" + contentName + ", pageIndex=" + pageIndex);
            String data = null;
            // Content names are matched exactly and case-sensitively; a name not listed here
            // returns null.
            if ("ProductName".equals(contentName)) {
                data = this.productName;
            }else if ("RegisteredInfo".equals(contentName)) {
                // Sample dish and simple forms get the label alone; other forms append the service
                // date, so printLabel "A" and serviceDate "B" give "A B".
                if(labelFormat.equals(FORM_DATA_SAMPLE_DISH) || labelFormat.equals(FORM_DATA_SIMPLE)){
                    data = printLabel;
                }else{
                    data = printLabel + " " + serviceDate;
                }
            } else if ("DLC_SECONDARY".equals(contentName)) {
                // On the sample dish form this line carries employee and service date; elsewhere
                // it carries "Par: " followed by the employee.
                if(labelFormat.equals(FORM_DATA_SAMPLE_DISH)){
                    data = getEmployee() + " " + serviceDate;
                }else{
                    data = "Par: " + getEmployee();
                }
            }else if ("NEW_DLC".equals(contentName)) {
                if(labelFormat.equals(FORM_DATA_SAMPLE_DISH)){
                    data = newDlcValue;
                }else{
                    // Every "/20" in newDlcValue becomes "/", so "aa/bb/20cc" becomes "aa/bb/cc",
                    // and every "Fermeture" is removed from newDlcInfo before the two are joined
                    // by a space.
                    data = newDlcValue.replace("/20","/") + " " + newDlcInfo.replace("Fermeture","");
                }
            }else if ("NEW_DLC_INFO".equals(contentName)) {
                data = newDlcInfo;
            }else if ("DLC_TEXT".equals(contentName)) {
                if(labelFormat.equals(FORM_DATA_SAMPLE_DISH)){
                    // The sample dish form gets an empty caption instead of "DLC".
                    data = "";
                }else{
                    data = "DLC";
                }
            }
            return data;
        }

        // The bit map data acquisition of the image.
        @Override
        public Bitmap getBitmapContentData(String contentName, int pageIndex) {
            Logger.d("getBitmapContentData: contentName=" + contentName + ", pageIndex=" + pageIndex);
            // No image content is supplied for any name, so image fields receive null.
            return null;
        }

    }

    /**
     * print only ever selects String; QRCode is handled by getFormDataForPage but never chosen
     * here, and SampleDish has no branch there.
     */
    public enum FormType {
        String,//    print data of string
        SampleDish, //    print data of string
        QRCode//    print QRCode of image
    }
}
