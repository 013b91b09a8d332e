// Stand-in for the Brother label printer SDK's Printer (a device): a TD-4550DNWB reached over
// Bluetooth. It keeps each printer's templates while the process runs and writes each label that
// it prints on standard output.
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class Printer {
    /** The templates held by each printer, by MAC address. */
    private static final Map<String, List<TemplateInfo>> TEMPLATES = new ConcurrentHashMap<>();

    private BluetoothAdapter adapter;
    private PrinterInfo info = new PrinterInfo();
    private boolean connected;
    private Integer templateKey;
    private final StringBuilder fields = new StringBuilder();

    public void setBluetooth(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean setPrinterInfo(PrinterInfo info) {
        this.info = info;
        return true;
    }

    /** The printer is reached only when its address is a bonded device of the adapter. */
    private boolean reachable() {
        if (adapter != null && info.macAddress != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (info.macAddress.equalsIgnoreCase(device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static PrinterStatus status(PrinterInfo.ErrorCode code) {
        PrinterStatus status = new PrinterStatus();
        status.errorCode = code;
        return status;
    }

    private List<TemplateInfo> templates() {
        return TEMPLATES.computeIfAbsent(info.macAddress.toUpperCase(), k -> new CopyOnWriteArrayList<>());
    }

    public boolean startCommunication() {
        connected = reachable();
        return connected;
    }

    public boolean endCommunication() {
        boolean wasConnected = connected;
        connected = false;
        return wasConnected;
    }

    /** A printer that holds no template answers ERROR_TEMPLATE_NOT_EXIST. */
    public PrinterStatus getTemplateList(List<TemplateInfo> list) {
        if (!reachable()) {
            return status(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        list.addAll(templates());
        return status(list.isEmpty() ? PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST : PrinterInfo.ErrorCode.ERROR_NONE);
    }

    public PrinterStatus removeTemplate(List<Integer> keys) {
        if (!reachable()) {
            return status(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        PrinterInfo.ErrorCode code = PrinterInfo.ErrorCode.ERROR_NONE;
        for (int key : keys) {
            if (!templates().removeIf(template -> template.key == key)) {
                code = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST;
            }
        }
        return status(code);
    }

    /** Reads the printer settings file and sends it. */
    public PrinterStatus sendBinaryFile(String path) {
        if (!reachable()) {
            return status(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        try {
            Files.readAllBytes(new File(path).toPath());
            return status(PrinterInfo.ErrorCode.ERROR_NONE);
        } catch (IOException e) {
            return status(PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
        }
    }

    /** Stores a template file on the printer under the next free key. */
    public PrinterStatus transfer(String path) {
        if (!reachable()) {
            return status(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        File file = new File(path);
        CRC32 crc = new CRC32();
        try {
            crc.update(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return status(PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
        }
        synchronized (TEMPLATES) {
            TemplateInfo template = new TemplateInfo();
            for (TemplateInfo held : templates()) {
                template.key = Math.max(template.key, held.key);
            }
            template.key++;
            template.fileName = file.getName();
            template.checksum = (int) (crc.getValue() & 0xFFFF);
            templates().add(template);
        }
        return status(PrinterInfo.ErrorCode.ERROR_NONE);
    }

    /** Starts a label of the template with this key; the text is already in that encoding. */
    public boolean startPTTPrint(int key, String encoding) {
        templateKey = key;
        fields.setLength(0);
        return reachable();
    }

    public boolean replaceText(String text) {
        fields.append(" | ").append(oneLine(text));
        return templateKey != null;
    }

    public boolean replaceTextIndex(String text, int index) {
        fields.append(" | ").append(index).append('=').append(oneLine(text));
        return templateKey != null;
    }

    public boolean replaceTextName(String text, String name) {
        fields.append(" | ").append(name).append('=').append(oneLine(text));
        return templateKey != null;
    }

    private static String oneLine(String text) {
        return text.replace("\n", "\\n");
    }

    /** Prints the label started by startPTTPrint. */
    public PrinterStatus flushPTTPrint() {
        if (!reachable()) {
            return status(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        System.out.println(info.printerModel + " " + info.macAddress + " copies=" + info.numberOfCopies
                + " template=" + templateKey + fields);
        templateKey = null;
        return status(PrinterInfo.ErrorCode.ERROR_NONE);
    }
}
