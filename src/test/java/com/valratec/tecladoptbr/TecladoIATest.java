/*
 * Checks dictation, the AI provider panel and the AI assistant end to end. ditar feeds a phrase
 * through the shadow SpeechRecognizer, escolher picks dialog items by label, and aguardarResposta
 * waits out the assistant's read delay and its background reply. Keys are stored as JSON arrays of
 * nome/chave objects built by chaves, and local.ServidorLocal can be told to refuse a key, which
 * drives the fallback and error paths. Preferences for mode, provider, finishing option and
 * substitutions are written before the keyboard opens or before the dictation they affect.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** K11 dictation, K16 AI API panel and K17 AI assistant, with the GerenciadorIA rules beneath them. */
public class TecladoIATest extends BaseTeclado {

    /**
     * Label of the restricted provider; tests compare both dialog items and the stored
     * provider_api with it.
     */
    private static final String VIP = "PT-BR Diferente dos Iguais";

    @Test
    public void ditadoAplicaSubstituicoesEFinalizacao() throws Exception {
        entrarComo("membro", 1);
        // The per-language substitution map turns "vc" into "você", and with finish_opt 1 the
        // dictated text ends in a space, as traced in the assertion.
        prefs.edit().putString("substituicoes_dict_PT-BR", "{\"vc\":\"você\"}").putInt("finish_opt", 1).apply();
        abrirTeclado();
        ditar("vc chegou");
        assertEquals("você chegou ", texto());
    }

    @Test
    public void ditadoNoModoIaPassaPelosProvedoresComAChaveSeguinte() throws Exception {
        entrarComo("premium", 1);
        local.ServidorLocal.recusarChave("recusada");
        // The first key in each list is refused, so any reply proves that the next key was tried.
        prefs.edit().putBoolean("modo_ia", true).putInt("finish_opt", 1)
                .putString("gemini_keys", chaves("recusada", "boa")).putString("groq_keys", chaves("recusada", "boa")).apply();
        abrirTeclado();
        // Gemini's own route: the refused first key is skipped; the finishing option is not added.
        ditar("oi tudo bem");
        // AI replies arrive off the main thread, so the text is polled rather than checked right
        // after ditar.
        esperar(() -> !texto().isEmpty());
        // The reply adds a capital and a period, and no finishing space from finish_opt appears.
        assertEquals("Oi tudo bem.", texto());
        // A gemma model of the Gemini list goes through OpenRouter and its chat reply.
        prefs.edit().putInt("idx_gemini", 7).apply();
        campo.setText("");
        ditar("bom dia");
        esperar(() -> !texto().isEmpty());
        assertEquals("Bom dia.", texto());
        // Switching provider_api routes the next dictation through the groq_keys list, whose first
        // key is refused too.
        prefs.edit().putString("provedor_api", "Groq").apply();
        campo.setText("");
        ditar("boa noite");
        esperar(() -> !texto().isEmpty());
        assertEquals("Boa noite.", texto());
    }

    @Test
    public void ditadoComErroDaIaDigitaOTextoCru() throws Exception {
        entrarComo("premium", 1);
        local.ServidorLocal.recusarChave("recusada");
        // Only a refused key is available, so the AI call fails.
        prefs.edit().putBoolean("modo_ia", true).putInt("finish_opt", 1).putString("gemini_keys", chaves("recusada"))
                .putString("substituicoes_dict_PT-BR", "{\"vc\":\"você\"}").apply();
        abrirTeclado();
        ditar("vc chegou");
        esperar(() -> !texto().isEmpty());
        // On failure the raw recognised phrase is typed, with neither the substitution nor the
        // finishing space, and a toast starting with the HTTP status reports it.
        assertEquals("vc chegou", texto());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 401"));
    }

