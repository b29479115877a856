/*
 * Drives the keyboard by key label and button id, then checks the committed text, the last spoken
 * text and stored preferences for typing, delete, accents, symbols, space and Enter, suggestions
 * and key sounds. The @Before hook turns speech on, so every test can read falado(), which returns
 * only the latest TextToSpeech utterance. The helpers at the end restart input with new editor
 * attributes, type a string one key at a time and collect the visible suggestion buttons in slot
 * order.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

/** K2–K7 and K19: typing keys, delete, accents, symbols, space/Enter, suggestions, key sounds; then their rules. */
public class TecladoDigitacaoTest extends BaseTeclado {

    /**
     * Runs before each test and so before abrirTeclado, which gives every test spoken feedback for
     * falado() to read.
     */
    @Before
    public void ligarFala() { prefs.edit().putBoolean("falar", true).apply(); }

    // K2
    @Test
    public void letrasFaladasComFoneticaShiftEFileiraDoEspanhol() {
        // With phonetics on, a spoken letter carries its example word, and the Shift key's label
        // toggles between Maiúsculas and Minúsculas, which is how tecla finds it.
        prefs.edit().putBoolean("fonetica", true).putBoolean("auto_cap", true).apply();
        entrarComo("free", 1); // signed out, the next field would hide the keyboard
        abrirTeclado();
        tecla("Q");
        assertEquals("Q maiúscula, queijo", falado());
        tecla("u");
        tecla("Maiúsculas");
        assertEquals(teclado.getString(R.string.fala_maiusculas), falado());
        // Trace so far: Q, then u, then Shift on gives E, then Shift off gives e, so the field
        // holds "QuEe".
        tecla("E");
        tecla("Minúsculas");
        tecla("e");
        // The new language only takes effect on the next onStartInputView, which is what brings
        // the ñ key into the row.
        prefs.edit().putString("idioma_teclado", "ES").apply();
        teclado.onStartInputView(info, false);
        tecla("ñ");
        assertEquals("QuEeñ", texto());
        assertEquals("ñ, eñe", falado());
    }

