// Stand-in for Epson's LWPrint SDK (a device): what a print job reports.
package com.epson.lwprint.sdk;

public interface LWPrintCallback {
    void onChangePrintOperationPhase(LWPrint lwPrint, int phase);

    void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int phase);

    void onAbortPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);

    void onSuspendPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);

    void onAbortTapeFeedOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);
}
