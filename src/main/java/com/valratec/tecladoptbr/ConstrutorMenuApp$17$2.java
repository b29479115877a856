package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

/**
 * Close button of the restricted popup. It dismisses it and changes no setting.
 */
class ConstrutorMenuApp$17$2 implements View.OnClickListener {
 final ConstrutorMenuApp$17 outer;
 private final AlertDialog dialogRestrito;
 ConstrutorMenuApp$17$2(ConstrutorMenuApp$17 outer, AlertDialog dialogRestrito) { this.outer = outer; this.dialogRestrito = dialogRestrito; }
 @Override
 public void onClick(View v) { dialogRestrito.dismiss(); }
}
