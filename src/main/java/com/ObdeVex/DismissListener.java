/*
 * Dialog button handler that dismisses whatever dialog it is attached to.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
