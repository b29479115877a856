/*
 * Forwards taps, long presses, hover dwells and finger lifts on a key view to one
 * AcoesTecladoCallback, and provides lookup tables for spoken letter names and accented variants.
 * adicionarListenerAcessibilidade installs four listeners on the same view. Each returns false or
 * the callback's answer, so none of them blocks the others. obterFonetica and obterAcentos are
 * lookups keyed on one lowercased letter and share no state.
 */
package com.valratec.tecladoptbr;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class AcessibilidadeHelper {

    /**
     * Receives every key event the listeners below detect. The helper calls it only when it is
     * non-null and never invokes falarTexto or vibrarTecla itself.
     */
    public interface AcoesTecladoCallback {
        void onTeclaPressionada(View view);
        boolean onTeclaLongaPressionada(View view);
        void onDedoLevantado(View view);
        void falarTexto(String conteudoFalado);
        void vibrarTecla();
    }

    /**
     * Replaces any click, long-click, hover and touch listeners already set on view. A null
     * callback is allowed: each listener then does nothing, and the long click reports the event
     * as not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void adicionarListenerAcessibilidade(View view, final AcoesTecladoCallback callback) {
        // 1. Ouvinte de Clique Comum
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onTeclaPressionada(v);
            }
        });

        // 2. Ouvinte de Clique Longo Nativo
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The callback's return value decides whether the long press is consumed. When it
                // returns true, the platform does not follow the release with a click.
                return callback != null && callback.onTeclaLongaPressionada(v);
            }
        });

        // 3. Motor de Detecção de Hover Único do TalkBack (1,5 segundos)
        view.setOnHoverListener(new View.OnHoverListener() {
            // One Runnable instance per view lets removeCallbacks on exit cancel exactly what
            // enter posted. The boolean the callback returns here is discarded.
            Runnable cronometroToqueLongo = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onTeclaLongaPressionada(view);
                }
            };

            @Override
            public boolean onHover(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        // Inicia a contagem regressiva de 1.5s
                        v.postDelayed(cronometroToqueLongo, 1500);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        // Se o dedo saiu antes de 1.5s, cancela o cronômetro (é um toque simples)
                        v.removeCallbacks(cronometroToqueLongo);
                        // A hover exit counts as lifting the finger, so onDedoLevantado comes from
                        // here as well as from the touch listener below.
                        if (callback != null) callback.onDedoLevantado(v);
                        break;
                }
                return false; // Retorna false para garantir que o toque simples funcione normalmente no clique
            }
        });

        // 4. Motor de Detecção de Levantar do Dedo
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both a normal lift and a cancelled gesture report the finger as lifted.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (callback != null) callback.onDedoLevantado(v);
                }
                return false; // Repassa o evento naturalmente
            }
        });
    }

    /**
     * Returns the word spoken to identify a letter, matched after lowercasing, so "B" and "b" give
     * the same word and "Ç" maps like "ç". Null, empty or multi-character input, or a single
     * character outside the table such as a digit, yields the empty string.
     */
    public static String obterFonetica(String letra) {
        String resultado = "";
        if (letra == null || letra.length() != 1) {
            return resultado;
        }
        switch (letra.toLowerCase()) {
            case "a": resultado = "abelha"; break;
            case "b": resultado = "Bahia"; break;
            case "c": resultado = "Ceará"; break;
            case "d": resultado = "Dih"; break;
            case "e": resultado = "elefante"; break;
            case "f": resultado = "faca"; break;
            case "g": resultado = "gato"; break;
            case "h": resultado = "hora"; break;
            case "i": resultado = "igreja"; break;
            case "j": resultado = "jacaré"; break;
            case "k": resultado = "kiwi"; break;
            case "l": resultado = "lápis"; break;
            case "m": resultado = "macaco"; break;
            case "n": resultado = "navio"; break;
            case "o": resultado = "olho"; break;
            case "p": resultado = "pato"; break;
            case "q": resultado = "queijo"; break;
            case "r": resultado = "rato"; break;
            case "s": resultado = "Santana"; break;
            case "t": resultado = "tatu"; break;
            case "u": resultado = "uva"; break;
            case "v": resultado = "Viana"; break;
            case "w": resultado = "Wagner"; break;
            case "x": resultado = "xícara"; break;
            case "y": resultado = "youtube"; break;
            case "z": resultado = "zebra"; break;
            case "à": resultado = "a com crase"; break;
            case "á": resultado = "a agudo"; break;
            case "â": resultado = "a circunflexo"; break;
            case "ã": resultado = "a com til"; break;
            case "ç": resultado = "c cedilha"; break;
            case "é": resultado = "e agudo"; break;
            case "ê": resultado = "e circunflexo"; break;
            case "í": resultado = "i agudo"; break;
            case "ñ": resultado = "eñe"; break;
            case "ó": resultado = "o agudo"; break;
            case "ô": resultado = "o circunflexo"; break;
            case "õ": resultado = "o com til"; break;
            case "ú": resultado = "u agudo"; break;
        }
        return resultado;
    }

    /**
     * Returns the accented forms for a base letter, lowercased first, in a new array on each call.
     * Letters without variants give null, which callers must check. letra must be non-null, since
     * toLowerCase is called on it directly.
     */
    public static String[] obterAcentos(String letra) {
        switch (letra.toLowerCase()) {
            case "a": return new String[]{"á", "à", "â", "ã"};
            case "e": return new String[]{"é", "ê"};
            case "i": return new String[]{"í"};
            case "o": return new String[]{"ó", "ô", "õ"};
            case "u": return new String[]{"ú"};
            case "c": return new String[]{"ç"};
            case "n": return new String[]{"ñ"};
        }
        return null;
    }
}
