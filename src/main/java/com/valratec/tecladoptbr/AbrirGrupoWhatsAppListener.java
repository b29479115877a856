/*
 * Click handler that opens a fixed WhatsApp group web address through an ACTION_VIEW intent and
 * then dismisses the given dialog; if no app can handle the address, startActivity throws and the
 * dialog stays open.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class AbrirGrupoWhatsAppListener implements View.OnClickListener {
    private final AlertDialog dialogMembro;
    private final Activity activity;

    AbrirGrupoWhatsAppListener(Activity activity, AlertDialog dialogMembro) {
        this.activity = activity;
        this.dialogMembro = dialogMembro;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/CODIGO_CONVITE_EXEMPLO"));
        activity.startActivity(intent);
        dialogMembro.dismiss();
    }
}
