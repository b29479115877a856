/*
 * Rebuilds the model spinner for the provider saved in provedor_api and shows or hides three
 * buttons to match it. For the two built-in providers, it uses fixed model arrays from
 * GerenciadorIA and restores that provider's saved index. For the VIP provider, it first shows the
 * cached model names, or a single loading entry when the cache is empty or unreadable, then starts
 * a background FetchModelosVipRunnable that replaces the list when the fetch succeeds. It sets
 * adapters and visibility, so it has to run on the UI thread.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;

class ProvedorSpinnerRunnable implements Runnable {
    final ApiConfigClickListener owner;
    private final SharedPreferences prefs;
    private final Activity activity;
    private final Spinner spMod;
    private final Button btnObter;
    private final Button btnAdd;
    private final Button btnGer;

    ProvedorSpinnerRunnable(ApiConfigClickListener owner, SharedPreferences prefs, Activity activity, Spinner spMod,
            Button btnObter, Button btnAdd, Button btnGer) {
        this.owner = owner;
        this.prefs = prefs;
        this.activity = activity;
        this.spMod = spMod;
        this.btnObter = btnObter;
        this.btnAdd = btnAdd;
        this.btnGer = btnGer;
    }

    @Override
    public void run() {
        String provedor = prefs.getString("provedor_api", "Gemini");
        String[] modelos;

        // This string comparison marks the VIP provider, and each later branch repeats the same
        // test.
        if (provedor.equals("PT-BR Diferente dos Iguais")) {
            String cacheModelos = prefs.getString("cache_modelos_vip", "[]");
            ArrayList<String> listaDaTela = new ArrayList<>();
            try {
                JSONArray arr = new JSONArray(cacheModelos);
                for (int k = 0; k < arr.length(); k++) {
                    listaDaTela.add(arr.getJSONObject(k).getString("name"));
                }
            } catch (Exception e) {
            }

            // The loading entry keeps the spinner from being empty until the fetch fills it.
            if (listaDaTela.isEmpty()) {
                listaDaTela.add("Carregando...");
            }
            modelos = listaDaTela.toArray(new String[0]);
        } else {
            // Any provider other than the VIP string and the default value falls through to the
            // second built-in array.
            modelos = provedor.equals("Gemini") ? GerenciadorIA.modelosGemini : GerenciadorIA.modelosGroq;
        }

        if (!provedor.equals("PT-BR Diferente dos Iguais")) {
            ArrayAdapter<String> adap = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, modelos);
            adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMod.setAdapter(adap);

            int idx;
            if (provedor.equals("Gemini")) {
                idx = prefs.getInt("idx_gemini", 0);
            } else {
                idx = prefs.getInt("idx_groq", 0);
            }
            // A saved index beyond the array falls back to 0. For example, idx_groq 4 with only
            // three models selects the first.
            if (idx >= modelos.length) {
                idx = 0;
            }
            spMod.setSelection(idx);
        } else {
            ArrayAdapter<String> adap = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, modelos);
            adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMod.setAdapter(adap);

            int idxSalvo = prefs.getInt("idx_vip", 0);
            if (idxSalvo >= modelos.length) idxSalvo = 0;
            spMod.setSelection(idxSalvo);

            // The loading entry is not a model name, so nome_modelo_vip is updated only when real
            // cached names are on screen.
            if (modelos.length > 0 && !modelos[0].equals("Carregando...")) {
                prefs.edit().putString("nome_modelo_vip", modelos[idxSalvo]).apply();
            }

            // network operation
            new Thread(new FetchModelosVipRunnable(this, prefs, activity, spMod)).start();
        }

        // Visibility is set in both branches, so switching back from the VIP provider makes the
        // buttons visible again.
        if (provedor.equals("PT-BR Diferente dos Iguais")) {
            btnObter.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            btnGer.setVisibility(View.GONE);
        } else {
            btnObter.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
            btnGer.setVisibility(View.VISIBLE);
        }
    }
}
