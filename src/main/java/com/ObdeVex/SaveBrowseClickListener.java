/*
 * On confirm, marks the browse activity busy and asks its updateService to delete record id from
 * law_custom under the activity's requestId. busy is cleared again only if that request could not
 * be queued.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class SaveBrowseClickListener implements DialogInterface.OnClickListener {

	private LawBrowseActivity activity = null;
	private final int id;
	
	SaveBrowseClickListener(LawBrowseActivity activity, int id) {
		super();
		this.activity = activity;
		this.id = id;
	}

	public final void onClick(DialogInterface dialog, int arg1) {
		dialog.cancel();
		boolean ok = false;
		activity.busy = true;
		if (activity.getAppServices().updateService.requestDelete(
				"law_custom", id, activity.requestId)) {
			ok = true;
		}
		if (!ok) {
			activity.busy = false;
		}
	}
}
