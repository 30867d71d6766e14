/*
 * Click listener that dismisses the dialog field of the SettingActivity it was given, whichever
 * view was clicked.
 */
package com.ObdeVex;

import android.view.View;

final class SettingDismissListener implements View.OnClickListener {
    private SettingActivity target = null;

    SettingDismissListener(SettingActivity hTarget) {
      super();
      target = hTarget;
    }

    @Override
    public final void onClick(View v) {
      target.dialog.dismiss();
    }
}
