/*
 * Turns key taps into edits through an InputConnection and reports each result to a MotorCallback
 * for vibration, speech, key relabeling and suggestion refresh. Taps and long presses come in
 * through processarCliqueTecla and processarCliqueLongoTecla. These send each press to text
 * insertion, to deletion (single or a repeating loop), or to an accent popup whose choices reuse
 * the same insertion path. Context comes from the last 100 characters before the cursor. That
 * window drives auto-capitalization, the word being typed, and suggestions drawn from a trie and a
 * per-dialect word list in shared preferences. The repeating delete keeps its Runnable in one
 * static field, and pararApagarContinuo must be called to end it before the field empties.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

public class MotorDigitacao {

    /**
     * Receives the side effects of each edit; every call site here checks for null, so a null
     * callback simply silences them.
     */
    public interface MotorCallback {
        void onVibrar();
        void onFalar(String texto);
        void onAtualizarTextosTeclado();
        void onAtualizarSugestoes();
    }

    /**
     * Preferences file holding the spell-check toggle and the per-dialect local word lists read by
     * obterSugestoes.
     */
    private static SharedPreferences obterPrefs(Context c) { return c.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE); }

    /**
     * Returns at most the 100 characters before the cursor, or null without a connection or text;
     * every context check in this class sees only this window.
     */
    public static String obterTextoAntesCursor(InputConnection ic) {
        if (ic != null) {
            CharSequence t = ic.getTextBeforeCursor(100, 0);
            return t != null ? t.toString() : null;
        }
        return null;
    }

    /**
     * True for a field with no readable text, and after ". ", "! ", "? " or a newline; "fim. "
     * gives true, but "fim." gives false because the trailing space is required.
     */
    public static boolean deveCapitalizar(InputConnection ic, boolean autoCapEnabled) {
        if (!autoCapEnabled) return false;
        String before = obterTextoAntesCursor(ic);
        if (before == null || before.isEmpty()) return true;
        return before.endsWith(". ") || before.endsWith("! ") || before.endsWith("? ") || before.endsWith("\n");
    }

    /**
     * newCursorPosition 1 leaves the cursor after the committed text; suggestions are refreshed
     * only when a connection exists.
     */
    public static void inserirTexto(InputConnection ic, String txt, MotorCallback callback) {
        if (ic != null) {
            ic.commitText(txt, 1);
            if (callback != null) callback.onAtualizarSugestoes();
        }
    }

    /**
     * Always returns isShift unchanged, so shift state stays with the caller; a Button is the
     * delete key or a character key, a TextView is a letter key.
     */
    public static boolean processarCliqueTecla(View v, InputConnection ic, Context c, boolean isShift, boolean autoUp, boolean phon, MotorCallback callback) {
        if (v instanceof Button) {
            String t = ((Button)v).getText().toString();
            String tag = (String) v.getTag();

            // Delete is matched by label or by tag, either one suffices; the two shift labels, in
            // any case, fall through both branches and type nothing.
            if (t.equals(c.getString(R.string.btn_apagar)) || (tag != null && tag.equals(c.getString(R.string.btn_apagar)))) { apagarTexto(ic, c, autoUp, callback); } 
            else if (!t.equalsIgnoreCase(c.getString(R.string.btn_maiusculas)) && !t.equalsIgnoreCase(c.getString(R.string.btn_minusculas))) {
                TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somTeclas);
                // A tag, when present, is what gets typed, so the output can differ from the
                // visible label.
                String txtInserir = (tag != null) ? tag : t; 
                inserirTexto(ic, txtInserir, callback); 
                if (callback != null) callback.onVibrar();
                if (autoUp && callback != null) callback.onAtualizarTextosTeclado(); 
                if (callback != null) {
                    // "@" is announced with the word "Arroba"; anything else is spoken exactly as
                    // inserted.
                    if (txtInserir.equals("@")) callback.onFalar("Arroba"); else callback.onFalar(txtInserir);
                }
            }
            return isShift;
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String labelOriginal = tv.getText().toString(); 
            String tag = (String) v.getTag();
            String txtInserir = (tag != null) ? tag : labelOriginal; 

            TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somTeclas);
            
            // "@" is handled before the letter rules, so it never gets the capital-letter phrase
            // or a phonetic suffix.
            if (txtInserir.equals("@")) {
                inserirTexto(ic, "@", callback); 
                if (callback != null) { callback.onVibrar(); callback.onFalar("Arroba"); }
                if (autoUp && callback != null) callback.onAtualizarTextosTeclado(); 
                return isShift;
            }

            // For a single-letter tag the visible label is typed instead, e.g. tag "a" on a key
            // showing "A" types "A"; the tag still serves for the accent lookup on long press.
            if (tag != null && tag.length() == 1 && tag.matches("[a-zA-Zçñáàâãéêíóôõú]")) txtInserir = labelOriginal;
            inserirTexto(ic, txtInserir, callback); 
            if (callback != null) callback.onVibrar();
            if (autoUp && callback != null) callback.onAtualizarTextosTeclado(); 

            String txtFalar = txtInserir;
            // Only a lone uppercase letter gets the capital-letter phrase appended; digits,
            // symbols and longer text do not match.
            if (txtInserir.length() == 1 && Character.isUpperCase(txtInserir.charAt(0)) && txtInserir.matches("[A-ZÇÑÁÀÂÃÉÊÍÓÔÕÚ]")) txtFalar += " " + c.getString(R.string.fala_letra_maiuscula);
            
            // With phon set, a single letter (checked after lowercasing) is spoken with a comma
            // and its phonetic word; longer text takes the plain branch.
            if (phon && txtInserir.toLowerCase().matches("[a-zçñáàâãéêíóôõú]")) { if (callback != null) callback.onFalar(txtFalar + ", " + AcessibilidadeHelper.obterFonetica(txtInserir)); }
            else { if (callback != null) callback.onFalar(txtFalar); }
            return isShift;
        }
        return isShift;
    }

    /**
     * Returns true when the long press is consumed: the delete key starts continuous erasing, and
     * a tagged TextView with accent variants opens the popup; otherwise false.
     */
    public static boolean processarCliqueLongoTecla(View v, InputConnection ic, Context c, boolean autoUp, boolean isShift, MotorCallback callback) {
        if (v instanceof Button) {
            String t = ((Button)v).getText().toString();
            String tag = (String) v.getTag();
            if (t.equals(c.getString(R.string.btn_apagar)) || (tag != null && tag.equals(c.getString(R.string.btn_apagar)))) { iniciarApagarContinuo(v, ic, c, autoUp, callback); return true; }
        } else if (v instanceof TextView) {
            String txtLetra = (String) v.getTag();
            if (txtLetra != null) {
                String[] acentos = AcessibilidadeHelper.obterAcentos(txtLetra);
                if (acentos != null && acentos.length > 0) {
                    if (callback != null) { callback.onVibrar(); callback.onFalar(c.getString(R.string.fala_opcoes_para) + " " + txtLetra); }
                    mostrarPopupAcentos(v, txtLetra, ic, c, isShift, autoUp, callback);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One loop for all views; null means none is running, and pararApagarContinuo clears it.
     */
    private static Runnable loopApagar = null;

    /**
     * Removes any previous loop from this view, then runs one deletion immediately and reposts
     * every 50 ms; with 3 characters before the cursor, deletes happen at 0, 50 and 100 ms, and
     * the 150 ms pass finds nothing and stops.
     */
    private static void iniciarApagarContinuo(View v, InputConnection ic, Context c, boolean autoUp, MotorCallback callback) {
        if (loopApagar != null) v.removeCallbacks(loopApagar);
        loopApagar = new Runnable() {
            @Override public void run() {
                CharSequence cs = ic.getTextBeforeCursor(1, 0);
                // Reaching the start of the field ends the loop even while the key is still held.
                if (cs == null || cs.length() == 0) pararApagarContinuo(v);
                else { apagarTexto(ic, c, autoUp, callback); v.postDelayed(this, 50); }
            }
        };
        v.post(loopApagar);
    }

    /**
     * Does nothing when no loop is set; otherwise cancels its pending runs on this view and clears
     * the field so the next press starts fresh.
     */
    public static void pararApagarContinuo(View v) {
        if (loopApagar != null) {
            v.removeCallbacks(loopApagar);
            loopApagar = null;
        }
    }

    /**
     * Builds a horizontal strip of the letter's variants in a popup; picking one inserts it,
     * speaks it and closes the popup.
     */
    private static void mostrarPopupAcentos(View anchor, String txt, InputConnection ic, Context c, boolean isShift, boolean autoUp, MotorCallback callback) {
        String[] acentos = AcessibilidadeHelper.obterAcentos(txt);
        if (acentos == null || acentos.length == 0) return;
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setBackgroundColor(Color.parseColor("#333333"));
        l.setPadding(ConstrutorUI.dpToPx(c, 5), ConstrutorUI.dpToPx(c, 5), ConstrutorUI.dpToPx(c, 5), ConstrutorUI.dpToPx(c, 5));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#333333")); bg.setCornerRadius(ConstrutorUI.dpToPx(c, 8)); bg.setStroke(ConstrutorUI.dpToPx(c, 2), Color.parseColor("#00838F")); l.setBackground(bg);
        // The final true makes the window focusable.
        PopupWindow pw = new PopupWindow(l, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Both the accessibility listener and the plain click listener call this one callback, so
        // a variant acts the same however it is activated.
        AcessibilidadeHelper.AcoesTecladoCallback cb = new AcessibilidadeHelper.AcoesTecladoCallback() {
            @Override public void onTeclaPressionada(View vAcento) {
                TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somTeclas);
                // The displayed text is inserted, not the tag, so under shift the uppercase form
                // is typed.
                inserirTexto(ic, ((TextView)vAcento).getText().toString(), callback); 
                if (callback != null) { callback.onVibrar(); callback.onFalar(((TextView)vAcento).getText().toString()); if (autoUp) callback.onAtualizarTextosTeclado(); }
                pw.dismiss();
            }
            // Long presses on a variant are not consumed.
            @Override public boolean onTeclaLongaPressionada(View vAcento) { return false; }
            @Override public void onDedoLevantado(View vAcento) {}
            @Override public void falarTexto(String texto) { if (callback != null) callback.onFalar(texto); }
            @Override public void vibrarTecla() { if (callback != null) callback.onVibrar(); }
        };
        for (String ac : acentos) {
            // Text follows shift while the tag keeps the variant as returned by obterAcentos.
            TextView tvAcento = new TextView(c); tvAcento.setText(isShift ? ac.toUpperCase() : ac); tvAcento.setTextSize(26); tvAcento.setTextColor(Color.WHITE); tvAcento.setPadding(ConstrutorUI.dpToPx(c, 15), ConstrutorUI.dpToPx(c, 10), ConstrutorUI.dpToPx(c, 15), ConstrutorUI.dpToPx(c, 10)); tvAcento.setTag(ac); 
            AcessibilidadeHelper.adicionarListenerAcessibilidade(tvAcento, cb);
            tvAcento.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vAc) { cb.onTeclaPressionada(vAc); } });
            l.addView(tvAcento);
        }
        // The negative y offset shifts the popup 80 dp upward from its default spot below the
        // anchor.
        pw.setElevation(15); int yOffset = -ConstrutorUI.dpToPx(c, 80); pw.showAsDropDown(anchor, 0, yOffset);
    }

    /**
     * Only speaks and plays the sound, inserting nothing; "olá mundo" announces "mundo" then the
     * space label, and with no text just the space label.
     */
    public static void falarUltimaPalavraEEspaco(InputConnection ic, Context c, MotorCallback callback) {
        TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somEspaco); 
        String textoAntes = obterTextoAntesCursor(ic);
        if (textoAntes != null && !textoAntes.isEmpty()) {
            String[] palavras = textoAntes.trim().split("\\s+");
            if (palavras.length > 0) {
                String ultima = palavras[palavras.length - 1];
                if (!ultima.isEmpty()) { if (callback != null) callback.onFalar(ultima + ", " + c.getString(R.string.btn_space)); return; }
            }
        }
        if (callback != null) callback.onFalar(c.getString(R.string.btn_space));
    }

    /**
     * The sound plays even with no connection; multi-line fields and editors without a specific
     * action get a newline, others get their editor action and txtEnter is spoken.
     */
    public static void enviarEnter(InputConnection ic, EditorInfo e, Context c, String txtEnter, boolean autoUp, MotorCallback callback) {
        TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somEnter); 
        if (ic == null || e == null) return;
        boolean isMultiLine = (e.inputType & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        // IME_MASK_ACTION keeps only the action bits of imeOptions, dropping the other flags.
        int actionId = e.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (isMultiLine || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NONE) { ic.commitText("\n", 1); if (callback != null) callback.onFalar(c.getString(R.string.btn_nova_linha)); } 
        else { ic.performEditorAction(actionId); if (callback != null) callback.onFalar(txtEnter); }
        if (autoUp && callback != null) callback.onAtualizarTextosTeclado(); 
    }

    /**
     * Removes the selection if there is one, else one code point before the cursor, then announces
     * what was removed.
     */
    public static void apagarTexto(InputConnection ic, Context c, boolean autoUp, MotorCallback callback) {
        TecladoPrincipal.tocarSomCustomizado(c, TecladoPrincipal.somApagar);
        if (ic != null) {
            CharSequence selected = ic.getSelectedText(0);
            // Committing an empty string replaces the selection, erasing it.
            if (selected != null && selected.length() > 0) { ic.commitText("", 1); if (callback != null) callback.onFalar(c.getString(R.string.fala_apagado_selecionado)); } 
            else {
                CharSequence ultimoChar = ic.getTextBeforeCursor(2, 0);
                // The character is read before deleting so it can be announced. At the start of
                // the field it is empty and nothing is spoken, but the callbacks below still fire.
                // One outside the basic plane (an emoji) is two UTF-16 units, removed together.
                if (ultimoChar != null && ultimoChar.length() > 0) ultimoChar = ultimoChar.subSequence(Character.offsetByCodePoints(ultimoChar, ultimoChar.length(), -1), ultimoChar.length());
                // At least one unit is always deleted; for "a😀" the pair is read, the code-point
                // step lands at index 0, and two units are deleted together.
                String apagado = (ultimoChar != null) ? ultimoChar.toString() : ""; ic.deleteSurroundingText(Math.max(1, apagado.length()), 0);
                if (!apagado.isEmpty()) {
                    // Space, newline and a capital letter get their own phrases; anything else is
                    // the apagado string followed by the removed text.
                    if (apagado.equals(" ")) { if (callback != null) callback.onFalar(c.getString(R.string.fala_apagado_espaco)); } 
                    else if (apagado.equals("\n")) { if (callback != null) callback.onFalar(c.getString(R.string.fala_apagado_linha)); } 
                    else if (apagado.length() == 1 && Character.isUpperCase(apagado.charAt(0)) && apagado.matches("[A-ZÇÑÁÀÂÃÉÊÍÓÔÕÚ]")) { if (callback != null) callback.onFalar(c.getString(R.string.apagado) + " " + apagado + " " + c.getString(R.string.fala_letra_maiuscula)); } 
                    else { if (callback != null) callback.onFalar(c.getString(R.string.apagado) + " " + apagado); }
                }
            }
            // Runs after both branches, so deleting a selection also refreshes keys and
            // suggestions and vibrates.
            if (autoUp && callback != null) callback.onAtualizarTextosTeclado(); 
            if (callback != null) callback.onAtualizarSugestoes(); 
            if (callback != null) callback.onVibrar();
        }
    }

    /**
     * Trie results are added in full; the limit of 3 is checked only after adding a local word, so
     * it stops only the local scan.
     */
    public static ArrayList<String> obterSugestoes(Context c, InputConnection ic, boolean ocultarSugestoes, String dialetoAtual) {
        ArrayList<String> sugestoes = new ArrayList<>();
        // Suggestions are off while ocultarSugestoes is set (a password field).
        if (ocultarSugestoes) return sugestoes; 
        String textoAntes = obterTextoAntesCursor(ic); 
        // A trailing space or newline means no word is in progress, so the list stays empty.
        if (textoAntes == null || textoAntes.isEmpty() || textoAntes.endsWith(" ") || textoAntes.endsWith("\n")) return sugestoes; 
        String[] palavras = textoAntes.split("[\\s\\n]+"); 
        if (palavras.length == 0) return sugestoes;
        String palavraDigitando = palavras[palavras.length - 1]; 
        // Words shorter than two characters get no suggestions.
        if (palavraDigitando.length() >= 2) {
            SharedPreferences prefs = obterPrefs(c);
            // Spell-check counts as on when the preference was never set.
            if (prefs.getBoolean("correcao_ortografica", true)) sugestoes.addAll(LeitorTrieTeclado.buscarSugestoes(palavraDigitando));
            try {
                // Each dialect has its own JSON array of words under this key; a missing key
                // parses as an empty array.
                String keyDicLocal = "dicionario_local_" + dialetoAtual;
                String localJsonStr = prefs.getString(keyDicLocal, "[]");
                JSONArray localArr = new JSONArray(localJsonStr);
                for (int i = 0; i < localArr.length(); i++) {
                    String w = localArr.getString(i);
                    // Case-insensitive prefix match that skips the word itself: typing "cas"
                    // matches "Casa" but not "CAS".
                    if (w.toLowerCase().startsWith(palavraDigitando.toLowerCase()) && !w.equalsIgnoreCase(palavraDigitando)) {
                        if(!sugestoes.contains(w)) sugestoes.add(w);
                        if(sugestoes.size() >= 3) break;
                    }
                }
            } catch(Exception ignored) {}
        }
        return sugestoes;
    }

    /**
     * Uses the same split as obterSugestoes without the length floor: "" after a space or newline,
     * else the last run of non-whitespace in the window.
     */
    public static String obterPalavraDigitando(InputConnection ic) {
        String textoAntes = obterTextoAntesCursor(ic);
        if (textoAntes == null || textoAntes.isEmpty() || textoAntes.endsWith(" ") || textoAntes.endsWith("\n")) return "";
        String[] palavras = textoAntes.split("[\\s\\n]+");
        return (palavras.length == 0) ? "" : palavras[palavras.length - 1];
    }
}
