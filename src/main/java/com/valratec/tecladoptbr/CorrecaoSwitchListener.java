/*
 * Guards the spelling-correction switch. Turning it on is accepted only when
 * ConfiguracoesTeclado.temAcessoMidiaECorrecao approves statusUserApp[0]. Otherwise the switch is
 * forced back off, correcao_ortografica is stored as false, and a dialog explains the restriction,
 * offering a contact button and a close button. Turning the switch off always stores false.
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

class CorrecaoSwitchListener implements CompoundButton.OnCheckedChangeListener {
 final ConfigMenuClickListener outer;
 /**
  * Only element 0 is read, at each change, so a status written into the array after construction
  * is still seen here.
  */
 private final String[] statusUserApp;
 private final SharedPreferences prefs;
 private final Activity activity;
 CorrecaoSwitchListener(ConfigMenuClickListener outer, String[] statusUserApp, SharedPreferences prefs, Activity activity) { this.outer = outer; this.statusUserApp = statusUserApp; this.prefs = prefs; this.activity = activity; }
 @Override
 public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
  // Correção ortográfica: apenas temAcessoMidiaECorrecao()
  if (isChecked) {
   if (!ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUserApp[0])) {
    // setChecked(false) fires this listener again with isChecked false, so the last branch also
    // writes false. Both writes target the same key, so the stored value ends up false either way.
    bv.setChecked(false); prefs.edit().putBoolean("correcao_ortografica", false).apply();
    AlertDialog.Builder bC = new AlertDialog.Builder(activity);
    bC.setTitle(activity.getString(R.string.txt_modalidade_restrita));
    LinearLayout lRestrito = new LinearLayout(activity);
    lRestrito.setOrientation(LinearLayout.VERTICAL);
    // Colours are parsed from hex strings, and sizes are raw pixels rather than dp or resources.
    lRestrito.setBackgroundColor(Color.parseColor("#222222"));
    lRestrito.setPadding(40, 40, 40, 40);
    TextView txtRest = new TextView(activity);
    txtRest.setText(activity.getString(R.string.txt_msg_membro));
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
    // Buttons have a fixed height of 140 px; the 20 px bottom margin separates the contact button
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
    bC.setView(lRestrito);
    // create() is used instead of show() so the dialog reference exists for the two button
    // listeners before it is displayed.
    AlertDialog dRestrito = bC.create();
    btnFalarDevs.setOnClickListener(new CorrecaoFalarDevsClickListener(this, activity, dRestrito));
    btnFechar.setOnClickListener(new CorrecaoFecharClickListener(this, dRestrito));
    dRestrito.show();
   } else {
    // Access is granted, so the enabled state is stored and no dialog appears.
    prefs.edit().putBoolean("correcao_ortografica", true).apply();
   }
  } else { prefs.edit().putBoolean("correcao_ortografica", false).apply(); }
 }
}
