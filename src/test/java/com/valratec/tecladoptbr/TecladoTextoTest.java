/*
 * Exercises the keyboard's text features through its views and SharedPreferences. One test toggles
 * the text settings page (page 11) and the finish option. Others create a substitution rule by
 * voice and clipboard on page 9, then list and delete it on page 10. A free user is refused the
 * paid features. Two tests call ConfiguracoesTeclado's static access checks and aplicarFiltros
 * directly. Page numbers come from TecladoMenusTest.pagina, and voice input is faked by reconhecer
 * through the latest SpeechRecognizer shadow.
 */
package com.valratec.tecladoptbr;

import static com.valratec.tecladoptbr.TecladoMenusTest.assertRestrito;
import static com.valratec.tecladoptbr.TecladoMenusTest.pagina;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** K14 text settings, K15 substitutions, and the rules under them: access tiers, aplicarFiltros, empty fields. */
public class TecladoTextoTest extends BaseTeclado {

    @Test
    public void paginaDeConfiguracoesDeTexto() {
        entrarComo("premium", 1);
        abrirTeclado();
        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigTextoInt);
        assertEquals(11, pagina(vista));
        clicar(R.id.swAutoCapInt);
        clicar(R.id.swEmojiInt);
        clicar(R.id.swCorrecaoOrtograficaInt);
        clicar(R.id.swModoIaInt);
        // Each read defaults to false, so the check passes only if all four clicks stored true.
        assertTrue(prefs.getBoolean("auto_cap", false) && prefs.getBoolean("emoji_ia", false)
                && prefs.getBoolean("correcao_ortografica", false) && prefs.getBoolean("modo_ia", false));
        // The finish button shows its current label, fin_nada while finish_opt is 0. Tapping it
        // opens a list, and item 2 stores finish_opt 2.
        tecla(teclado.getString(R.string.fin_nada));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs.getInt("finish_opt", 0));
        // The result is unused; the lookup checks that the button now reads fin_nova_linha,
        // matching option 2.
        acharTecla(vista, teclado.getString(R.string.fin_nova_linha));
    }

    @Test
    public void substituicaoCriadaComVozEColarListadaEApagada() throws Exception {
        entrarComo("premium", 1);
        abrirTeclado();
        abrirSubstituicoes();
        EditText antiga = vista.findViewById(R.id.edPalavraAntiga), nova = vista.findViewById(R.id.edPalavraNova);
        antiga.setText("lixo");
        clicar(R.id.btnLimparAntiga);
        assertEquals("", antiga.getText().toString());
        clicar(R.id.btnVozAntiga);
        // The voice button starts recognition, and the faked result goes into the old-word field.
        reconhecer("vc");
        assertEquals("vc", antiga.getText().toString());
        ((ClipboardManager) teclado.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "você"));
        clicar(R.id.btnColarNova);
        assertEquals("você", nova.getText().toString());
        clicar(R.id.btnSalvarSubst);
        // Saving a valid rule returns to the text settings page.
        assertEquals(11, pagina(vista));
        // Rules are kept as one JSON object from old word to new, under a key per language; here
        // "vc" maps to "você" under PT-BR.
        assertEquals("você", new JSONObject(prefs.getString("substituicoes_dict_PT-BR", "{}")).getString("vc"));

        clicar(R.id.btnAbreSubstInt);
        clicar(R.id.btnGerenciarSubst);
        assertEquals(10, pagina(vista));
        LinearLayout lista = vista.findViewById(R.id.containerListaSubst);
        LinearLayout linha = (LinearLayout) lista.getChildAt(0);
        // Each row is a LinearLayout with the "old -> new" label at child 0 and the delete control
        // at child 1.
        assertEquals("vc -> você", ((TextView) linha.getChildAt(0)).getText().toString());
        linha.getChildAt(1).performClick();
        // Deleting the last rule stores "{}" rather than removing the key, and the list is rebuilt
        // empty.
        assertEquals("{}", prefs.getString("substituicoes_dict_PT-BR", ""));
        assertEquals(0, lista.getChildCount());
    }

    @Test
    public void regraComCampoEmBrancoNaoSalvaEAVozPreencheOCampoUmaSoVez() {
        entrarComo("premium", 1);
        abrirTeclado();
        abrirSubstituicoes();
        EditText antiga = vista.findViewById(R.id.edPalavraAntiga), nova = vista.findViewById(R.id.edPalavraNova);
        // An old word made only of spaces counts as blank.
        antiga.setText("   ");
        nova.setText("você");
        clicar(R.id.btnSalvarSubst);
        assertEquals(9, pagina(vista));
        // The save is refused: the page stays at 9 and the dictionary key is never written.
        assertFalse(prefs.contains("substituicoes_dict_PT-BR"));

        clicar(R.id.btnVozAntiga);
        reconhecer("vc");
        // Voice fills the field only once; the second result goes into the typed text instead.
        reconhecer("bom dia");
        assertEquals("vc", antiga.getText().toString());
        assertEquals("bom dia", texto());
    }

    @Test
    public void semAcessoOsRecursosPagosAbremODialogoRestrito() {
        entrarComo("free", 1);
        abrirTeclado();
        clicar(R.id.btnEmo);
        clicar(R.id.btnAbaFigurinhas);
        assertRestrito(R.string.txt_msg_membro);
        LinearLayout figurinhas = vista.findViewById(R.id.containerFigurinhas);
        // The stickers container also shows the member message as its first child.
        assertEquals(teclado.getString(R.string.txt_msg_membro), ((TextView) figurinhas.getChildAt(0)).getText().toString());

        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigTextoInt);
        clicar(R.id.swCorrecaoOrtograficaInt);
        assertRestrito(R.string.txt_msg_membro);
        // The read defaults to true, so this passes only if the refusal stored false explicitly,
        // with the switch unchecked.
        assertFalse(((Switch) vista.findViewById(R.id.swCorrecaoOrtograficaInt)).isChecked() || prefs.getBoolean("correcao_ortografica", true));
        clicar(R.id.swModoIaInt);
        // AI mode needs a higher tier than correction, so it shows the premium message rather than
        // the member one.
        assertRestrito(R.string.txt_msg_premium);
        assertFalse(((Switch) vista.findViewById(R.id.swModoIaInt)).isChecked() || prefs.getBoolean("modo_ia", true));
        clicar(R.id.btnAbreSubstInt);
        assertRestrito(R.string.txt_msg_premium);
        // Substitutions are refused too, and the page stays at text settings.
        assertEquals(11, pagina(vista));
    }

    @Test
    public void niveisDeAcesso() {
        // Each index is one role, from none up to VIP. Media/correction starts at "membro",
        // AI/substitution at "premium", and the VIP check passes for "VIP anual". The role is the
        // assert message, so a failure names it.
        String[] cargos = {null, "free", "membro", "premium", "VIP anual"};
        boolean[] midia = {false, false, true, true, true}, ia = {false, false, false, true, true}, vip = {false, false, false, false, true};
        for (int i = 0; i < cargos.length; i++) {
            assertEquals(cargos[i], midia[i], ConfiguracoesTeclado.temAcessoMidiaECorrecao(cargos[i]));
            assertEquals(cargos[i], ia[i], ConfiguracoesTeclado.temAcessoIAESubstituicao(cargos[i]));
            assertEquals(cargos[i], vip[i], ConfiguracoesTeclado.temAcessoExclusivoVip(cargos[i]));
        }
    }

    @Test
    public void filtrosDeSubstituicaoEFinalizacao() {
        Context ctx = RuntimeEnvironment.getApplication();
        prefs.edit().putString("substituicoes_dict_PT-BR", "{\"rs\":\"R$\",\"vc\":\"você\",\"tb\":\"também\"}")
                .putString("substituicoes_dict_ES", "não é json").apply();
        // Input is trimmed and matched case-insensitively: "VC" becomes "você" and "tb" becomes
        // "também", and finish option 0 appends nothing.
        assertEquals("você vem também", ConfiguracoesTeclado.aplicarFiltros(ctx, "  VC vem tb ", "PT-BR", 0));
        // The "$" in "R$" comes out literally in the result.
        assertEquals("R$ 5 também", ConfiguracoesTeclado.aplicarFiltros(ctx, "rs 5 tb", "PT-BR", 0));
        // Only whole words match, so "vcs" stays as it is; option 1 appends a space.
        assertEquals("vcs ", ConfiguracoesTeclado.aplicarFiltros(ctx, "vcs", "PT-BR", 1));
        // EN has no stored rules, so "vc" is unchanged; option 2 appends a newline.
        assertEquals("vc\n", ConfiguracoesTeclado.aplicarFiltros(ctx, "vc", "EN", 2));
        // The ES rules cannot be parsed and are skipped, the trailing space is trimmed, and option
        // 7 appends nothing.
        assertEquals("vc", ConfiguracoesTeclado.aplicarFiltros(ctx, "vc ", "ES", 7));
    }

    /**
     * This shared path needs a role with substitution access, and the assert fails fast if the
     * page is not reached.
     */
    private void abrirSubstituicoes() {
        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigTextoInt);
        clicar(R.id.btnAbreSubstInt);
        assertEquals(9, pagina(vista));
    }

    /**
     * Wraps the phrase as the single recognition result, fires onResults on the most recently
     * created recognizer, then idles so the views take it in.
     */
    private static void reconhecer(String fala) {
        Bundle resultado = new Bundle();
        resultado.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(fala)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(resultado);
        ocioso();
    }
}
