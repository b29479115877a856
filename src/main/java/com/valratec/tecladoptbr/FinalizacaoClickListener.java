/*
 * Opens a single-choice dialog listing opcoesFinish, with the stored finish_opt index preselected,
 * or 0 when unset. A pick goes to FinalizacaoEscolhaListener, which saves it and relabels
 * btnFinish.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

class FinalizacaoClickListener implements View.OnClickListener {
 final ConfigMenuClickListener outer;
 private final Activity activity;
 private final String[] opcoesFinish;
 private final SharedPreferences prefs;
 private final Button btnFinish;
 FinalizacaoClickListener(ConfigMenuClickListener outer, Activity activity, String[] opcoesFinish, SharedPreferences prefs, Button btnFinish) { this.outer = outer; this.activity = activity; this.opcoesFinish = opcoesFinish; this.prefs = prefs; this.btnFinish = btnFinish; }
 @Override
 public void onClick(View v) {
  AlertDialog.Builder b = new AlertDialog.Builder(activity);
  // The title reuses the label text with every colon removed; for example, "Label:" becomes
  // "Label".
  b.setTitle(activity.getString(R.string.lbl_finalizacao).replace(":", ""));
  // The same opcoesFinish array feeds the dialog and the listener, so a clicked index maps back to
  // the label shown.
  b.setSingleChoiceItems(opcoesFinish, prefs.getInt("finish_opt", 0), new FinalizacaoEscolhaListener(this, prefs, btnFinish, opcoesFinish));
  b.show();
 }
}
