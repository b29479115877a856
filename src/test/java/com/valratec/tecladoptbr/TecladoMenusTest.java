/*
 * Covers the media pages, text actions, spoken feedback and the in-keyboard settings page, telling
 * which page shows by the ViewFlipper's displayed child. The sticker test opens the keyboard with
 * a wrapping InputConnection that records commitContent calls, so it can inspect what was sent and
 * the file written to the cache. Sliders are moved through their listener with fromUser true, and
 * hide requests are counted from the framework's ImeTracker log. falado, pagina and assertRestrito
 * are static and package-visible.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/** K8 emojis, K9 stickers and GIFs, K10 text actions, K12 spoken feedback, K13 settings page. */
public class TecladoMenusTest extends BaseTeclado {

    @Test
    public void emojiDaCategoriaEDigitadoEGuardadoNosRecentes() throws Exception {
        entrarComo("membro", 1);
        abrirTeclado();
        clicar(R.id.btnEmo);
        // btnEmo shows flipper child 3 together with the media tab bar.
        assertEquals(3, pagina());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.mediaTabBar).getVisibility());
        LinearLayout abas = vista.findViewById(R.id.emojiCategoryBar);
        GridView grade = vista.findViewById(R.id.gridEmojis);
        // Tab 2 is a regular category, while tab 0 is the recents list, which must afterwards
        // start with the emoji just typed.
        abas.getChildAt(2).performClick();
        String emoji = (String) grade.getAdapter().getItem(0);
        // With a null view the grid's item listener is run directly for position 0.
        grade.performItemClick(null, 0, 0);
        ocioso();
        assertEquals(emoji, texto());
        // recent_emojis is a JSON array holding the newest emoji first.
        assertEquals(emoji, new JSONArray(prefs.getString("recent_emojis", "[]")).getString(0));
        abas.getChildAt(0).performClick();
        assertEquals(emoji, grade.getAdapter().getItem(0));
    }

    @Test
    public void figurinhaVaiPorCommitContentETraducaoPedePremium() throws Exception {
        entrarComo("membro", 1);
        EditorInfo editor = new EditorInfo();
        List<InputContentInfo> enviados = new ArrayList<>();
        abrirTeclado(editor, c -> {
            // The EditText has just filled the EditorInfo; the editor declares GIFs, as a chat app does.
            editor.contentMimeTypes = new String[]{"image/gif"};
            // The wrapper intercepts commitContent and reports success, so sent stickers are
            // recorded instead of reaching the EditText.
            return new InputConnectionWrapper(c, false) {
                @Override public boolean commitContent(InputContentInfo conteudo, int flags, Bundle opcoes) { enviados.add(conteudo); return true; }
            };
        });
        clicar(R.id.btnEmo);
        clicar(R.id.btnAbaFigurinhas);
        GridView grade = vista.findViewById(R.id.gridFigurinhas);
        // The sticker adapter is set asynchronously, hence the wait.
        esperar(() -> grade.getAdapter() != null);
        assertEquals(14, pagina());
        assertEquals("Figurinha azul", grade.getAdapter().getItem(0).toString());
        grade.performItemClick(null, 0, 0);
        esperar(() -> !enviados.isEmpty());
        InputContentInfo enviado = enviados.get(0);
        assertEquals("image/gif", enviado.getDescription().getMimeType(0));
        assertEquals("Figurinha azul", enviado.getDescription().getLabel());
        // The content URI uses the app's provider authority, so the receiving app reads the file
        // through it.
        assertEquals("com.valratec.tecladoptbr.provider", enviado.getContentUri().getAuthority());
        // The sticker file is written under midias_teclado in the cache directory and checked only
        // for its GIF header.
        byte[] gif = Files.readAllBytes(new File(teclado.getCacheDir(), "midias_teclado/figurinha_2196F3.gif").toPath());
        assertEquals("GIF8", new String(gif, 0, 4, "US-ASCII"));

        // A long press asks for title translation, which a member lacks, so the restricted dialog
        // with the premium message must appear.
        grade.getOnItemLongClickListener().onItemLongClick(grade, null, 0, 0);
        assertRestrito(R.string.txt_msg_premium);

        // A cell bound again before its first image arrives gets only the new item's image.
        List<Bitmap> imagens = new ArrayList<>();
        // Records every non-null bitmap set on the cell, so a late load for the old position would
        // show up as a second image.
        ImageView celula = new ImageView(teclado) {
            @Override public void setImageBitmap(Bitmap b) { super.setImageBitmap(b); if (b != null) imagens.add(b); }
        };
        // Position 0 then 1 is bound to the same cell before any load ends; the sleep and idling
        // let a stale load land, and exactly one image must remain.
        grade.getAdapter().getView(0, celula, grade);
        grade.getAdapter().getView(1, celula, grade);
        esperar(() -> !imagens.isEmpty());
        Thread.sleep(300);
        ocioso();
        assertEquals(1, imagens.size());
    }

    @Test
    public void premiumComModoIaTraduzOTituloDoGif() throws Exception {
        // Premium with AI mode and a key allows translating the GIF title; the result is spoken
        // and also replaces the item's title.
        prefs.edit().putBoolean("modo_ia", true).putBoolean("falar", true)
                .putString("gemini_keys", "[{\"nome\":\"minha\",\"chave\":\"chave-boa\"}]").apply();
        entrarComo("premium", 1);
        abrirTeclado();
        clicar(R.id.btnEmo);
        clicar(R.id.btnAbaGifs);
        GridView grade = vista.findViewById(R.id.gridGifs);
        esperar(() -> grade.getAdapter() != null);
        grade.getOnItemLongClickListener().onItemLongClick(grade, null, 0, 0);
        esperar(() -> "GIF azul.".equals(falado()));
        assertEquals("GIF azul.", grade.getAdapter().getItem(0).toString());
    }

    @Test
    public void acoesSelecionarCopiarLimparEColar() {
        entrarComo("membro", 1);
        abrirTeclado();
        campo.setText("bom dia");
        clicar(R.id.btnAcoes);
        // The actions page is flipper child 12.
        assertEquals(12, pagina());
        clicar(R.id.btnSelTudo);
        assertEquals(0, campo.getSelectionStart());
        // Select all spans the 7 characters of "bom dia".
        assertEquals(7, campo.getSelectionEnd());
        clicar(R.id.btnCopiar);
        ClipboardManager area = (ClipboardManager) teclado.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bom dia", area.getPrimaryClip().getItemAt(0).getText().toString());
        clicar(R.id.btnLimparTudo);
        assertEquals("", texto());
        // Clearing leaves the clipboard untouched, so paste restores the copied text.
        clicar(R.id.btnColarTexto);
        assertEquals("bom dia", texto());
    }

    @Test
    public void falaSoComVozLigadaNaVelocidadeENoIdiomaEscolhidos() {
        // The EN keyboard language shows up as Locale.US in the speech engine.
        prefs.edit().putString("idioma_teclado", "EN").apply();
        entrarComo("membro", 1);
        abrirTeclado();
        clicar(R.id.btnCfg);
        // No speech yet, since voice is off by default; falado also returns null when no
        // TextToSpeech exists.
        assertNull(falado());
        clicar(R.id.swVozInt);
        // The slider at 100 ends up as rate 200 in the speech parameters, read below by reflection
        // from mParams.
        mover(R.id.seekVozInt, 100);
        clicar(R.id.btnVoltarCfg);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // With voice now on, the back button speaks its own label.
        assertEquals(teclado.getString(R.string.btn_voltar_teclado), tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        Bundle parametros = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(200, parametros.getInt("rate"));
    }

    @Test
    public void paginaDeConfiguracoes() {
        entrarComo("membro", 1);
        abrirTeclado();
        clicar(R.id.btnCfg);
        assertEquals(4, pagina());
        clicar(R.id.btnTemasInt);
        // Theme list item 2 is stored as tema_teclado 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs.getInt("tema_teclado", 0));
        clicar(R.id.btnMembroInt);
        assertEquals(teclado.getString(R.string.tit_membro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clicar(R.id.btnSobreInt);
        assertEquals(teclado.getString(R.string.btn_sobre), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clicar(R.id.btnTamanhoInt);
        // A single tap on the size button stores 2.
        assertEquals(2, prefs.getInt("tamanho", 1));
        clicar(R.id.btnIdiomaInt);
        // Language item 2 stores ES.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("ES", prefs.getString("idioma_teclado", ""));
        clicar(R.id.swSonsInt);
        // Turning sounds on reveals the row with their volume slider.
        assertEquals(View.VISIBLE, vista.findViewById(R.id.layoutSonsInt).getVisibility());
        mover(R.id.seekSonsInt, 40);
        clicar(R.id.swVibrarInt);
        mover(R.id.seekVibrarInt, 7);
        clicar(R.id.swVozInt);
        clicar(R.id.swNumRowInt);
        clicar(R.id.swFoneticaInt);
        assertTrue(prefs.getBoolean("sons_tecla", false) && prefs.getBoolean("vibrar", false) && prefs.getBoolean("falar", false)
                && prefs.getBoolean("num_row", false) && prefs.getBoolean("fonetica", false));
        assertEquals(40, prefs.getInt("vol_sons", 0));
        // The vibration slider at 7 is saved as vib_percent 35.
        assertEquals(35, prefs.getInt("vib_percent", 0));
        clicar(R.id.btnFalarDevs);
        assertEquals("https://suporte.example/grupo", shadowOf(teclado).getNextStartedActivity().getDataString());
        // The support button opens an external link and hides the keyboard, the first hide
        // request; Close adds the second.
        assertEquals(1, pedidosDeOcultar());
        clicar(R.id.btnClose);
        assertEquals(2, pedidosDeOcultar());
    }

    /** Calls of requestHideSelf, as the framework's IME tracker logs them (nothing else records them here). */
    private static long pedidosDeOcultar() {
        // The log is counted from the start of the test, so the result is cumulative.
        return ShadowLog.getLogsForTag("ImeTracker").stream().filter(l -> l.msg.contains("onRequestHide at ORIGIN_IME")).count();
    }

    static int pagina(View vista) { return ((ViewFlipper) vista.findViewById(R.id.tecladoFlipper)).getDisplayedChild(); }

    private int pagina() { return pagina(vista); }

    /** Drags a slider as a finger does (fromUser true). */
    private void mover(int id, int valor) {
        SeekBar barra = vista.findViewById(id);
        barra.setProgress(valor);
        // setProgress alone reports fromUser false, so the listener is called by hand with true,
        // as a touch would.
        shadowOf(barra).getOnSeekBarChangeListener().onProgressChanged(barra, valor, true);
        ocioso();
    }

    static String falado() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null when no TextToSpeech instance was ever created, instead of failing in
        // shadowOf.
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    static void assertRestrito(int mensagem) {
        ShadowAlertDialog dialogo = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_modalidade_restrita), dialogo.getTitle());
        // The body must contain the given message somewhere in the text of the dialog's views.
        assertTrue(ShadowView.innerText(dialogo.getView()).contains(RuntimeEnvironment.getApplication().getString(mensagem)));
    }
}
