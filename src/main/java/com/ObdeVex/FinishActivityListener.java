/*
 * Dialog button handler that finishes the activity it was built with, without dismissing the
 * dialog itself.
 */
package com.ObdeVex;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	
	FinishActivityListener(Activity activity2){
		activity = activity2;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		activity.finish();
	}
}
