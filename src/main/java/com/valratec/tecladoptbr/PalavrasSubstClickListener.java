/*
 * Handles the substitution-words button of the settings dialog: it closes that dialog, then checks
 * statusUserApp[0] for access. With access, it shows a small menu with one button to add a rule
 * and one to manage saved rules, and each is wired to a listener that receives the menu dialog.
 * Without access, it shows a restricted-access dialog with a message, a button that opens an
 * external chat invite and a close button. In both branches the dialog is created before the
 * button listeners, because those listeners need the dialog instance to dismiss it.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class PalavrasSubstClickListener implements View.OnClickListener {
    private final ConfigMenuClickListener owner;
    private final AlertDialog dialog;
    private final String[] statusUserApp;
    private final Activity activity;
    private final SharedPreferences prefs;

    PalavrasSubstClickListener(ConfigMenuClickListener owner, AlertDialog dialog, String[] statusUserApp,
            Activity activity, SharedPreferences prefs) {
        this.owner = owner;
        this.dialog = dialog;
        this.statusUserApp = statusUserApp;
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        // The settings dialog is dismissed in both branches, so the user gets back to it only by
        // opening settings again.
        dialog.dismiss();
        // Access is checked on every click, so a change in the shared status array takes effect
        // without rebuilding the settings dialog.
        boolean temAcessoSub = ConfiguracoesTeclado.temAcessoIAESubstituicao(statusUserApp[0]);
        if (temAcessoSub) {
            AlertDialog.Builder bSubst = new AlertDialog.Builder(activity);
            bSubst.setTitle(activity.getString(R.string.btn_palavras_subst));
            LinearLayout lSubstOpcoes = new LinearLayout(activity);
            lSubstOpcoes.setOrientation(LinearLayout.VERTICAL);
            lSubstOpcoes.setPadding(40, 40, 40, 40);

            Button btnAdicionarRegra = new Button(activity);
            btnAdicionarRegra.setText(activity.getString(R.string.txt_palavras_subst));
            btnAdicionarRegra.setBackgroundColor(Color.parseColor("#4CAF50"));
            btnAdicionarRegra.setTextColor(Color.WHITE);
            // Both menu buttons are a fixed 140 px tall. Only the first one has a 20 px bottom
            // margin, which separates the two.
            LinearLayout.LayoutParams lpAdicionar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
            lpAdicionar.setMargins(0, 0, 0, 20);
            btnAdicionarRegra.setLayoutParams(lpAdicionar);
            lSubstOpcoes.addView(btnAdicionarRegra);

            Button btnGerenciarPalavras = new Button(activity);
            btnGerenciarPalavras.setText(activity.getString(R.string.btn_gerenciar_palavras));
            btnGerenciarPalavras.setBackgroundColor(Color.parseColor("#FF9800"));
            btnGerenciarPalavras.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lpLista = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
            btnGerenciarPalavras.setLayoutParams(lpLista);
            lSubstOpcoes.addView(btnGerenciarPalavras);

            bSubst.setView(lSubstOpcoes);
            bSubst.setPositiveButton(activity.getString(R.string.btn_fechar), null);
            // create is used instead of show so that the dialog reference exists for the listeners
            // attached below.
            AlertDialog dialogSubstMenu = bSubst.create();

            btnAdicionarRegra.setOnClickListener(new AdicionarRegraClickListener(this, dialogSubstMenu, activity, prefs));
            btnGerenciarPalavras.setOnClickListener(new GerenciarPalavrasClickListener(this, dialogSubstMenu, activity, prefs));
            dialogSubstMenu.show();
        } else {
            // This dialog has no builder buttons, so closing goes through btnFecharMsg. It also
            // stays cancelable by the back key, since cancelable is not turned off.
            LinearLayout lRestricao = new LinearLayout(activity);
            lRestricao.setOrientation(LinearLayout.VERTICAL);
            lRestricao.setBackgroundColor(Color.parseColor("#222222"));
            lRestricao.setPadding(40, 40, 40, 40);
            TextView tMsg = new TextView(activity);
            tMsg.setText(activity.getString(R.string.txt_msg_premium));
            tMsg.setTextSize(16);
            // Centres the message text horizontally and vertically.
            tMsg.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 50 px bottom margin separates the message from the buttons below it.
            lpT.setMargins(0, 0, 0, 50);
            tMsg.setLayoutParams(lpT);
            lRestricao.addView(tMsg);
            Button btnFalar = new Button(activity);
            btnFalar.setText(activity.getString(R.string.btn_falar_devs));
            btnFalar.setBackgroundColor(Color.parseColor("#25D366"));
            btnFalar.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
            lpF.setMargins(0, 0, 0, 20);
            btnFalar.setLayoutParams(lpF);
            lRestricao.addView(btnFalar);
            Button btnFecharMsg = new Button(activity);
            btnFecharMsg.setText(activity.getString(R.string.btn_fechar));
            btnFecharMsg.setBackgroundColor(Color.parseColor("#555555"));
            btnFecharMsg.setTextColor(Color.WHITE);
            btnFecharMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140));
            lRestricao.addView(btnFecharMsg);
            AlertDialog.Builder bRest = new AlertDialog.Builder(activity);
            bRest.setTitle(activity.getString(R.string.txt_modalidade_restrita));
            bRest.setView(lRestricao);
            AlertDialog dRest = bRest.create();

            // Both listeners get dRest so each can dismiss it after acting.
            btnFalar.setOnClickListener(new WhatsappClickListener(this, activity, dRest));
            btnFecharMsg.setOnClickListener(new FecharDialogClickListener(this, dRest));
            dRest.show();
        }
    }
}
