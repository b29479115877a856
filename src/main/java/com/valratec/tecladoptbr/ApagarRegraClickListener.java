/*
 * Deletes one substitution rule. It removes key velha from the JSONObject the list was built from,
 * rewrites the whole object under the per-language key, then reruns the list loader held in
 * carregarLista[0].
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

class ApagarRegraClickListener implements View.OnClickListener {
 final LoadWordsRunnable outer;
 private final JSONObject obj;
 private final String velha;
 private final SharedPreferences prefs;
 private final String curIdioma;
 private final Activity activity;
 private final Runnable[] carregarLista;
 ApagarRegraClickListener(LoadWordsRunnable outer, JSONObject obj, String velha, SharedPreferences prefs, String curIdioma, Activity activity, Runnable[] carregarLista) { this.outer = outer; this.obj = obj; this.velha = velha; this.prefs = prefs; this.curIdioma = curIdioma; this.activity = activity; this.carregarLista = carregarLista; }
 @Override
 public void onClick(View v) {
  try {
   // The whole object is saved, so it replaces the stored dictionary. For example, removing "vc"
   // from {"vc":"você","q":"que"} stores {"q":"que"}.
   obj.remove(velha); prefs.edit().putString("substituicoes_dict_" + curIdioma, obj.toString()).apply();
   // The loader is read from slot 0 at click time, so whichever Runnable is in that slot then is
   // the one run.
   Toast.makeText(activity, activity.getString(R.string.apagado), Toast.LENGTH_SHORT).show(); carregarLista[0].run();
  } catch(Exception ex){}
 }
}
