/*
 * Runs on the UI thread with the freshly fetched model array. It replaces the spinner's adapter
 * with the model names, restores the saved VIP selection and stores the matching name.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ModelosVipUiRunnable implements Runnable {
    final FetchModelosVipRunnable owner;
    private final JSONArray modelsArr;
    private final Activity activity;
    private final Spinner spMod;
    private final SharedPreferences prefs;

    ModelosVipUiRunnable(FetchModelosVipRunnable owner, JSONArray modelsArr, Activity activity, Spinner spMod,
            SharedPreferences prefs) {
        this.owner = owner;
        this.modelsArr = modelsArr;
        this.activity = activity;
        this.spMod = spMod;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        ArrayList<String> novaLista = new ArrayList<>();
        // A malformed entry stops the loop, but the names collected before it are still used.
        try {
            for (int i = 0; i < modelsArr.length(); i++) {
                JSONObject m = modelsArr.getJSONObject(i);
                novaLista.add(m.getString("name"));
            }
        } catch (Exception e) {
        }

        // When no names were read, the spinner keeps its current items, such as the loading entry.
        if (!novaLista.isEmpty()) {
            ArrayAdapter<String> newAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                    novaLista.toArray(new String[0]));
            newAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMod.setAdapter(newAdapter);

            int idxSalvo = prefs.getInt("idx_vip", 0);
            // A saved index from a longer earlier list falls back to 0. For example, idx_vip 5
            // with three models selects the first one.
            if (idxSalvo >= novaLista.size())
                idxSalvo = 0;

            spMod.setSelection(idxSalvo);
            // Keeps nome_modelo_vip matched to the entry now shown as selected.
            prefs.edit().putString("nome_modelo_vip", novaLista.get(idxSalvo)).apply();
        }
    }
}
