/*
 * Close button of the About dialog built by SobreClickListener. Clicking it only dismisses that
 * dialog.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

class FecharSobreClickListener implements View.OnClickListener {
 final SobreClickListener outer;
 private final AlertDialog dialogSobre;
 FecharSobreClickListener(SobreClickListener outer, AlertDialog dialogSobre) { this.outer = outer; this.dialogSobre = dialogSobre; }
 @Override
 public void onClick(View v) { dialogSobre.dismiss(); }
}
