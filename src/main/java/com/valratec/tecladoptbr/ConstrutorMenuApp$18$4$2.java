package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

/**
 * Close button of the restricted popup. It dismisses it and changes no setting.
 */
class ConstrutorMenuApp$18$4$2 implements View.OnClickListener {
 final ConstrutorMenuApp$18$4 outer;
 private final AlertDialog dialogRestrito;
 ConstrutorMenuApp$18$4$2(ConstrutorMenuApp$18$4 outer, AlertDialog dialogRestrito) { this.outer = outer; this.dialogRestrito = dialogRestrito; }
 @Override
 public void onClick(View v) { dialogRestrito.dismiss(); }
}
