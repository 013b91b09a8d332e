/*
 * Contract for a printer search: start it with a listener and the paired Bluetooth devices, poll
 * isSearchFinished, and call stopResearch to end it early.
 */
package com.fenvino.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public interface IPrinterFinder {
	public void searchPrinterDevices(APrinterListener listener, Context context, List<BluetoothDevice> bluetoothDevices);
	public void stopResearch();
	public boolean isSearchFinished();
}
