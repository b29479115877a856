/*
 * Saves the provider picked in the provider spinner under provedor_api, then runs updateSpinner so
 * the model spinner is rebuilt for that provider.
 */
package com.valratec.tecladoptbr;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class ProvedorSelectedListener implements AdapterView.OnItemSelectedListener {
    final ApiConfigClickListener owner;
    private final String[] provedores;
    private final SharedPreferences prefs;
    private final Runnable updateSpinner;

    ProvedorSelectedListener(ApiConfigClickListener owner, String[] provedores, SharedPreferences prefs,
            Runnable updateSpinner) {
        this.owner = owner;
        this.provedores = provedores;
        this.prefs = prefs;
        this.updateSpinner = updateSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes provedores directly, so the array must hold the same items in the same order
        // as the spinner.
        String selectedApi = provedores[pos];
        prefs.edit().putString("provedor_api", selectedApi).apply();
        // Runs after the pref is written, because the rebuild reads provedor_api to decide which
        // models to show.
        updateSpinner.run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
