// Stand-in for Epson's LWPrint SDK (a device): an LW-600P reached over Bluetooth. It answers a
// status only while the printer is a bonded device, and writes each label that it prints on
// standard output.
package com.epson.lwprint.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LWPrint {
    /** Width in millimetres of the tape loaded in the printer. */
    private static final int LOADED_TAPE_WIDTH = 12;
    /** errorStatus of a job whose page has no readable form. */
    private static final int ERROR_NO_FORM = 1;

    private LWPrintCallback callback;
    private Map<String, String> printerInformation = new HashMap<>();

    public LWPrint(Context context) {
    }

    public void setCallback(LWPrintCallback callback) {
        this.callback = callback;
    }

    public void setPrinterInformation(Map<String, String> printerInformation) {
        this.printerInformation = printerInformation;
    }

    /** An empty map when the printer can't be reached. */
    public Map<String, Integer> fetchPrinterStatus() {
        Map<String, Integer> status = new HashMap<>();
        String address = printerInformation.get("Serial Number");
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                status.put("DeviceError", 0);
                status.put("TapeWidth", LOADED_TAPE_WIDTH);
            }
        }
        return status;
    }

    public int getDeviceErrorFromStatus(Map<String, Integer> status) {
        return status.getOrDefault("DeviceError", 0);
    }

    public int getTapeWidthFromStatus(Map<String, Integer> status) {
        return status.getOrDefault("TapeWidth", 0);
    }

    public void doPrint(final LWPrintDataProvider provider, final Map<String, Object> options) {
        new Thread(() -> {
            callback.onChangePrintOperationPhase(this, 1);
            provider.startOfPrint();
            StringBuilder label = new StringBuilder(printerInformation.get("product") + " "
                    + printerInformation.get("Serial Number") + " copies=" + options.get("ParameterKeyCopies")
                    + " tape=" + options.get("ParameterKeyTapeWidth"));
            callback.onChangePrintOperationPhase(this, 2);
            for (int page = 0; page < provider.getNumberOfPages(); page++) {
                provider.startPage();
                InputStream form = provider.getFormDataForPage(page);
                List<String> names = form == null ? null : textFieldNames(form);
                if (names == null) {
                    callback.onAbortPrintOperation(this, ERROR_NO_FORM, 0);
                    return;
                }
                for (String name : names) {
                    label.append(" | ").append(name).append('=').append(oneLine(provider.getStringContentData(name, page)));
                }
                provider.endPage();
            }
            provider.endOfPrint();
            callback.onChangePrintOperationPhase(this, 3);
            System.out.println(label);
            callback.onChangePrintOperationPhase(this, 4);
        }).start();
    }

    private static String oneLine(String text) {
        return String.valueOf(text).replace("\n", "\\n");
    }

    /** The names of the form's text fields (each ContentName string of the plist), or null. */
    private static List<String> textFieldNames(InputStream form) {
        List<String> names = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(form, "UTF-8");
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("string")) {
                    String value = parser.nextText();
                    if ("ContentName".equals(key)) {
                        names.add(value);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return names;
    }
}