    @Test
    public void provedorVipSemAcessoVipVoltaAoGemini() throws Exception {
        entrarComo("premium", 1);
        // A premium account set to the restricted provider gets it reset to Gemini and sees the
        // VIP message; the dictation completes without waiting, with the substitution applied and
        // finish_opt 2 ending it in a newline.
        prefs.edit().putBoolean("modo_ia", true).putString("provedor_api", VIP).putInt("finish_opt", 2)
                .putString("substituicoes_dict_PT-BR", "{\"vc\":\"você\"}").apply();
        abrirTeclado();
        ditar("vc chegou");
        assertEquals("você chegou\n", texto());
        assertEquals("Gemini", prefs.getString("provedor_api", null));
        assertEquals(teclado.getString(R.string.txt_msg_vip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void painelApiTrocaProvedorEModeloEGerenciaChaves() throws Exception {
        entrarComo("premium", 1);
        abrirTeclado();
        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigApiInt);
        // Panel buttons are found by tag rather than by id.
        Button provedor = vista.findViewWithTag("btnProvApi");
        assertEquals("Gemini", provedor.getText().toString());
        provedor.performClick();
        escolher(VIP);
        // Without VIP access the choice opens the restriction dialog and leaves the provider
        // unchanged; since the getString default is also Gemini, this passes whether or not a
        // value was stored.
        assertEquals(teclado.getString(R.string.txt_modalidade_restrita), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Gemini", prefs.getString("provedor_api", "Gemini"));
        provedor.performClick();
        escolher("Groq");
        assertEquals("Groq", prefs.getString("provedor_api", null));
        Button modelo = vista.findViewWithTag("btnModApi");
        // Changing provider resets the model button to the first Groq model.
        assertEquals(GerenciadorIA.modelosGroq[0], modelo.getText().toString());
        modelo.performClick();
        escolher("openai/gpt-oss-20b");
        // idx_groq stores the list index of the chosen model, 2 for this name.
        assertEquals(2, prefs.getInt("idx_groq", 0));
        assertEquals("openai/gpt-oss-20b", modelo.getText().toString());

        clicar(R.id.btnObterChave);
        // The get-key button starts a view intent whose data is the current provider's key page.
        assertEquals("https://console.groq.com/keys", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        clicar(R.id.btnNovaChave);
        ((EditText) vista.findViewById(R.id.edNomeChave)).setText("pessoal");
        // A name without a key saves nothing.
        clicar(R.id.btnSalvarChave);
        assertEquals("[]", prefs.getString("groq_keys", "[]"));
        ((EditText) vista.findViewById(R.id.edHashChave)).setText(" gsk_1 ");
        // The surrounding spaces are trimmed before the key is saved.
        clicar(R.id.btnSalvarChave);
        JSONObject salva = new JSONArray(prefs.getString("groq_keys", "[]")).getJSONObject(0);
        assertEquals("pessoal", salva.getString("nome"));
        assertEquals("gsk_1", salva.getString("chave"));

        clicar(R.id.btnGerenciarChaves);
        LinearLayout lista = vista.findViewById(R.id.containerListaChaves);
        // Each row holds the key name at child 0 and a delete control at child 1; deleting
        // rewrites groq_keys to an empty array and removes the row.
        LinearLayout linha = (LinearLayout) lista.getChildAt(0);
        assertEquals("pessoal", ((TextView) linha.getChildAt(0)).getText().toString());
        linha.getChildAt(1).performClick();
        assertEquals("[]", prefs.getString("groq_keys", null));
        assertEquals(0, lista.getChildCount());
    }

    @Test
    public void painelApiVipBuscaModelosEDitaPeloServidorVip() throws Exception {
        entrarComo("vip", 1);
        prefs.edit().putBoolean("modo_ia", true).apply();
        abrirTeclado();
        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigApiInt);
        ((Button) vista.findViewWithTag("btnProvApi")).performClick();
        escolher(VIP);
        assertEquals(VIP, prefs.getString("provedor_api", null));
        // The VIP provider needs no personal key, so the new-key button hides.
        assertEquals(View.GONE, vista.findViewById(R.id.btnNovaChave).getVisibility());
        Button modelo = vista.findViewWithTag("btnModApi");
        // Model names come from the VIP server in the background, so the test waits until the
        // first one appears on the button.
        esperar(() -> "vip-local-rapido".contentEquals(modelo.getText()));
        assertEquals("vip-local-rapido", modelo.getText().toString());
        modelo.performClick();
        escolher("vip-local-preciso");
        // VIP models are stored by name in nome_modelo_vip, not by index.
        assertEquals("vip-local-preciso", prefs.getString("nome_modelo_vip", null));
        ditar("oi");
        esperar(() -> !texto().isEmpty());
        assertEquals("Oi.", texto());
    }

    @Test
    public void assistenteIaMelhoraTraduzEExtrai() throws Exception {
        entrarComo("premium", 1);
        prefs.edit().putString("gemini_keys", chaves("boa")).apply();
        abrirTeclado();
        // btnAcoes opens the actions page, where btnUsarIA lives.
        clicar(R.id.btnAcoes);
        // The stand-in answers with the whole prompt punctuated, so the answer is the instruction and the text.
        campo.setText("eu vai amanha");
        campo.setSelection(campo.length());
        clicar(R.id.btnUsarIA);
        escolher("Melhorar com IA");
        escolher("Correção Gramatical");
        // Typed after the text was read, while the answer is on its way: it stays after the answer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Committing through the keyboard's own InputConnection mimics typing while the request
        // runs; the answer must end with the punctuated text followed by this " e".
        teclado.getCurrentInputConnection().commitText(" e", 1);
        aguardarResposta(": eu vai amanha. e");
        // The whole field is replaced, since it now starts with the instruction instead of the
        // original words.
        assertTrue(texto(), texto().startsWith("Atue como um rigoroso professor"));

        campo.setText("bom dia. eu vai");
        // Selection 9 to 15 covers "eu vai", so only that part is sent and "bom dia. " before it
        // stays in place.
        campo.setSelection(9, 15);
        clicar(R.id.btnUsarIA);
        escolher("Traduzir para...");
        AlertDialog caixa = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(caixa).getView()).getChildAt(0)).setText("Inglês");
        // The target language was typed into child 0 of the dialog's view, an EditText, before
        // confirming.
        caixa.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ocioso();
        aguardarResposta(": eu vai.");
        assertTrue(texto(), texto().startsWith("bom dia. Atue como um tradutor profissional.") && texto().contains("idioma: Inglês."));

        campo.setText("ligue 1199");
        // With the caret at the end and no selection, the whole text "ligue 1199" is sent.
        campo.setSelection(campo.length());
        clicar(R.id.btnUsarIA);
        escolher("Extrair PIX / Telefones");
        aguardarResposta(": ligue 1199.");
        assertTrue(texto(), texto().startsWith("Extraia do seguinte texto"));
    }

    private void ditar(String frase) {
        clicar(R.id.btnVoz);
        // The most recently created recognizer is used, and a non-null intent shows that listening
        // was actually started.
        SpeechRecognizer reconhecedor = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(reconhecedor).getLastRecognizerIntent());
        Bundle resultados = new Bundle();
        // One candidate only, so whatever the keyboard takes from RESULTS_RECOGNITION is this
        // phrase.
        resultados.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(frase)));
        shadowOf(reconhecedor).triggerOnResults(resultados);
        ocioso();
    }

    /** Clicks the item with this label in the latest list dialog. */
    static void escolher(String rotulo) {
        ShadowAlertDialog dialogo = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // An exact label match; a missing item fails with its label instead of an index error.
        int i = Arrays.asList(dialogo.getItems()).indexOf(rotulo);
        assertTrue("item não encontrado: " + rotulo, i >= 0);
        dialogo.clickOnItem(i);
        ocioso();
    }

    /** The assistant reads the editor 250 ms after the choice, then the answer comes from a background thread. */
    private void aguardarResposta(String fim) throws InterruptedException {
        // 300 ms of main-looper time clears the 250 ms read delay before polling for the
        // background answer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        esperar(() -> texto().endsWith(fim));
        assertTrue(texto(), texto().endsWith(fim));
    }

    private static String chaves(String... valores) throws Exception {
        JSONArray lista = new JSONArray();
        // nome and chave get the same value, so the name shown in the panel equals the key string.
        for (String v : valores) lista.put(new JSONObject().put("nome", v).put("chave", v));
        return lista.toString();
    }
}
