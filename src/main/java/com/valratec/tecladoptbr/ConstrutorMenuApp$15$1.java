package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

/**
 * Close button of the about popup. It only dismisses the dialog it was given.
 */
class ConstrutorMenuApp$15$1 implements View.OnClickListener {
 final ConstrutorMenuApp$15 outer;
 private final AlertDialog dialogSobre;
 ConstrutorMenuApp$15$1(ConstrutorMenuApp$15 outer, AlertDialog dialogSobre) { this.outer = outer; this.dialogSobre = dialogSobre; }
 @Override
 public void onClick(View vfs) { dialogSobre.dismiss(); }
}
