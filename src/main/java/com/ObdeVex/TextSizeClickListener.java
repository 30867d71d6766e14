/*
 * Applies the text size picked from a list to the law view and saves it.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class TextSizeClickListener implements DialogInterface.OnClickListener {

	private LawViewActivity activity = null;
	private final String[] sizes;

	TextSizeClickListener(LawViewActivity activity, String[] sizes) {
		super();
		this.activity = activity;
		this.sizes = sizes;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		int size = 0;
		// Item 0 always gives 10 and item 10 gives 30; any other index parses sizes[id], so "18"
		// gives 18. A result of 0 or less changes nothing.
		switch (id) {
		case 0:
			size = 10;
			break;
		case 10:
			size = 30;
			break;
		default:
			size = AppUtils.parseDecimal(sizes[id]);
		}
		if (size > 0) {
			activity.textSize = size;
			activity.lawContent.setTextSize(size);
			activity.getState().dbHelper.saveFontSize(size);
		}
	}
}
