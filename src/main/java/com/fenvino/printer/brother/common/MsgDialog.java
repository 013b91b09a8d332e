package com.fenvino.printer.brother.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the message of a printer operation. It is a toast, since the context may be an activity
 * that has already finished; close() takes it away and may be called from any thread.
 */
public class MsgDialog {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Toast mToast;

	public MsgDialog(Context context) {
		mContext = context;
	}

	/**
	 * Called on the main thread, in place of the message shown before.
	 */
	public void show(String message) {
		if (mToast != null) mToast.cancel();
		mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		mToast.show();
	}

	public void close() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mToast != null) mToast.cancel();
				mToast = null;
			}
		});
	}
}
