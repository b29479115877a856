/*
 * Guards the AI-mode switch. Turning it on is accepted only when
 * ConfiguracoesTeclado.temAcessoIAESubstituicao approves statusUserApp[0]. Otherwise the switch is
 * reset, modo_ia is stored as false, and a dialog with the premium message offers a contact button
 * and a close button. Turning the switch off always stores false.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class ModoIaSwitchListener implements CompoundButton.OnCheckedChangeListener {
 /**
  * Only element 0 is read, at each change, so a status placed in the array later is still
  * honoured.
  */
 private final String[] statusUserApp;
 private final SharedPreferences prefs;
 private final Activity activity;
 ModoIaSwitchListener(String[] statusUserApp, SharedPreferences prefs, Activity activity) { this.statusUserApp = statusUserApp; this.prefs = prefs; this.activity = activity; }
 @Override
 public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
  // Modo IA: apenas temAcessoIAESubstituicao()
  if (isChecked) {
   if (!ConfiguracoesTeclado.temAcessoIAESubstituicao(statusUserApp[0])) {
    // setChecked(false) re-enters this listener with isChecked false, and that call also writes
    // false to modo_ia. The stored value ends up false either way.
    bv.setChecked(false); prefs.edit().putBoolean("modo_ia", false).apply();
    AlertDialog.Builder bIA = new AlertDialog.Builder(activity);
    bIA.setTitle(activity.getString(R.string.txt_modalidade_restrita));
    LinearLayout lRestrito = new LinearLayout(activity);
    lRestrito.setOrientation(LinearLayout.VERTICAL);
    lRestrito.setBackgroundColor(Color.parseColor("#222222"));
    lRestrito.setPadding(40, 40, 40, 40);
    TextView txtRest = new TextView(activity);
    txtRest.setText(activity.getString(R.string.txt_msg_premium));
    txtRest.setTextSize(16);
    txtRest.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams pRest = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    pRest.setMargins(0,0,0,50);
    txtRest.setLayoutParams(pRest);
    lRestrito.addView(txtRest);
    Button btnFalarDevs = new Button(activity);
    btnFalarDevs.setText(activity.getString(R.string.btn_falar_devs));
    btnFalarDevs.setBackgroundColor(Color.parseColor("#25D366"));
    btnFalarDevs.setTextColor(Color.WHITE);
    // Both buttons are a fixed 140 px tall; the first has a 20 px bottom margin to separate it
    // from the close button.
    LinearLayout.LayoutParams pBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
    pBtn.setMargins(0,0,0,20);
    btnFalarDevs.setLayoutParams(pBtn);
    lRestrito.addView(btnFalarDevs);
    Button btnFechar = new Button(activity);
    btnFechar.setText(activity.getString(R.string.btn_fechar));
    btnFechar.setBackgroundColor(Color.parseColor("#555555"));
    btnFechar.setTextColor(Color.WHITE);
    btnFechar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,140));
    lRestrito.addView(btnFechar);
    bIA.setView(lRestrito);
    // The dialog is created but not yet shown, so the button listeners can be given its reference
    // first.
    AlertDialog dRestrito = bIA.create();
    btnFalarDevs.setOnClickListener(new ModoIaFalarDevsClickListener(this, activity, dRestrito));
    btnFechar.setOnClickListener(new ModoIaFecharClickListener(this, dRestrito));
    dRestrito.show();
   } else {
    // Access is granted, so the enabled state is stored and no dialog is shown.
    prefs.edit().putBoolean("modo_ia", true).apply();
   }
  } else { prefs.edit().putBoolean("modo_ia", false).apply(); }
 }
}
