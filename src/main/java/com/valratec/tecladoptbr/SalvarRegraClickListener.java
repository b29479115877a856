/*
 * Save action of the add-rule dialog. It reads and trims both fields and, when neither is empty,
 * loads the JSON dictionary for the current keyboard language, adds the pair, writes the
 * dictionary back and shows a success toast.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

class SalvarRegraClickListener implements DialogInterface.OnClickListener {
 final AdicionarRegraClickListener outer;
 private final EditText edAntiga;
 private final EditText edNova;
 private final SharedPreferences prefs;
 private final Activity activity;
 SalvarRegraClickListener(AdicionarRegraClickListener outer, EditText edAntiga, EditText edNova, SharedPreferences prefs, Activity activity) { this.outer = outer; this.edAntiga = edAntiga; this.edNova = edNova; this.prefs = prefs; this.activity = activity; }
 @Override
 public void onClick(DialogInterface di, int i) {
  String antiga = edAntiga.getText().toString().trim(); String nova = edNova.getText().toString().trim();
  // Blank or whitespace-only input in either field stores nothing and shows no toast.
  if (!antiga.isEmpty() && !nova.isEmpty()) {
   try {
    // The language defaults to PT-BR and the dictionary to an empty object, so a first rule
    // "vc"→"você" yields {"vc":"você"} under substituicoes_dict_PT-BR.
    String idioma = prefs.getString("idioma_teclado", "PT-BR"); String jsonSalvo = prefs.getString("substituicoes_dict_" + idioma, "{}");
    // put replaces an existing key, so saving the same word again overwrites its earlier
    // replacement.
    JSONObject obj = new JSONObject(jsonSalvo); obj.put(antiga, nova);
    prefs.edit().putString("substituicoes_dict_" + idioma, obj.toString()).apply();
    Toast.makeText(activity, activity.getString(R.string.salvo_sucesso), Toast.LENGTH_SHORT).show();
   } catch(Exception ex) {}
  }
 }
}
