// Stand-in for Epson's LWPrint SDK (a device): what discovery reports.
package com.epson.lwprint.sdk;

import java.util.Map;

public interface LWPrintDiscoverPrinterCallback {
    void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer);

    void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer);
}
