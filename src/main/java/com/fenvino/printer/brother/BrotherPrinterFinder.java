/*
 * Picks the Bluetooth devices whose name marks the supported model and prepares each one on a
 * background thread, passing every successfully prepared printer to the listener.
 * nbSearchInProgress counts preparations not yet reported, and searchFinished is set when the call
 * returns; isSearchFinished requires both. stopResearch ends the current search early.
 */
package com.fenvino.printer.brother;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.IPrinterFinder;

import java.util.LinkedList;
import java.util.List;

public class BrotherPrinterFinder implements IPrinterFinder {
	
	private boolean searchFinished = false;
	/**
	 * Decremented by each preparation callback of the current search; zero or below counts as
	 * done.
	 */
	private int nbSearchInProgress = 0;
	
	private List<ABrotherPrinter> printersToPrepare = new LinkedList<>();
	
	public BrotherPrinterFinder() {
	}
	
	@Override
	public void searchPrinterDevices(final APrinterListener listener, final Context context, List<BluetoothDevice> devices) {
		searchFinished = false;
		
		try {
			if(!devices.isEmpty()) {
				// A new list, so that a worker of an earlier search keeps iterating its own.
				final List<ABrotherPrinter> printers = printersToPrepare = new LinkedList<>();
				nbSearchInProgress = 0;
				for (BluetoothDevice device : devices) {
					if (device.getName() != null) {
						// Only named devices whose upper-cased name starts with this prefix are
						// taken, each adding one pending preparation.
						if (device.getName().toUpperCase().startsWith("TD-4550D")) {
							nbSearchInProgress++;
							printersToPrepare.add(new Brother_TD4550DNWB_Printer(context, device.getName(), device.getAddress()));
						}
					}
				}
				Log.d("Octopus_print_bro", "BrotherPrinterFinder : searchPrinterDevices ("+nbSearchInProgress+" expected)");
				// Preparations start one after another on a separate thread with its own looper,
				// so this method returns immediately.
				new Thread() {
					@Override
					public void run() {
						if (Looper.myLooper() == null) Looper.prepare();
						for (ABrotherPrinter printer : printers) {
							printer.preparePrinter(new APrinterListener() {
								@Override
								public void printerFound(APrinter printer) {
									// A null result is not forwarded, but it still decrements the
									// count, unless a newer search has replaced this one's list.
									if (printer != null) {
										listener.printerFound(printer);
									}
									if (printers == printersToPrepare) nbSearchInProgress--;
								}
							});
						}
						if (Looper.myLooper() != null) Looper.myLooper().quit();
						
					}
				}.start();
			}
		}
		catch(Exception e) {
			// nothing to do
		}
		
		// Also reached when the list is empty or an exception was swallowed; completion still
		// waits for the pending count.
		searchFinished = true;
	}
	
	@Override
	public void stopResearch() {
		// Every printer of the latest search is stopped and the count is reset to zero.
		if (!isSearchFinished()) {
			for (ABrotherPrinter printer : printersToPrepare) {
				printer.finish();
			}
			searchFinished = true;
			nbSearchInProgress = 0;
		}
	}
	
	@Override
	public boolean isSearchFinished() {
		return searchFinished && nbSearchInProgress <= 0;
	}
	
}
