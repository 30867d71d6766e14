/*
 * Closes the browse dialog by cancelling it, which also runs any cancel listener attached to the
 * dialog.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class CancelBrowseListener implements DialogInterface.OnClickListener {
	
	private LawBrowseActivity activity = null;

	CancelBrowseListener(LawBrowseActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
