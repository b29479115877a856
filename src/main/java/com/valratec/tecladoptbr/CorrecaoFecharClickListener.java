/*
 * Close button of the restricted-feature dialog from CorrecaoSwitchListener. It only dismisses the
 * dialog; the caller has already unchecked the switch.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

class CorrecaoFecharClickListener implements View.OnClickListener {
 final CorrecaoSwitchListener outer;
 private final AlertDialog dialogRestrito;
 CorrecaoFecharClickListener(CorrecaoSwitchListener outer, AlertDialog dialogRestrito) { this.outer = outer; this.dialogRestrito = dialogRestrito; }
 @Override
 public void onClick(View v) { dialogRestrito.dismiss(); }
}
