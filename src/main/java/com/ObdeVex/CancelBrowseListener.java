package com.ObdeVex;

import android.content.DialogInterface;

final class CancelBrowseListener implements DialogInterface.OnClickListener {
	
	// CancelBrowseListener instance variables
	private LawBrowseActivity activity = null;

	// CancelBrowseListener constructors
	CancelBrowseListener(LawBrowseActivity activity) {
		super();
		this.activity = activity;
	}

	// CancelBrowseListener public methods
	public final void onClick(DialogInterface dialog, int id) {
		// Cancels the dialog, which runs any cancel listener. There is no other action.
		dialog.cancel();
	}
}
