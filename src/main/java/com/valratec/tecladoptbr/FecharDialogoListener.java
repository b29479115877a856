/*
 * Click handler that only dismisses the AlertDialog given to its constructor, so the dialog must
 * exist before this listener is created.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.view.View;

class FecharDialogoListener implements View.OnClickListener {
    private final AlertDialog dialogMembro;

    FecharDialogoListener(AlertDialog dialogMembro) {
        this.dialogMembro = dialogMembro;
    }

    @Override
    public void onClick(View v) {
        dialogMembro.dismiss();
    }

}
