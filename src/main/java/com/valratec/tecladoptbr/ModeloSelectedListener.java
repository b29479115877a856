/*
 * Saves the model spinner position for the active provider, using a separate index key per
 * provider so that each one remembers its own choice. Any provider value other than the two
 * built-in ones is treated as VIP. For the VIP provider, it also looks up the model name at that
 * position in the cached list and stores it.
 */
package com.valratec.tecladoptbr;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;

class ModeloSelectedListener implements AdapterView.OnItemSelectedListener {
    final ApiConfigClickListener owner;
    private final SharedPreferences prefs;

    ModeloSelectedListener(ApiConfigClickListener owner, SharedPreferences prefs) {
        this.owner = owner;
        this.prefs = prefs;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String atualProvedor = prefs.getString("provedor_api", "Gemini");
        if (atualProvedor.equals("Gemini")) {
            prefs.edit().putInt("idx_gemini", pos).apply();
        } else if (atualProvedor.equals("Groq")) {
            prefs.edit().putInt("idx_groq", pos).apply();
        } else {
            prefs.edit().putInt("idx_vip", pos).apply();
            try {
                String cacheModelos = prefs.getString("cache_modelos_vip", "[]");
                JSONArray arr = new JSONArray(cacheModelos);
                // This guards against a position beyond the cache. For example, with an empty
                // cache the spinner shows only the loading entry at position 0 while the array
                // length is 0, so only idx_vip is saved.
                if (pos < arr.length()) {
                    String realName = arr.getJSONObject(pos).getString("name");
                    prefs.edit().putString("nome_modelo_vip", realName).apply();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
