/*
 * Button handler in the restricted-feature dialog built by ModoIaSwitchListener. It opens a fixed
 * chat invite address with an ACTION_VIEW intent and then dismisses that dialog.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ModoIaFalarDevsClickListener implements View.OnClickListener {
 final ModoIaSwitchListener outer;
 private final Activity activity;
 private final AlertDialog dialogRestrito;
 ModoIaFalarDevsClickListener(ModoIaSwitchListener outer, Activity activity, AlertDialog dialogRestrito) { this.outer = outer; this.activity = activity; this.dialogRestrito = dialogRestrito; }
 @Override
 public void onClick(View v) {
  // Dismissal happens only after startActivity returns, so if no app handles the intent the
  // exception leaves the dialog open.
  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER")); activity.startActivity(i); dialogRestrito.dismiss();
 }
}
