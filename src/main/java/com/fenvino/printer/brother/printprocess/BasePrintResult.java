package com.fenvino.printer.brother.printprocess;

/**
 * Outcome of setting the printer up: errorMessage tells why it failed.
 */
public class BasePrintResult {

	public final boolean success;
	public final String errorMessage;

	public BasePrintResult(boolean success, String errorMessage) {
		this.success = success;
		this.errorMessage = errorMessage;
	}
}
