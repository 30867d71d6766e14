/*
 * Closes the dialog with dismiss when a button is clicked; unlike cancel, this does not run a
 * cancel listener.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	
	private LawViewActivity activity = null;

	DismissClickListener(LawViewActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
