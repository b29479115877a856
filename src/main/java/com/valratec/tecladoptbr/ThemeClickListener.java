/*
 * Shows a single-choice list of four keyboard themes, preselects the one stored as an int under
 * tema_teclado in the shared preferences, and saves the tapped position there.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

class ThemeClickListener implements View.OnClickListener {
    private final Activity activity;
    private final SharedPreferences prefs;

    ThemeClickListener(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.selecione_tema));

        // Array order defines the stored value: position 0 is the default theme and 3 the bordered
        // one, so reordering changes which theme a saved int means.
        String[] temas = {
                activity.getString(R.string.tema_padrao),
                activity.getString(R.string.tema_amarelo),
                activity.getString(R.string.tema_branco),
                activity.getString(R.string.tema_bordas)
        };

        // Preselects the saved index, or 0 when none is stored; a tap saves at once and closes the
        // dialog, so there is no confirm step.
        builder.setSingleChoiceItems(temas, prefs.getInt("tema_teclado", 0), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putInt("tema_teclado", which).apply();
                dialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.tema_aplicado_sucesso), Toast.LENGTH_SHORT).show();
            }
        });

        builder.show();
    }
}
