package com.fenvino.printer.brother.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main thread. Keeps the result and the operation of a print process, and shows in
 * the MsgDialog the messages that the process sends.
 */
public class MsgHandle extends Handler {

	/** setFunction value of a template transfer. */
	public static final int FUNC_TRANSFER = 3;
	/** An operation starts. */
	public static final int MSG_OPERATION_START = 10005;
	/** The printer's settings failed; the kept result tells why. */
	public static final int MSG_SETTING_FAILED = 10031;

	private final MsgDialog mDialog;
	private volatile String mResult = "";
	private volatile int mFunction;

	public MsgHandle(Context context, MsgDialog dialog) {
		super(Looper.getMainLooper());
		mDialog = dialog;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public void setFunction(int function) {
		mFunction = function;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_OPERATION_START:
				mDialog.show(mFunction == FUNC_TRANSFER ? "Transfert des modèles vers l'imprimante…"
						: "Communication avec l'imprimante…");
				break;
			case MSG_SETTING_FAILED:
				mDialog.show("Réglages de l'imprimante invalides : " + mResult);
				break;
			default:
				break;
		}
	}
}
