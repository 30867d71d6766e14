/*
 * Passes each message to the account activity's handleVerifyMessage, printing any exception
 * instead of letting it reach the looper.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class SetAccountHandler extends Handler {

	private SetAccountActivity activity = null;

	SetAccountHandler(SetAccountActivity activity) {
		super();
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		try {
			activity.handleVerifyMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
