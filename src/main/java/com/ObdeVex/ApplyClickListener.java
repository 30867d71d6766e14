/*
 * Closes the dialog, then asks the main activity to show the new-law notice for the download item
 * given at construction.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class ApplyClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity = null;
	private final DownloadItem item;

	ApplyClickListener(MainActivity activity, DownloadItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	// 点击按钮后的处理
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		activity.showNewLawNotice(item);
	}
}
