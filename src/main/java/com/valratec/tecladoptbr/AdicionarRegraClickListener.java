/*
 * Dismisses the menu dialog and opens a second dialog with two text fields: the word to replace
 * and its replacement. The Save button hands both fields to SalvarRegraClickListener, which stores
 * the rule, and Cancel has no listener.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

class AdicionarRegraClickListener implements View.OnClickListener {
 final PalavrasSubstClickListener outer;
 private final AlertDialog dialogMenu;
 private final Activity activity;
 private final SharedPreferences prefs;
 AdicionarRegraClickListener(PalavrasSubstClickListener outer, AlertDialog dialogMenu, Activity activity, SharedPreferences prefs) { this.outer = outer; this.dialogMenu = dialogMenu; this.activity = activity; this.prefs = prefs; }
 @Override
 public void onClick(View v) {
  // The menu dialog is closed before the new one is built, so only the add-rule dialog stays on
  // screen.
  dialogMenu.dismiss(); AlertDialog.Builder bAdd = new AlertDialog.Builder(activity);
  bAdd.setTitle(activity.getString(R.string.txt_palavras_subst));
  LinearLayout lAdd = new LinearLayout(activity); lAdd.setOrientation(LinearLayout.VERTICAL); lAdd.setPadding(30,30,30,30);
  EditText edAntiga = new EditText(activity); edAntiga.setHint(activity.getString(R.string.hint_palavra_atual)); lAdd.addView(edAntiga);
  EditText edNova = new EditText(activity); edNova.setHint(activity.getString(R.string.hint_substituir_por)); lAdd.addView(edNova);
  bAdd.setView(lAdd);
  // The EditText views are passed rather than their text, so the listener reads whatever was typed
  // at the moment Save is pressed.
  bAdd.setPositiveButton(activity.getString(R.string.btn_salvar_regra), new SalvarRegraClickListener(this, edAntiga, edNova, prefs, activity));
  // A null listener means the button only closes the dialog.
  bAdd.setNegativeButton(activity.getString(R.string.btn_cancelar), null);
  bAdd.show();
 }
}
