// Stand-in for Epson's LWPrint SDK (a device): discovery reports each bonded Bluetooth device
// whose name starts with "LW-", off the caller's thread.
package com.epson.lwprint.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LWPrintDiscoverPrinter {
    private LWPrintDiscoverPrinterCallback callback;
    private volatile boolean discovering;

    public LWPrintDiscoverPrinter(List<String> serviceTypes, List<String> deviceModels,
                                  EnumSet<LWPrintDiscoverConnectionType> connectionTypes) {
    }

    public void setCallback(LWPrintDiscoverPrinterCallback callback) {
        this.callback = callback;
    }

    public void startDiscover(Context context) {
        discovering = true;
        new Thread(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (discovering && name != null && name.startsWith("LW-")) {
                    Map<String, String> printer = new HashMap<>();
                    printer.put("name", name);
                    printer.put("Serial Number", device.getAddress());
                    printer.put("product", name);
                    printer.put("usbmdl", name);
                    printer.put("host", device.getAddress());
                    printer.put("port", "");
                    printer.put("type", "bluetooth");
                    printer.put("domain", "");
                    printer.put("Device Class", "");
                    printer.put("Device Status", "");
                    callback.onFindPrinter(this, printer);
                }
            }
        }).start();
    }

    public void stopDiscover() {
        discovering = false;
    }
}
