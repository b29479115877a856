/*
 * Swaps the substitution menu for a scrollable dialog that lists the saved replacement rules. The
 * rows are drawn by a LoadWordsRunnable stored in a one-element array. That same array is passed
 * into the runnable, so the delete buttons it creates can run it again to redraw the list after a
 * rule is removed.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

class GerenciarPalavrasClickListener implements View.OnClickListener {
    private final PalavrasSubstClickListener owner;
    private final AlertDialog dialogMenu;
    private final Activity activity;
    private final SharedPreferences prefs;

    GerenciarPalavrasClickListener(PalavrasSubstClickListener owner, AlertDialog dialogMenu, Activity activity,
            SharedPreferences prefs) {
        this.owner = owner;
        this.dialogMenu = dialogMenu;
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        // The menu is dismissed first so that only the list dialog stays on screen.
        dialogMenu.dismiss();

        AlertDialog.Builder bLista = new AlertDialog.Builder(activity);
        bLista.setTitle(activity.getString(R.string.txt_palavras_salvas));

        ScrollView scrollLista = new ScrollView(activity);
        LinearLayout layoutLista = new LinearLayout(activity);
        layoutLista.setOrientation(LinearLayout.VERTICAL);
        layoutLista.setPadding(30, 30, 30, 30);
        scrollLista.addView(layoutLista);

        // The one-element array lets the runnable hold a reference to itself, which it could not
        // get from a local variable while it is still being constructed.
        final Runnable[] carregarLista = new Runnable[1];

        carregarLista[0] = new LoadWordsRunnable(this, layoutLista, prefs, activity, carregarLista);

        carregarLista[0].run(); // Roda a primeira vez para popular a tela

        bLista.setView(scrollLista);
        bLista.setPositiveButton(activity.getString(R.string.btn_fechar), null);
        bLista.show();
    }
}
