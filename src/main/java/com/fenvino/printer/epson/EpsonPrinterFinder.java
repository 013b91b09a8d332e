/*
 * Finds Bluetooth label printers with the LWPrint discovery library and passes each printer, once
 * prepared, to the caller's listener. searchPrinterDevices sets how many prepared printers to wait
 * for, starts discovery and marks the search as started. onFindPrinter builds and prepares a
 * printer for each discovery result and counts down when preparation reports back.
 * isSearchFinished needs both the started flag and a count of zero or less, and stopResearch
 * forces both.
 */
package com.fenvino.printer.epson;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.epson.lwprint.sdk.LWPrintDiscoverConnectionType;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.IPrinterFinder;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class EpsonPrinterFinder implements IPrinterFinder, LWPrintDiscoverPrinterCallback {
    private static final String TYPE = "_pdl-datastream._tcp.local.";

    private LWPrintDiscoverPrinter lpPrintDiscoverPrinter;
    private APrinterListener listener;
    private boolean searchFinished = false;
    private Context context;

    /**
     * This counts the preparations still awaited. For example, paired devices named "LW-600P-A",
     * "Phone" and "lw-600p-b" give 2, and the search reads as finished after both callbacks. A
     * non-empty list with no matching name gives 0, so the search reads as finished as soon as
     * discovery starts.
     */
    private int nbSearchInProgress = 0;

    @Override
    public void searchPrinterDevices(APrinterListener listener, Context context, List<BluetoothDevice> bluetoothDevices) {
        this.listener = listener;
        this.context = context;
        nbSearchInProgress = 0;
        if (bluetoothDevices.isEmpty()) {
            // With no paired devices the count is set high, so the search ends only after that
            // many results or through stopResearch.
            nbSearchInProgress = 255; // or more
        } else {
            for (BluetoothDevice device : bluetoothDevices) {
                if ((device.getName() != null) && (device.getName().toUpperCase().startsWith("LW-600P"))) {
                    nbSearchInProgress++;
                }
            }
        }
        Log.d("Octopus_print_bro", "EpsonPrinterFinder : searchPrinterDevices (" + nbSearchInProgress + " expected)");
        EnumSet<LWPrintDiscoverConnectionType> type = EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth);
        lpPrintDiscoverPrinter = new LWPrintDiscoverPrinter(null, null, type);
        lpPrintDiscoverPrinter.setCallback(this);
        lpPrintDiscoverPrinter.startDiscover(context);

        // This flag is set as soon as discovery starts, not when discovery completes. The count
        // decides the rest.
        searchFinished = true;
    }

    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter lwPrintDiscoverPrinter, Map<String, String> map) {
        // nothing to do
    }

    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter lwPrintDiscoverPrinter, Map<String, String> printer) {
        Log.d("Octopus_print_bro", " - Espon onFindPrinter : " + printer.get("name"));

        new Epson_LW600P_Printer(context,
                printer.get("name"),
                printer.get("Serial Number"),
                printer.get("type"),
                printer.get("Device Status"),
                printer.get("product"),
                printer.get("usbmdl"),
                printer.get("host"),
                printer.get("port"),
                printer.get("domain"),
                printer.get("Device Class")).preparePrinter(new APrinterListener() {
            @Override
            public void printerFound(APrinter printer) {
                if (printer != null) {
                    listener.printerFound(printer);
                }
                // The count drops even when preparation gives no printer, so a device that fails
                // to prepare still counts as done.
                nbSearchInProgress--;
            }
        });
    }

    @Override
    public void stopResearch() {
        // Discovery exists only once a search has started.
        if (lpPrintDiscoverPrinter != null) lpPrintDiscoverPrinter.stopDiscover();
        // A search that has already finished is left as it is. Otherwise the count is cleared so
        // that isSearchFinished returns true.
        if (!isSearchFinished()) {
            searchFinished = true;
            nbSearchInProgress = 0;
        }
    }

    @Override
    public boolean isSearchFinished() {
        return searchFinished && nbSearchInProgress <= 0;
    }
}
