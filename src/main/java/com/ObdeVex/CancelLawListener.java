/*
 * Cancels the law view dialog on click, which also runs any attached cancel listener.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class CancelLawListener implements DialogInterface.OnClickListener {
	
	private LawViewActivity activity = null;
	
	CancelLawListener(LawViewActivity activity){
		super();
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
