// Stand-in for the Brother label printer SDK's PrinterInfo (a device's settings): only the members
// that this project uses.
package com.obvovan.ptouch.sdk;

public class PrinterInfo {
    public enum ErrorCode {
        ERROR_NONE, ERROR_TEMPLATE_NOT_EXIST, ERROR_CANCEL, ERROR_COMMUNICATION_ERROR, ERROR_FILE_NOT_FOUND
    }

    public enum Model { TD_4550DNWB }

    public enum Port { BLUETOOTH }

    public Model printerModel;
    public Port port;
    public String ipAddress = "";
    public String macAddress = "";
    public String localName = "";
    public String workPath = "";
    public int numberOfCopies = 1;
    public boolean isAutoCut;
    public boolean isEndCut;
    /** Path of a paper .bin file, or empty. */
    public String customPaper = "";
    private CustomPaperInfo customPaperInfo;

    public void setCustomPaperInfo(CustomPaperInfo customPaperInfo) {
        this.customPaperInfo = customPaperInfo;
    }

    public CustomPaperInfo getCustomPaperInfo() {
        return customPaperInfo;
    }
}
