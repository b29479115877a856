/*
 * Builds and shows the keyboard settings dialog on each click, with three switches seeded from
 * SharedPreferences, a label and button for the word-finishing option, and a button that leads to
 * the substitution-words menu. Each control gets its own listener object, and all of them share
 * the same prefs and the one-element statusUserApp array, whose first entry drives the access
 * checks. The dialog is created before the switch and substitution listeners are attached, because
 * the substitution listener needs the dialog instance so it can dismiss it.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

class ConfigMenuClickListener implements View.OnClickListener {
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Only index 0 is read here, as the user status. The array is held by reference, so a change
     * made to it elsewhere is seen on the next click.
     */
    private final String[] statusUserApp;

    ConfigMenuClickListener(Activity activity, SharedPreferences prefs, String[] statusUserApp) {
        this.activity = activity;
        this.prefs = prefs;
        this.statusUserApp = statusUserApp;
    }

    @Override
    public void onClick(View v) {
        // A fresh dialog and fresh views are built on every click, so nothing carries over between
        // openings except what is stored in prefs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.btn_config_texto));

        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels, not dp.
        layout.setPadding(30, 30, 30, 30);

        Switch swAutoCap = new Switch(this.activity);
        swAutoCap.setText(this.activity.getString(R.string.sw_auto_cap));
        swAutoCap.setChecked(prefs.getBoolean("auto_cap", false));
        layout.addView(swAutoCap);

        Switch swEmojiIa = new Switch(this.activity);
        swEmojiIa.setText(this.activity.getString(R.string.sw_emoji_ia));
        swEmojiIa.setChecked(prefs.getBoolean("emoji_ia", false));
        LinearLayout.LayoutParams lpEm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEm.setMargins(0, 15, 0, 0);
        swEmojiIa.setLayoutParams(lpEm);
        layout.addView(swEmojiIa);

        Switch swCorrecao = new Switch(this.activity);
        swCorrecao.setText(this.activity.getString(R.string.sw_correcao_ortografica));
        // Without access, correction is forced off both on the switch and in the stored pref, so a
        // saved true cannot outlive losing access. With access, the stored value is used, and it
        // defaults to true.
        boolean temAcessoVip = ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUserApp[0]);
        boolean havePrefsCorrecao = prefs.getBoolean("correcao_ortografica", true);
        if (!temAcessoVip) {
            havePrefsCorrecao = false;
            prefs.edit().putBoolean("correcao_ortografica", false).apply();
        }

        swCorrecao.setChecked(havePrefsCorrecao);

        LinearLayout.LayoutParams lpCor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCor.setMargins(0, 15, 0, 0);
        swCorrecao.setLayoutParams(lpCor);
        layout.addView(swCorrecao);

        TextView lblFin = new TextView(this.activity);
        lblFin.setText("\n" + this.activity.getString(R.string.lbl_finalizacao));
        layout.addView(lblFin);

        final String[] opcoesFin = {this.activity.getString(R.string.fin_nada),
                this.activity.getString(R.string.fin_espaco),
                this.activity.getString(R.string.fin_nova_linha)};
        Button btnFin = new Button(this.activity);
        // The stored finish_opt indexes opcoesFin directly, so it must be 0, 1 or 2. For example,
        // 1 shows the second label. A value outside that range throws
        // ArrayIndexOutOfBoundsException.
        btnFin.setText(opcoesFin[prefs.getInt("finish_opt", 0)]);
        btnFin.setBackgroundColor(Color.parseColor("#333333"));
        btnFin.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpF.setMargins(0, 10, 0, 0);
        btnFin.setLayoutParams(lpF);
        layout.addView(btnFin);
        btnFin.setOnClickListener(new FinalizacaoClickListener(this, activity, opcoesFin, prefs, btnFin));

        Button btnAbrirPalavrasSubst = new Button(this.activity);
        btnAbrirPalavrasSubst.setText(this.activity.getString(R.string.btn_palavras_subst));
        LinearLayout.LayoutParams lpSubst = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSubst.setMargins(0, 30, 0, 0);
        btnAbrirPalavrasSubst.setLayoutParams(lpSubst);
        layout.addView(btnAbrirPalavrasSubst);

        builder.setView(layout);
        // With a null listener, the close button only dismisses the dialog.
        builder.setPositiveButton(this.activity.getString(R.string.btn_fechar), null);
        AlertDialog confDialog = builder.create();

        // Listeners are attached only after setChecked has seeded each switch, so the initial
        // state does not fire them or rewrite prefs.
        swAutoCap.setOnCheckedChangeListener(new AutoCapSwitchListener(this, prefs));
        swEmojiIa.setOnCheckedChangeListener(new EmojiIaSwitchListener(this, prefs));

        swCorrecao.setOnCheckedChangeListener(new CorrecaoSwitchListener(this, statusUserApp, prefs, activity));

        // Receives confDialog so the substitution menu can close this settings dialog before it
        // shows its own.
        btnAbrirPalavrasSubst.setOnClickListener(
                new PalavrasSubstClickListener(this, confDialog, statusUserApp, activity, prefs));

        confDialog.show();
    }
}
