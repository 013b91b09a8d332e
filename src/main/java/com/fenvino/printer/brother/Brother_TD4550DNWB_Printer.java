/*
 * Concrete printer for one model: it stores its model identifier, disables automatic cutting but
 * keeps a cut at the end, and declares three templates with their expected checksums and fallback
 * keys.
 */
package com.fenvino.printer.brother;

import android.content.Context;
import android.content.SharedPreferences;

public class Brother_TD4550DNWB_Printer extends ABrotherPrinter {
	
	public Brother_TD4550DNWB_Printer(Context context, String name, String mac) {
		// "TD_4550DNWB" is what gets stored as printerModel.
		super(context, name, "Brother TD-4550DNWB", "TD_4550DNWB", mac);
	}
	
	@Override
	protected void setPrinterPreferences(SharedPreferences.Editor editor) {
		editor.putString("autoCut", "false");
		editor.putString("endCut", "true");
	}
	
	@Override
	protected Template[] getTemplates() {
		return new Template[]{
				new Template("OctopusOther","OctopusOther.blf", 0x98FD, "2"),
				new Template("OctopusDLC","OctopusDLC.blf", 0xD1B5, "3"),
				new Template("OctopusDLC_ES","OctopusDLC_ES.blf", 0xCE91, "4")
		};
	}
}
