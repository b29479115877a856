/*
 * Dismisses the restricted-access dialog it was given when the button it is attached to is
 * clicked.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

class FecharDialogClickListener implements View.OnClickListener {
    final PalavrasSubstClickListener owner;
    private final AlertDialog dialogRestrito;

    FecharDialogClickListener(PalavrasSubstClickListener owner, AlertDialog dialogRestrito) {
        this.owner = owner;
        this.dialogRestrito = dialogRestrito;
    }

    @Override
    public void onClick(View v) {
        dialogRestrito.dismiss();
    }
}
