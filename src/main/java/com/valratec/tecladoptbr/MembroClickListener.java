/*
 * Builds and shows the membership dialog entirely in code: a vertical layout holding white summary
 * text, a purple join button and a grey close button. The dialog is created before the button
 * listeners are attached, because both listeners receive dialogMembro. The join button's listener
 * also gets the activity.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class MembroClickListener implements View.OnClickListener {
 private final Activity activity;
 MembroClickListener(Activity activity) { this.activity = activity; }
 @Override
 public void onClick(View v) {
  // ==========================================
  // POPUP: APP MEMBRO
  // ==========================================
  AlertDialog.Builder b = new AlertDialog.Builder(activity);
  b.setTitle(activity.getString(R.string.tit_membro));
  // The 40 px padding is in raw pixels on every side, not dp.
  LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(40,40,40,40);
  // The 50 px bottom margin separates the text from the buttons.
  TextView txtDev = new TextView(activity); txtDev.setText(activity.getString(R.string.txt_membro_resumo)); txtDev.setTextSize(14); txtDev.setTextColor(Color.WHITE); LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p1.setMargins(0,0,0,50); txtDev.setLayoutParams(p1); l.addView(txtDev);
  // The join button is 140 px tall, with a 20 px gap below it before the close button.
  Button btnD = new Button(activity); btnD.setText(activity.getString(R.string.btn_quero_ser_membro)); btnD.setBackgroundColor(Color.parseColor("#673AB7")); btnD.setTextColor(Color.WHITE); LinearLayout.LayoutParams p2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,140); p2.setMargins(0,0,0,20); btnD.setLayoutParams(p2); l.addView(btnD);
  Button btnF2 = new Button(activity); btnF2.setText(activity.getString(R.string.btn_fechar)); btnF2.setBackgroundColor(Color.parseColor("#555555")); btnF2.setTextColor(Color.WHITE); btnF2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,140)); l.addView(btnF2);
  b.setView(l);
  // create() returns the dialog without displaying it, so its reference can be handed to the
  // listeners set next.
  AlertDialog dialogMembro = b.create();
  btnD.setOnClickListener(new AbrirGrupoWhatsAppListener(activity, dialogMembro)); btnF2.setOnClickListener(new FecharDialogoListener(dialogMembro));
  // show() comes last, after both buttons already have their listeners.
  dialogMembro.show();
 }
}