    // K3
    @Test
    public void apagarUmCaractereASelecaoEContinuoAteSoltar() {
        abrirTeclado();
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(vista); // the host's window
        campo.setText("um texto longo");
        campo.setSelection(campo.length());
        tecla("Apagar");
        assertEquals("um texto long", texto());
        // The emoji is a UTF-16 surrogate pair, so a single delete must remove both chars, leaving
        // "oi ", and the speech must name the deleted emoji.
        campo.setText("oi 😀");
        campo.setSelection(campo.length());
        tecla("Apagar");
        assertEquals("oi ", texto());
        assertEquals("Apagado 😀", falado());
        campo.setText("um texto long");
        // The selection covers the first three characters, "um ", so delete removes the selection
        // instead of one character and announces it.
        campo.setSelection(0, 3);
        tecla("Apagar");
        assertEquals("texto long", texto());
        assertEquals("Seleção apagada", falado());

        campo.setSelection(campo.length());
        TextView apagar = acharTecla(vista, "Apagar");
        // A long press starts repeated deletion; 120 ms of main-looper time removes some
        // characters, and ACTION_UP must stop it so that 500 more ms change nothing.
        apagar.performLongClick();
        ShadowLooper.idleMainLooper(120, TimeUnit.MILLISECONDS);
        apagar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String aoSoltar = texto();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The text must be shorter than "texto lon" (9 chars, one delete away from the 10 of
        // "texto long"), not empty, and still a prefix of the original, which proves at least two
        // deletes from the end that stopped before clearing everything.
        assertTrue(aoSoltar, aoSoltar.length() < "texto lon".length() && aoSoltar.length() > 0 && "texto long".startsWith(aoSoltar));
        assertEquals(aoSoltar, texto());
    }

    // K4
    @Test
    public void toqueLongoNaVogalAbreAcentosEPaginaDeAcentuadas() {
        abrirTeclado();
        // performLongClick returns true only if a listener handled it, and the accent popup is
        // then found as the application's latest PopupWindow.
        assertTrue(acharTecla(vista, "a").performLongClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        acharTecla(popup.getContentView(), "ã").performClick();
        ocioso();
        assertFalse(popup.isShowing());
        // After the popup closes, the letters button lands on flipper child 13, the
        // accented-letters page named in the test, where the ç key lives.
        clicar(R.id.btnLetras);
        assertEquals(13, ((ViewFlipper) vista.findViewById(R.id.tecladoFlipper)).getDisplayedChild());
        tecla("ç");
        assertEquals("ãç", texto());
    }

    // K5
    @Test
    public void simbolosDuasPaginasTecladoNumericoEFileiraDeNumeros() {
        // num_row shows the number row on the letters page, and the test expects it to hide again
        // on the numeric keypad at child 2.
        prefs.edit().putBoolean("num_row", true).apply();
        abrirTeclado();
        assertEquals(View.VISIBLE, vista.findViewById(R.id.numRow).getVisibility());
        tecla("1");
        clicar(R.id.btnSym);
        tecla("@");
        assertEquals("Arroba", falado());
        // A second press of btnSym moves from the first symbols page to the second, where € is.
        clicar(R.id.btnSym);
        tecla("€");
        clicar(R.id.btnDigitos);
        assertEquals(2, ((ViewFlipper) vista.findViewById(R.id.tecladoFlipper)).getDisplayedChild());
        assertEquals(View.GONE, vista.findViewById(R.id.numRow).getVisibility());
        tecla("7");
        // Trace: 1 from the number row, @ and € from the two symbol pages, 7 from the keypad.
        assertEquals("1@€7", texto());
    }

    // K6
    @Test
    public void espacoFalaEAprendeVirgulaPontoEEnterQuebraLinha() {
        abrirTeclado();
        digitar("sol");
        // Space speaks the finished word before "Espaço" and stores it in dicionario_local_PT-BR,
        // a JSON array kept per language.
        clicar(R.id.btnSpace);
        assertEquals("sol, Espaço", falado());
        assertEquals("[\"sol\"]", prefs.getString("dicionario_local_PT-BR", null));
        clicar(R.id.btnComma);
        clicar(R.id.btnDot);
        clicar(R.id.btnEnt);
        // Comma and dot follow the space with no spacing added, and Enter types a newline here,
        // the case the last test ties to a field with no action.
        assertEquals("sol ,.\n", texto());
        assertEquals("Nova linha", falado());
    }

    // K7 (the dictionary needs member access)
    @Test
    public void sugestoesDoDicionarioEDasAprendidasSubstituemAPalavra() throws Exception {
        prefs.edit().putString("dicionario_local_PT-BR", "[\"zumbido\"]").apply();
        entrarComo("membro", 1);
        abrirTeclado();
        // The first start still saw "free" and turned correction off: the member turns it on.
        clicar(R.id.btnCfg);
        clicar(R.id.btnConfigTextoInt);
        clicar(R.id.swCorrecaoOrtograficaInt);
        clicar(R.id.btnVoltarMenuTexto);
        clicar(R.id.btnVoltarCfg);
        // The word list loads in the background, so the test waits until a trie lookup for "qu"
        // returns "quando" before typing.
        esperar(() -> LeitorTrieTeclado.buscarSugestoes("qu").contains("quando"));
        digitar("qu");
        assertEquals(Arrays.asList("que", "quando", "quem"), sugestoes());
        // Dictionary words fill all three slots; choosing the second replaces the prefix "qu" with
        // "quando" plus a space.
        clicar(R.id.btnSug2);
        digitar("zu");
        // Learned words seeded in prefs are offered as well, and "zumbido" is the only one
        // matching "zu".
        assertEquals(Arrays.asList("zumbido"), sugestoes());
        clicar(R.id.btnSug1);
        assertEquals("quando zumbido ", texto());
        // The bar hides once a suggestion is chosen and no word is in progress.
        assertEquals(View.GONE, vista.findViewById(R.id.suggestionBar).getVisibility());
    }

    // K19
    @Test
    public void somDasTeclasSoLigadoENoVolumeEscolhido() {
        abrirTeclado();
        tecla("a");
        // piscinaSons is static, so this one shadow records the plays from both key presses.
        ShadowSoundPool sons = shadowOf(TecladoPrincipal.piscinaSons);
        // Key sounds are off by default, so the first key plays nothing.
        assertFalse(sons.wasResourcePlayed(R.raw.teclas));
        // The preferences change after opening, without restarting input, so the keyboard must
        // read them on each press; vol_sons 40 shows up as a left volume of 0.4.
        prefs.edit().putBoolean("sons_tecla", true).putInt("vol_sons", 40).apply();
        tecla("b");
        List<ShadowSoundPool.Playback> tocados = sons.getResourcePlaybacks(R.raw.teclas);
        assertEquals(1, tocados.size());
        assertEquals(0.4f, tocados.get(0).leftVolume, 0.001f);
    }

    // Rules: word learning (longer than two letters, once, also on Enter)
    @Test
    public void aprendeSoPalavrasNovasComMaisDeDuasLetras() {
        abrirTeclado();
        // "eu" is too short, "casa" is learned once though typed twice, and "mar" is learned on
        // Enter, giving exactly two entries in order.
        digitar("eu");
        clicar(R.id.btnSpace);
        digitar("casa");
        clicar(R.id.btnSpace);
        digitar("casa");
        clicar(R.id.btnSpace);
        digitar("mar");
        clicar(R.id.btnEnt);
        assertEquals("[\"casa\",\"mar\"]", prefs.getString("dicionario_local_PT-BR", null));
    }

    // Rules: auto-capitalisation at the start, after ". " and after a newline, not after ", "
    @Test
    public void maiusculaAutomaticaNoInicioAposPontoEspacoENovaLinha() {
        prefs.edit().putBoolean("auto_cap", true).apply();
        abrirTeclado();
        // Keys are found by their current label, so pressing "O", "A" and "B" only works if
        // auto-cap shifted the layout at the start, after ". " and after the newline, and "e" only
        // if the layout stayed lower case after ", ".
        tecla("O");
        tecla("i");
        clicar(R.id.btnComma);
        clicar(R.id.btnSpace);
        tecla("e");
        clicar(R.id.btnDot);
        clicar(R.id.btnSpace);
        tecla("A");
        clicar(R.id.btnEnt);
        tecla("B");
        assertEquals("Oi, e. A\nB", texto());
    }

    // Rules: two letters at least, three at most, learned words only without member access, none in passwords
    @Test
    public void sugestoesSemAcessoSoAprendidasAteTresENenhumaEmSenha() {
        // Four learned words start with "ca" but only three slots exist, so "catavento" is
        // dropped, while the stored order and the capital in "Camarão" are kept.
        prefs.edit().putString("dicionario_local_PT-BR", "[\"cachoeira\",\"Camarão\",\"capivara\",\"catavento\"]").apply();
        // The free tier lacks member access, so only learned words are candidates.
        entrarComo("free", 1);
        abrirTeclado();
        digitar("c");
        // One letter is below the two-letter minimum.
        assertEquals(View.GONE, vista.findViewById(R.id.suggestionBar).getVisibility());
        digitar("a");
        assertEquals(Arrays.asList("cachoeira", "Camarão", "capivara"), sugestoes());
        clicar(R.id.btnSpace);
        // A password variation on restart must suppress suggestions even when the prefix matches.
        reiniciarCampo(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        digitar("ca");
        assertEquals(View.GONE, vista.findViewById(R.id.suggestionBar).getVisibility());
    }

    // Rules: Enter runs the field's action with its label, or types a newline when there is none
    @Test
    public void enterExecutaAAcaoDoCampoOuQuebraLinha() {
        entrarComo("free", 1);
        abrirTeclado();
        List<Integer> acoes = new ArrayList<>();
        // The listener collects action codes so the test can count how many times Enter ran the
        // editor action.
        campo.setOnEditorActionListener((v, acao, evento) -> acoes.add(acao));
        // The flag is OR'ed into the same imeOptions as the action, so the Pesquisar label has to
        // come from the action bits alone.
        reiniciarCampo(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        assertEquals("Pesquisar", botao(R.id.btnEnt).getText().toString());
        clicar(R.id.btnEnt);
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_SEARCH), acoes);
        assertEquals("Pesquisar", falado());
        // The action replaced the newline, so nothing was typed.
        assertEquals("", texto());
        reiniciarCampo(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertEquals("Enter", botao(R.id.btnEnt).getText().toString());
        clicar(R.id.btnEnt);
        assertEquals("\n", texto());
        // With IME_ACTION_NONE Enter types a newline, and the list still holds only the earlier
        // search.
        assertEquals(1, acoes.size());
    }

    /** The host restarts input when the bound editor's attributes change. */
    private void reiniciarCampo(int tipo, int opcoes) {
        info.inputType = tipo;
        info.imeOptions = opcoes;
        // Passing restarting as true to onStartInputView re-binds the same EditorInfo the keyboard
        // was opened with, now carrying the new type and options.
        teclado.onStartInputView(info, true);
        ocioso();
    }

    private void digitar(String letras) { for (char c : letras.toCharArray()) tecla(String.valueOf(c)); }

    private Button botao(int id) { return vista.findViewById(id); }

    private List<String> sugestoes() {
        assertEquals(View.VISIBLE, vista.findViewById(R.id.suggestionBar).getVisibility());
        List<String> lista = new ArrayList<>();
        // Only visible buttons are collected, so the list length is the number of suggestions
        // offered, in slot order.
        for (int id : new int[]{R.id.btnSug1, R.id.btnSug2, R.id.btnSug3}) if (botao(id).getVisibility() == View.VISIBLE) lista.add(botao(id).getText().toString());
        return lista;
    }

    /**
     * Only the last utterance is available, so each assertion must directly follow the action that
     * spoke.
     */
    private static String falado() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText(); }
}
