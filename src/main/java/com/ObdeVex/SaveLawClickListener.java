/*
 * On confirm, marks the law view busy and asks updateService to delete the current law's record
 * from law_custom under sessionId. busy is cleared only if queuing fails.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class SaveLawClickListener implements DialogInterface.OnClickListener {

	private LawViewActivity activity = null;

	SaveLawClickListener(LawViewActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		boolean ok = false;
		activity.busy = true;
		if (activity.getState().updateService.requestDelete("law_custom", activity.currentLaw.recordId,
				activity.sessionId)) {
			ok = true;
		}
		if (!ok) {
			activity.busy = false;
		}
	}
}
