/*
 * Base type for a printer that a finder reports. It holds the Android context plus the name, model
 * and MAC address shown in the search list. Subclasses implement the prepare, print and finish
 * steps, which report back through an APrinterListener.
 */
package com.fenvino.printer;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APrinter implements Serializable {
    
	protected Context context;
	protected String name;
    protected String model;
    protected String macAddress;
    
    public APrinter(Context context, String name, String model, String macAddress) {
        this.context = context;
        this.name = name;
        this.model = model;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public abstract void preparePrinter(APrinterListener listener);
    /**
     * PrintActivity calls this on a background thread, once per sticker object, and prints the
     * next sticker only after printFinished arrives.
     */
    public abstract void print(JSONObject data, APrinterListener listener) throws JSONException;
    public abstract void finish();
}
