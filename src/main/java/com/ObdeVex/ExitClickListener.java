/*
 * Cancels the dialog, then finishes the main activity, closing that screen.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity = null;

	ExitClickListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		activity.finish();
	}
}
