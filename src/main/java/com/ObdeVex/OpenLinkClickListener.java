/*
 * Cancels the dialog, then hands the stored url to AppUtils.openUrl with the main activity as
 * context.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class OpenLinkClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity = null;
	private final String url;

	OpenLinkClickListener(MainActivity activity, String url) {
		super();
		this.activity = activity;
		this.url = url;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		AppUtils.openUrl(activity, url);
	}
}
