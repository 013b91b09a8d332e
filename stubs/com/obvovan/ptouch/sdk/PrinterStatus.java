// Stand-in for the Brother label printer SDK's PrinterStatus (a device's answer).
package com.obvovan.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
