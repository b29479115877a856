/*
 * Close button of the restricted-feature dialog from ModoIaSwitchListener. It only dismisses the
 * dialog, and the switch was already set back off.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

class ModoIaFecharClickListener implements View.OnClickListener {
 final ModoIaSwitchListener outer;
 private final AlertDialog dialogRestrito;
 ModoIaFecharClickListener(ModoIaSwitchListener outer, AlertDialog dialogRestrito) { this.outer = outer; this.dialogRestrito = dialogRestrito; }
 @Override
 public void onClick(View v) { dialogRestrito.dismiss(); }
}
