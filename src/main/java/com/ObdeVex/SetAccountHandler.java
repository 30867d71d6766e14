package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class SetAccountHandler extends Handler {

	// SetAccountHandler instance variables
	private SetAccountActivity activity = null;

	// SetAccountHandler constructors
	SetAccountHandler(SetAccountActivity activity) {
		super();
		this.activity = activity;
	}

	// SetAccountHandler public methods
	public final void handleMessage(Message msg) {
		// Exceptions from the activity are printed and swallowed, so they never reach the looper.
		try {
			activity.handleVerifyMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
