/*
 * Handles a pick in the finish-option list. The clicked index w is stored as finish_opt, the
 * button shows opcoesFinish[w], and the dialog closes.
 */
package com.valratec.tecladoptbr;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

class FinalizacaoEscolhaListener implements DialogInterface.OnClickListener {
 final FinalizacaoClickListener outer;
 private final SharedPreferences prefs;
 private final Button btnFinish;
 private final String[] opcoesFinish;
 FinalizacaoEscolhaListener(FinalizacaoClickListener outer, SharedPreferences prefs, Button btnFinish, String[] opcoesFinish) { this.outer = outer; this.prefs = prefs; this.btnFinish = btnFinish; this.opcoesFinish = opcoesFinish; }
 @Override
 public void onClick(DialogInterface d, int w) {
  // Choosing the third item stores 2 and sets the button text to opcoesFinish[2]; the dialog is
  // dismissed last.
  prefs.edit().putInt("finish_opt", w).apply(); btnFinish.setText(opcoesFinish[w]); d.dismiss();
 }
}
