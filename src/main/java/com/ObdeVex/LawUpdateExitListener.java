/*
 * Dialog button listener that cancels the dialog and then finishes the LawUpdateActivity it was
 * given, whichever button was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class LawUpdateExitListener implements DialogInterface.OnClickListener {
  private LawUpdateActivity target = null;

  LawUpdateExitListener(LawUpdateActivity hTarget) {
    super();
    target = hTarget;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    target.finish();
  }

}
