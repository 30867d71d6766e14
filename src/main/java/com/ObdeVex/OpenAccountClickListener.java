/*
 * Cancels the dialog and opens SetAccountActivity for a result with request code 4097, reusing a
 * running instance by bringing it to the front and clearing activities above it.
 */
package com.ObdeVex;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenAccountClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity = null;

	OpenAccountClickListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		MainActivity app = activity;
		Intent intent = new Intent(app,SetAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		app.startActivityForResult(intent, 4097);
	}
}
