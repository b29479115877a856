/*
 * Builds and shows the About dialog in code: a vertical layout with white summary text and one
 * grey close button. The dialog is created first so FecharSobreClickListener can receive it and
 * dismiss it when the button is clicked.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class SobreClickListener implements View.OnClickListener {
 private final Activity activity;
 SobreClickListener(Activity activity) { this.activity = activity; }
 @Override
 public void onClick(View v) {
  // ==========================================
  // POPUP: APP SOBRE
  // ==========================================
  AlertDialog.Builder bSobre = new AlertDialog.Builder(activity);
  bSobre.setTitle(activity.getString(R.string.btn_sobre));
  // The padding is 40 px on every side, in raw pixels rather than dp.
  LinearLayout lSobre = new LinearLayout(activity); lSobre.setOrientation(LinearLayout.VERTICAL); lSobre.setPadding(40,40,40,40);
  // The 50 px bottom margin keeps the text off the button.
  TextView txtSobre = new TextView(activity); txtSobre.setText(activity.getString(R.string.txt_sobre_resumo)); txtSobre.setTextSize(14); txtSobre.setTextColor(Color.WHITE); LinearLayout.LayoutParams pSobre = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); pSobre.setMargins(0,0,0,50); txtSobre.setLayoutParams(pSobre); lSobre.addView(txtSobre);
  // The close button has a fixed height of 140 px and fills the dialog's width.
  Button btnFechSobre = new Button(activity); btnFechSobre.setText(activity.getString(R.string.btn_fechar)); btnFechSobre.setBackgroundColor(Color.parseColor("#555555")); btnFechSobre.setTextColor(Color.WHITE); btnFechSobre.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,140)); lSobre.addView(btnFechSobre);
  bSobre.setView(lSobre);
  // create() returns the dialog without showing it, so the close listener can hold its reference
  // before it appears.
  AlertDialog dialogSobre = bSobre.create();
  btnFechSobre.setOnClickListener(new FecharSobreClickListener(this, dialogSobre));
  // show() runs after the listener is attached, so the button works as soon as the dialog is
  // visible.
  dialogSobre.show();
 }
}
