/*
 * Redraws the list of word-substitution rules for the current keyboard language, with one row per
 * rule showing its text and a delete button. Rules are stored in prefs as a JSON object under a
 * key built from the language, mapping each word to its replacement. The runnable is reachable
 * through carregarLista, so delete handlers can call it again to refresh the rows.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

class LoadWordsRunnable implements Runnable {
    final GerenciarPalavrasClickListener owner;
    private final LinearLayout listLayout;
    private final SharedPreferences prefs;
    private final Activity activity;
    private final Runnable[] carregarLista;

    LoadWordsRunnable(GerenciarPalavrasClickListener owner, LinearLayout listLayout, SharedPreferences prefs,
            Activity activity, Runnable[] carregarLista) {
        this.owner = owner;
        this.listLayout = listLayout;
        this.prefs = prefs;
        this.activity = activity;
        this.carregarLista = carregarLista;
    }

    @Override
    public void run() {
        // Clearing first makes each repeated run redraw the list instead of appending duplicate
        // rows.
        listLayout.removeAllViews();
        // If the stored JSON cannot be parsed, the exception is swallowed and the list stays
        // empty.
        try {
            String idioma = prefs.getString("idioma_teclado", "PT-BR");
            // The key is per language. For example, language PT-BR reads substituicoes_dict_PT-BR,
            // and a missing key yields {}, which gives no rows.
            String jsonDict = prefs.getString("substituicoes_dict_" + idioma, "{}");
            JSONObject dict = new JSONObject(jsonDict);
            Iterator<String> keys = dict.keys();

            while (keys.hasNext()) {
                final String chave = keys.next();
                String valor = dict.getString(chave);

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 10, 0, 10);

                TextView tv = new TextView(activity);
                tv.setText(chave + " -> " + valor);
                tv.setTextColor(Color.WHITE);
                // A width of 0 with weight 1 lets the text take all the width that the delete
                // button leaves.
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                Button btnDel = new Button(activity);
                btnDel.setText(activity.getString(R.string.btn_apagar));
                btnDel.setBackgroundColor(Color.parseColor("#F44336"));
                btnDel.setTextColor(Color.WHITE);
                // Every delete listener shares the same parsed dict object and gets the key of its
                // own row.
                btnDel.setOnClickListener(new ApagarRegraClickListener(this, dict, chave, prefs, idioma, activity, carregarLista));

                row.addView(tv);
                row.addView(btnDel);
                listLayout.addView(row);
            }
        } catch (Exception e) {
        }
    }
}
