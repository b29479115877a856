/*
 * Runs clipboard-style edits on the current InputConnection through standard context-menu actions
 * and reports each with a caller-supplied spoken message through AcoesCallback. With a null
 * connection nothing happens and nothing is spoken. colarEmCampoInterno instead copies the
 * clipboard's first item into one of the keyboard's own EditText fields.
 */
package com.valratec.tecladoptbr;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class OrquestradorAcoes {

    public interface AcoesCallback {
        void onAcaoExecutada(String mensagemDeFala);
    }

    public static void selecionarTudo(InputConnection ic, AcoesCallback callback, String txtTudoSelecionado) {
        if (ic != null) {
            ic.performContextMenuAction(android.R.id.selectAll);
            if (callback != null) callback.onAcaoExecutada(txtTudoSelecionado);
        }
    }

    public static void copiar(InputConnection ic, AcoesCallback callback, String txtCopiado) {
        if (ic != null) {
            ic.performContextMenuAction(android.R.id.copy);
            if (callback != null) callback.onAcaoExecutada(txtCopiado);
        }
    }

    public static void colar(InputConnection ic, AcoesCallback callback, String txtColado) {
        if (ic != null) {
            ic.performContextMenuAction(android.R.id.paste);
            if (callback != null) callback.onAcaoExecutada(txtColado);
        }
    }

    /**
     * Selects everything first so the empty commit replaces the whole text; in the other order it
     * would only remove a selection.
     */
    public static void limparTudo(InputConnection ic, AcoesCallback callback, String txtTudoApagado) {
        if (ic != null) {
            ic.performContextMenuAction(android.R.id.selectAll);
            ic.commitText("", 1);
            if (callback != null) callback.onAcaoExecutada(txtTudoApagado);
        }
    }

    public static void colarEmCampoInterno(Context context, EditText etCampo, AcoesCallback callback, String txtColadoInterno, String txtAreaTransfVazia) {
        if (context == null) return;
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is used; if it has no text, or the field is null, no message is
        // spoken, while an empty clipboard speaks txtAreaTransfVazia.
        if (cmb != null && cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemCount() > 0) {
            CharSequence pasteData = cmb.getPrimaryClip().getItemAt(0).getText();
            if (pasteData != null && etCampo != null) {
                // setText replaces whatever the field held before.
                etCampo.setText(pasteData.toString());
                if (callback != null) callback.onAcaoExecutada(txtColadoInterno);
            }
        } else {
            if (callback != null) callback.onAcaoExecutada(txtAreaTransfVazia);
        }
    }
}
