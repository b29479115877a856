/*
 * Opens a fixed chat invite link with a VIEW intent, letting the system pick the app that handles
 * it, then dismisses the restricted-access dialog.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WhatsappClickListener implements View.OnClickListener {
    final PalavrasSubstClickListener owner;
    private final Activity activity;
    private final AlertDialog dialogRestrito;

    WhatsappClickListener(PalavrasSubstClickListener owner, Activity activity, AlertDialog dialogRestrito) {
        this.owner = owner;
        this.activity = activity;
        this.dialogRestrito = dialogRestrito;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER"));
        // If no installed app can handle the link, startActivity throws ActivityNotFoundException
        // and the dialog is not dismissed.
        activity.startActivity(intent);
        dialogRestrito.dismiss();
    }
}
