/*
 * Callbacks with empty defaults; the one-argument printFinished forwards to the two-argument form
 * with an empty message.
 */
package com.fenvino.printer;

public abstract class APrinterListener {
    public void printerFound(APrinter printer) { }
    public void printFinished(boolean success) {
        this.printFinished(success, "");
    }
    public void printFinished(boolean success, String message) { }
}
