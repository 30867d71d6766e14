/*
 * Cancels the dialog, which runs any attached cancel listener.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
