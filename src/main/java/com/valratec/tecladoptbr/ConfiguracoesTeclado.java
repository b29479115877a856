/*
 * Holds the keyboard's settings as public static fields that the rest of the program reads
 * directly, and loads them from the "ConfigTeclado" preferences. It also manages per-language word
 * substitutions and a list of learned words, both stored there as JSON. carregar must run before
 * the fields reflect saved values; until then they keep their declared defaults. The substitution
 * dictionary is a JSON object from old word to new word, and the learned words are a JSON array,
 * each under a key ending in the language code. Three role checks grant features by
 * case-insensitive substring match on a role name.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfiguracoesTeclado {
    /**
     * These are the values used before carregar runs. configCorrecao alone starts true, matching
     * its preference default.
     */
    public static boolean configVibrar = false, configVoz = false, configFonetica = false, configModoIa = false, configEmoji = false, configAutoCap = false, configNumRow = false, configCorrecao = true;
    public static int configVibPercent = 50, configTtsSpeed = 50, configTamanho = 1, configTema = 0, configFinish = 0;
    public static String configIdioma = "PT-BR";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE);
    }

    /**
     * Access tiers nest. A role containing "vip" passes all three checks, one containing "premium"
     * passes this one and the next, and "membro" passes only this one. Matching is by substring,
     * so "Premium Plus" also qualifies.
     */
    public static boolean temAcessoMidiaECorrecao(String cargo) {
        if (cargo == null) return false;
        String role = cargo.toLowerCase();
        return role.contains("membro") || role.contains("premium") || role.contains("vip");
    }

    public static boolean temAcessoIAESubstituicao(String cargo) {
        if (cargo == null) return false;
        String role = cargo.toLowerCase();
        return role.contains("premium") || role.contains("vip");
    }

    public static boolean temAcessoExclusivoVip(String cargo) {
        if (cargo == null) return false;
        return cargo.toLowerCase().contains("vip");
    }

    public static void carregar(Context context) {
        SharedPreferences prefs = getPrefs(context);
        configVibrar = prefs.getBoolean("vibrar", false);
        configVibPercent = prefs.getInt("vib_percent", 50);
        configVoz = prefs.getBoolean("falar", false);
        configTtsSpeed = prefs.getInt("tts_speed", 50);
        configFonetica = prefs.getBoolean("fonetica", false);
        configModoIa = prefs.getBoolean("modo_ia", false);
        configTamanho = prefs.getInt("tamanho", 1);
        configTema = prefs.getInt("tema_teclado", 0);

        // AUTO is resolved once from the device locale (es, en, or anything else to PT-BR) and
        // written back. Later loads use the stored code and no longer follow locale changes.
        String idiomaSalvo = prefs.getString("idioma_teclado", "AUTO");
        if (idiomaSalvo.equals("AUTO")) {
            String lang = Locale.getDefault().getLanguage();
            configIdioma = lang.equals("es") ? "ES" : (lang.equals("en") ? "EN" : "PT-BR");
            prefs.edit().putString("idioma_teclado", configIdioma).apply();
        } else {
            configIdioma = idiomaSalvo;
        }

        configEmoji = prefs.getBoolean("emoji_ia", false);
        configFinish = prefs.getInt("finish_opt", 0);
        configAutoCap = prefs.getBoolean("auto_cap", false);
        configNumRow = prefs.getBoolean("num_row", false);
        configCorrecao = prefs.getBoolean("correcao_ortografica", true);
    }

    /**
     * Rebuilds container with one row per substitution for the current configIdioma. All delete
     * buttons share one parsed JSONObject, so each deletion saves the dictionary minus every entry
     * removed so far. The method removes no row itself and leaves any refresh to onDeletar.
     */
    public static void carregarListaSubst(final Context context, final LinearLayout container, final Runnable onDeletar) {
        if (container == null) return;
        container.removeAllViews();
        try {
            final SharedPreferences prefs = getPrefs(context);
            String json = prefs.getString("substituicoes_dict_" + configIdioma, "{}");
            final JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                final String velha = keys.next();
                final String nova = obj.getString(velha);
                LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, ConstrutorUI.dpToPx(context, 10), 0, ConstrutorUI.dpToPx(context, 10));
                TextView txt = new TextView(context); txt.setText(velha + " -> " + nova); txt.setTextColor(Color.WHITE); txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                Button btnDel = new Button(context); btnDel.setText(context.getString(R.string.btn_apagar)); btnDel.setBackgroundColor(Color.parseColor("#F44336")); btnDel.setTextColor(Color.WHITE);
                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            obj.remove(velha);
                            prefs.edit().putString("substituicoes_dict_" + configIdioma, obj.toString()).apply();
                            if (onDeletar != null) onDeletar.run();
                        } catch (Exception ignored) {}
                    }
                });
                row.addView(txt); row.addView(btnDel); container.addView(row);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Applies the dictionary for idiomaDaTela, trims, then appends according to modoResposta: 1
     * adds a space, 2 a newline, any other value nothing. Example: {"vc":"você"} on "Vc vem" with
     * mode 1 gives "você vem ". A JSON error keeps the replacements made so far and still trims.
     */
    public static String aplicarFiltros(Context context, String textoPuro, String idiomaDaTela, int modoResposta) {
        String resultado = textoPuro;
        try {
            SharedPreferences prefs = getPrefs(context);
            String json = prefs.getString("substituicoes_dict_" + idiomaDaTela, "{}");
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String velha = keys.next();
                String nova = obj.getString(velha);
                // Matches whole words case-insensitively. velha and nova are quoted, so regex
                // characters in velha, and $ or \ in nova, stay literal. Replacements run in key
                // order, so one can rewrite the output of an earlier one.
                resultado = resultado.replaceAll("(?i)\\b" + Pattern.quote(velha) + "\\b", Matcher.quoteReplacement(nova));
            }
        } catch (Exception ignored) {}

        resultado = resultado.trim();
        if (modoResposta == 1) resultado = resultado + " ";
        else if (modoResposta == 2) resultado = resultado + "\n";
        return resultado;
    }

    /**
     * Stores the last whitespace-separated word of textoDigitado in the learned list for
     * idiomaDaTela, and skips password input. Example: "bom dia pessoal " yields "pessoal"; a word
     * of two characters or fewer, like "oi", is not stored.
     */
    public static void aprenderPalavra(Context context, String idiomaDaTela, String textoDigitado, boolean isPass) {
        if (isPass || textoDigitado == null) return;
        String[] palavras = textoDigitado.split("[\\s\\n]+");
        // Whitespace-only text splits into an empty array, which this check stops.
        if (palavras.length > 0) {
            String lastWord = palavras[palavras.length - 1].trim();
            if (lastWord.length() > 2) {
                try {
                    SharedPreferences prefs = getPrefs(context);
                    String json = prefs.getString("dicionario_local_" + idiomaDaTela, "[]");
                    JSONArray arr = new JSONArray(json);
                    boolean existe = false;
                    // Duplicates are checked case-insensitively, so "Casa" is not added when
                    // "casa" is already stored.
                    for (int i = 0; i < arr.length(); i++) if (arr.getString(i).equalsIgnoreCase(lastWord)) existe = true;
                    if (!existe) { arr.put(lastWord); prefs.edit().putString("dicionario_local_" + idiomaDaTela, arr.toString()).apply(); }
                } catch (Exception ignored) {}
            }
        }
    }
}
