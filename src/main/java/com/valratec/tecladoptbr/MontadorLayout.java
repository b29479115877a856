/*
 * Builds and refreshes the keyboard's view tree: rows of letter, extra-letter, symbol and digit
 * keys inside containers found by id, plus the permanent number bar, the suggestion bar and the
 * emoji tabs and grid. Keys are created in code, each tagged with its raw text, styled through
 * ConstrutorUI.estilizarTecla and wired through
 * AcessibilidadeHelper.adicionarListenerAcessibilidade with the caller's callback.
 * aplicarTamanhoDoTeclado rebuilds all four key containers from a height setting, while
 * atualizarTextosTeclado only relabels existing letter keys and shift buttons from those tags, so
 * it must follow a build. Recent emojis persist as a JSON array in the "ConfigTeclado"
 * preferences, read when category 0 is shown and updated on each pick.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds only static methods and no fields; every call works on the views and settings passed in,
 * plus the static TecladoPrincipal.acaoBotaoEnter read for the Enter label.
 */
public class MontadorLayout {

    /**
     * Sets the Enter key's label from the editor action, then shows or hides the number row, the
     * top and bottom bars, the suggestion bar and the comma and dot keys by keyboard mode.
     * btnComma, btnDot, btnSym, btnLetras, bottomBar and suggestionBar are used without null
     * checks, so the layout must contain them.
     */
    public static void atualizarVisibilidadeComponentes(View view, int modoTeclado, boolean mostrarNumeros, int paginaSimbolos, Context context) {
        if (view == null) return;
        LinearLayout numRow = view.findViewById(R.id.numRow);
        LinearLayout topActionBar = view.findViewById(R.id.topActionBar);
        LinearLayout bottomBar = view.findViewById(R.id.bottomBar);
        LinearLayout suggestionBar = view.findViewById(R.id.suggestionBar);
        Button btnComma = view.findViewById(R.id.btnComma);
        Button btnDot = view.findViewById(R.id.btnDot);
        Button btnSym = view.findViewById(R.id.btnSym);
        Button btnLetras = view.findViewById(R.id.btnLetras);
        Button btnEnt = view.findViewById(R.id.btnEnt);

        // Returning here also skips the Enter relabel below, so a layout without these two views
        // keeps whatever Enter text it had.
        if (numRow == null || topActionBar == null) return;

        // Text and content description are set to the same string so the spoken name matches the
        // visible one; any action other than search, go, next, done or send falls to the generic
        // enter label.
        if (btnEnt != null) {
            if (TecladoPrincipal.acaoBotaoEnter == EditorInfo.IME_ACTION_SEARCH) {
                btnEnt.setText(context.getString(R.string.btn_pesquisar));
                btnEnt.setContentDescription(context.getString(R.string.btn_pesquisar));
            } else if (TecladoPrincipal.acaoBotaoEnter == EditorInfo.IME_ACTION_GO) {
                btnEnt.setText(context.getString(R.string.btn_ir));
                btnEnt.setContentDescription(context.getString(R.string.btn_ir));
            } else if (TecladoPrincipal.acaoBotaoEnter == EditorInfo.IME_ACTION_NEXT) {
                btnEnt.setText(context.getString(R.string.btn_proximo));
                btnEnt.setContentDescription(context.getString(R.string.btn_proximo));
            } else if (TecladoPrincipal.acaoBotaoEnter == EditorInfo.IME_ACTION_DONE) {
                btnEnt.setText(context.getString(R.string.btn_ok));
                btnEnt.setContentDescription(context.getString(R.string.btn_ok));
            } else if (TecladoPrincipal.acaoBotaoEnter == EditorInfo.IME_ACTION_SEND) {
                btnEnt.setText(context.getString(R.string.btn_enviar));
                btnEnt.setContentDescription(context.getString(R.string.btn_enviar));
            } else {
                btnEnt.setText(context.getString(R.string.btn_enter));
                btnEnt.setContentDescription(context.getString(R.string.btn_enter));
            }
        }

        // Mode 2 hides the number row, the suggestion bar, comma and dot regardless of
        // mostrarNumeros, keeping only the top and bottom bars.
        if (modoTeclado == 2) {
            numRow.setVisibility(View.GONE);
            suggestionBar.setVisibility(View.GONE);
            topActionBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            btnComma.setVisibility(View.GONE);
            btnDot.setVisibility(View.GONE);
            btnSym.setText(context.getString(R.string.btn_sym));
            btnSym.setContentDescription(context.getString(R.string.desc_simbolos));
            btnLetras.setText(context.getString(R.string.btn_letras));
        } else {
            // Computed once and reused by every mode below that honours the number-row setting;
            // modes that end in the final else ignore it.
            int visibilidadeNumRow = mostrarNumeros ? View.VISIBLE : View.GONE;
            btnComma.setVisibility(View.VISIBLE);
            btnDot.setVisibility(View.VISIBLE);

            // Mode 0 is the only branch that gives btnLetras the accented-letters label; modes 0
            // and 13 leave suggestionBar's visibility as it was, so atualizarSugestoes decides it
            // there.
            if (modoTeclado == 0) {
                numRow.setVisibility(visibilidadeNumRow);
                topActionBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                btnSym.setText(context.getString(R.string.btn_sym));
                btnSym.setContentDescription(context.getString(R.string.desc_simbolos));
                btnLetras.setText(context.getString(R.string.btn_letras_acentuadas));
            } else if (modoTeclado == 13) {
                numRow.setVisibility(visibilidadeNumRow);
                topActionBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                btnSym.setText(context.getString(R.string.btn_sym));
                btnSym.setContentDescription(context.getString(R.string.desc_simbolos));
                btnLetras.setText(context.getString(R.string.btn_letras));
            } else if (modoTeclado == 1) {
                numRow.setVisibility(visibilidadeNumRow);
                topActionBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                suggestionBar.setVisibility(View.GONE);
                // Page 1 turns the symbol key into the "more symbols" key.
                if (paginaSimbolos == 1) {
                    btnSym.setText(context.getString(R.string.btn_mais_simbolos));
                    btnSym.setContentDescription(context.getString(R.string.desc_mais_simbolos));
                } else {
                    btnSym.setText(context.getString(R.string.btn_sym));
                    btnSym.setContentDescription(context.getString(R.string.desc_simbolos));
                }
                btnLetras.setText(context.getString(R.string.btn_letras));
            } else if (modoTeclado == 3 || modoTeclado == 14 || modoTeclado == 15) {
                numRow.setVisibility(visibilidadeNumRow);
                topActionBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                suggestionBar.setVisibility(View.GONE);
                btnSym.setText(context.getString(R.string.btn_sym));
                btnSym.setContentDescription(context.getString(R.string.desc_simbolos));
                btnLetras.setText(context.getString(R.string.btn_letras));
            } else {
                // Any unlisted mode value hides all four bars; comma and dot were already set
                // visible above, and the btnSym and btnLetras labels are left unchanged.
                numRow.setVisibility(View.GONE);
                suggestionBar.setVisibility(View.GONE);
                topActionBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the height setting into a row height in dp, sizes the flipper to four rows, computes
     * the capitalisation state once and rebuilds the letter, extra-letter, symbol and digit
     * containers with that row height. Each container that is missing from the view is skipped.
     */
    public static void aplicarTamanhoDoTeclado(Context context, View view, InputConnection ic, int alturaTeclado, 
                                               String myLanguage, boolean caps_lock_on, boolean autoCapitalize, 
                                               boolean mostrarFonetica, int temaIndex, int pagSimbolos, 
                                               AcessibilidadeHelper.AcoesTecladoCallback callback) {
        if (view == null) return;

        View flipper = view.findViewById(R.id.tecladoFlipper);
        LinearLayout containerLetras = view.findViewById(R.id.containerLetras);
        LinearLayout containerMaisLetras = view.findViewById(R.id.containerMaisLetras);
        LinearLayout containerSimbolos = view.findViewById(R.id.containerSimbolos);
        LinearLayout containerDigitos = view.findViewById(R.id.containerDigitos);

        int aLetras;
        // Setting 0 gives 38 dp and 1 gives 45 dp; any other value, including negatives, gives 54
        // dp.
        if (alturaTeclado == 0) aLetras = 38;
        else if (alturaTeclado == 1) aLetras = 45;
        else aLetras = 54;
        
        // Four rows of keys
        int alturaTotal = aLetras * 4;

        if (flipper != null) {
            LinearLayout.LayoutParams lpFlipper = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, alturaTotal));
            flipper.setLayoutParams(lpFlipper);
        }

        // caps_lock_on is still passed separately because the shift label depends only on caps
        // lock, while letter case depends on either flag.
        boolean cap = caps_lock_on || MotorDigitacao.deveCapitalizar(ic, autoCapitalize);

        if (containerLetras != null) configurarGradesDeTeclas(context, containerLetras, aLetras, myLanguage, caps_lock_on, cap, mostrarFonetica, temaIndex, callback);
        if (containerMaisLetras != null) configurarMaisLetras(context, containerMaisLetras, aLetras, caps_lock_on, cap, mostrarFonetica, temaIndex, callback);
        if (containerSimbolos != null) configurarSimbolos(context, containerSimbolos, aLetras, pagSimbolos, temaIndex, callback);
        if (containerDigitos != null) configurarTecladoDigitos(context, containerDigitos, aLetras, temaIndex, callback);
    }

    /**
     * Relabels the letter and extra-letter keys in place for the current case and phonetic setting
     * without rebuilding views; symbol and digit containers are not touched.
     */
    public static void atualizarTextosTeclado(Context context, View view, InputConnection ic, boolean caps_lock_on, boolean autoCapitalize, boolean mostrarFonetica) {
        if (view == null) return;
        LinearLayout containerLetras = view.findViewById(R.id.containerLetras);
        LinearLayout containerMaisLetras = view.findViewById(R.id.containerMaisLetras);

        if (containerLetras != null) atualizarContainerInterno(context, containerLetras, ic, caps_lock_on, autoCapitalize, mostrarFonetica);
        if (containerMaisLetras != null) atualizarContainerInterno(context, containerMaisLetras, ic, caps_lock_on, autoCapitalize, mostrarFonetica);
    }

    /**
     * Walks two levels, container to row to key. Plain TextViews are letter keys whose label is
     * recomputed from the raw text kept in their tag; Buttons are checked only to relabel the
     * shift key. Children that are not LinearLayouts, and keys without a tag, are skipped.
     */
    private static void atualizarContainerInterno(Context context, LinearLayout container, InputConnection ic, boolean caps_lock_on, boolean autoCapitalize, boolean mostrarFonetica) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View keyView = row.getChildAt(j);
                    // Button extends TextView, so excluding Button is what separates letter keys
                    // from shift, delete and other buttons.
                    if (keyView instanceof TextView && !(keyView instanceof Button)) {
                        String original = (String) keyView.getTag();
                        if (original != null) {
                            // Evaluated again for each tagged key, so every key reflects the
                            // connection state at the moment it is reached.
                            boolean cap = MotorDigitacao.deveCapitalizar(ic, autoCapitalize);
                            String valDisp = original;
                            if (caps_lock_on || cap) {
                                // Only a single character from this set is uppercased, so "ç"
                                // becomes "Ç" while symbols and longer tags keep their text.
                                if (original.matches("[a-zA-Zçñáàâãéêíóôõú]")) valDisp = original.toUpperCase();
                            }
                            ((TextView) keyView).setText(valDisp);
                            
                            String desc = valDisp;
                            // The capital phrase is added only for one uppercase letter from the
                            // listed set; "Ç" gets it, a digit or "?" never does.
                            if (valDisp.length() == 1 && Character.isUpperCase(valDisp.charAt(0)) && valDisp.matches("[A-ZÇÑÁÀÂÃÉÊÍÓÔÕÚ]")) {
                                desc = valDisp + " " + context.getString(R.string.fala_letra_maiuscula);
                            }
                            // The phonetic hint is added only while mostrarFonetica is on, after
                            // the capital suffix. For example: "A <suffix>, <phonetic>".
                            if (mostrarFonetica && valDisp.toLowerCase().matches("[a-zçñáàâãéêíóôõú]")) {
                                String fon = AcessibilidadeHelper.obterFonetica(valDisp);
                                desc = desc + ", " + fon;
                            }
                            keyView.setContentDescription(desc);
                        }
                    } else if (keyView instanceof Button) {
                        Button btn = (Button) keyView;
                        String btnText = btn.getText().toString();
                        String btnTag = (String) btn.getTag();
                        // The shift key is recognised by its current text or by its tag, comparing
                        // against both labels without case, because the text flips between the two
                        // and the tag keeps the label it was created with.
                        if (btnText.equalsIgnoreCase(context.getString(R.string.btn_maiusculas)) || btnText.equalsIgnoreCase(context.getString(R.string.btn_minusculas)) ||
                            (btnTag != null && (btnTag.equalsIgnoreCase(context.getString(R.string.btn_maiusculas)) || btnTag.equalsIgnoreCase(context.getString(R.string.btn_minusculas))))) {
                            // The label follows caps lock alone: while it is on the key shows the
                            // lowercase label, otherwise the uppercase one.
                            String newShift = caps_lock_on ? context.getString(R.string.btn_minusculas) : context.getString(R.string.btn_maiusculas);
                            btn.setText(newShift);
                            btn.setContentDescription(newShift);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills up to three suggestion buttons from MotorDigitacao.obterSugestoes and wires them to
     * replace the word being typed. The bar is hidden when suggestions are turned off or the list
     * is empty.
     */
    public static void atualizarSugestoes(Context context, View view, InputConnection ic, boolean ocultarSugestoes, String myLanguage, MotorDigitacao.MotorCallback callback) {
        if (view == null) return;
        LinearLayout suggestionBar = view.findViewById(R.id.suggestionBar);
        if (suggestionBar == null) return;
        // When ocultarSugestoes is set, the bar is hidden before the engine is even asked.
        if (ocultarSugestoes) { suggestionBar.setVisibility(View.GONE); return; }
        
        Button btnSug1 = view.findViewById(R.id.btnSug1);
        Button btnSug2 = view.findViewById(R.id.btnSug2);
        Button btnSug3 = view.findViewById(R.id.btnSug3);
        
        // ocultarSugestoes is always false by this point because of the early return above.
        ArrayList<String> sugestoes = MotorDigitacao.obterSugestoes(context, ic, ocultarSugestoes, myLanguage);
        if (sugestoes.isEmpty()) { suggestionBar.setVisibility(View.GONE); return; }
        
        suggestionBar.setVisibility(View.VISIBLE);
        // Entries past the third are ignored; empty slots get blank text and INVISIBLE rather than
        // GONE, so the remaining buttons keep their positions. With two suggestions, the third
        // button keeps its space but shows nothing.
        btnSug1.setText(sugestoes.size() > 0 ? sugestoes.get(0) : ""); btnSug2.setText(sugestoes.size() > 1 ? sugestoes.get(1) : ""); btnSug3.setText(sugestoes.size() > 2 ? sugestoes.get(2) : "");
        btnSug1.setVisibility(sugestoes.size() > 0 ? View.VISIBLE : View.INVISIBLE); btnSug2.setVisibility(sugestoes.size() > 1 ? View.VISIBLE : View.INVISIBLE); btnSug3.setVisibility(sugestoes.size() > 2 ? View.VISIBLE : View.INVISIBLE);
        
        // Replaces the word being typed with the chosen suggestion
        View.OnClickListener suggClickListener = v -> {
            // Reads the clicked button's current text rather than the list, which lets one
            // listener serve all three buttons.
            String sugestao = ((Button) v).getText().toString();
            String palavraAtual = MotorDigitacao.obterPalavraDigitando(ic);
            // With no connection or no word in progress the click does nothing and the bar stays
            // up. For example, typed "cas" and chosen "casa": three characters before the cursor
            // are deleted and "casa " is committed with the cursor after the space.
            if (ic != null && !palavraAtual.isEmpty()) {
                ic.deleteSurroundingText(palavraAtual.length(), 0);
                ic.commitText(sugestao + " ", 1);
                if (callback != null) { 
                    // The spoken confirmation is the suggestion followed by the fixed word
                    // "inserido".
                    callback.onFalar(sugestao + " inserido"); 
                    callback.onVibrar(); 
                }
                suggestionBar.setVisibility(View.GONE);
            }
        };
        btnSug1.setOnClickListener(suggClickListener); 
        btnSug2.setOnClickListener(suggClickListener); 
        btnSug3.setOnClickListener(suggClickListener);
    }

    /**
     * Clears the bar and adds one equal-weight button per entry of ConstrutorUI.layoutNumeros, all
     * sharing one LayoutParams with 2 dp margins; each button's tag and description equal its
     * digit.
     */
    public static void montarBarraNumericaPermanente(Context context, LinearLayout barra, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        barra.removeAllViews();
        LinearLayout.LayoutParams lpNum = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        lpNum.setMargins(ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2));
        for (String num : ConstrutorUI.layoutNumeros) {
            Button btnNum = new Button(context); 
            btnNum.setLayoutParams(lpNum); 
            btnNum.setText(num); 
            btnNum.setTextColor(Color.WHITE); 
            btnNum.setTextSize(16); 
            btnNum.setPadding(0, 0, 0, 0); 
            // Every key built in this class, including emoji cells and category tabs, is made
            // non-focusable.
            btnNum.setFocusable(false);
            btnNum.setContentDescription(num); 
            btnNum.setTag(num); 
            ConstrutorUI.estilizarTecla(context, btnNum, false, temaIndex);
            AcessibilidadeHelper.adicionarListenerAcessibilidade(btnNum, callback);
            barra.addView(btnNum);
        }
    }

    /**
     * Rebuilds the category tabs, one 85 dp button per ConstrutorUI.catNomes entry. A tab click
     * plays the key sound, speaks and vibrates through the callback when one is given, and reloads
     * the grid for that category; the grid starts on category 0.
     */
    public static void montarAbasDeEmojis(Context context, LinearLayout barraCategorias, GridView gridEmojis, int configTamanhoTeclado, EmojiCallback callback) {
        barraCategorias.removeAllViews();
        LinearLayout.LayoutParams lpCat = new LinearLayout.LayoutParams(ConstrutorUI.dpToPx(context, 85), ViewGroup.LayoutParams.MATCH_PARENT);
        
        for (int i = 0; i < ConstrutorUI.catNomes.length; i++) {
            // Copied into a final local so each click lambda keeps its own category number.
            final int index = i; 
            Button btnCat = new Button(context); 
            btnCat.setLayoutParams(lpCat); 
            btnCat.setText(ConstrutorUI.catNomes[i]); 
            btnCat.setTextColor(Color.parseColor("#CCCCCC")); 
            btnCat.setTextSize(13); 
            btnCat.setPadding(0, 0, 0, 0); 
            btnCat.setBackgroundColor(Color.TRANSPARENT); 
            btnCat.setFocusable(false);
            // The clock tab is spoken as "Recentes"; every other tab is described by its own name.
            btnCat.setContentDescription(ConstrutorUI.catNomes[i].equals("🕒") ? "Recentes" : ConstrutorUI.catNomes[i]);
            btnCat.setOnClickListener(v -> { 
                TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas); 
                if (callback != null) {
                    callback.onFalar(ConstrutorUI.catNomes[index].equals("🕒") ? "Recentes" : ConstrutorUI.catNomes[index]); 
                    callback.onVibrar();
                }
                atualizarGradeEmojis(context, gridEmojis, index, configTamanhoTeclado, callback); 
            });
            barraCategorias.addView(btnCat);
        }
        atualizarGradeEmojis(context, gridEmojis, 0, configTamanhoTeclado, callback);
    }

    /**
     * Fills the grid with one category: index 0 reads the recent list from preferences, any other
     * index uses ConstrutorUI.layoutEmojis[index]. Cell height follows the size setting, 40, 50 or
     * 60 dp for 0, 1 or anything else.
     */
    public static void atualizarGradeEmojis(Context context, GridView grade, int index, int configTamanhoTeclado, EmojiCallback callback) {
        // Category 0 holds the recently used emojis
        final String[] emojis = (index == 0) ? getEmojisRecentes(context) : ConstrutorUI.layoutEmojis[index];
        
        int aGrade;
        if (configTamanhoTeclado == 0) aGrade = 40;
        else if (configTamanhoTeclado == 1) aGrade = 50;
        else aGrade = 60;
        
        // getView restyles every cell each time it is called because the base adapter may hand
        // back a recycled view; height, size, colours and description are all reapplied.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aGrade))); 
                tv.setPadding(0, 0, 0, 0); 
                tv.setTextSize(24); 
                tv.setGravity(Gravity.CENTER); 
                tv.setTextColor(Color.WHITE); 
                tv.setBackgroundColor(Color.TRANSPARENT); 
                tv.setFocusable(false);
                tv.setContentDescription(emojis[position]);
                return tv;
            }
        };
        
        grade.setAdapter(adapter);
        // The key sound plays on every tap, the placeholder included. The grid is not reloaded
        // after saving, so a newly used emoji appears in the recent tab only when it is opened
        // again.
        grade.setOnItemClickListener((parent, v, position, id) -> {
            TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas); 
            // "Nenhum" is the placeholder shown when there are no recent emojis
            if (!emojis[position].equals("Nenhum")) { 
                if (callback != null) {
                    callback.onEmojiSelecionado(emojis[position]); 
                    callback.onVibrar();
                }
                salvarEmojiRecente(context, emojis[position]); 
            }
        });
    }

    /**
     * Page 1 takes the P1 arrays and any other page the P2 arrays. Builds three rows: two of
     * equal-weight symbol keys, then a third starting with a 1.5 spacer, then the third-row
     * symbols, then a 1.5 delete key.
     */
    public static void configurarSimbolos(Context context, LinearLayout cont, int aLetras, int pagina, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        cont.removeAllViews(); 
        String[] l1 = (pagina == 1) ? ConstrutorUI.layoutSimbolosP1_L1 : ConstrutorUI.layoutSimbolosP2_L1;
        String[] l2 = (pagina == 1) ? ConstrutorUI.layoutSimbolosP1_L2 : ConstrutorUI.layoutSimbolosP2_L2;
        String[] l3 = (pagina == 1) ? ConstrutorUI.layoutSimbolosP1_L3 : ConstrutorUI.layoutSimbolosP2_L3;
        
        LinearLayout row0 = new LinearLayout(context); 
        row0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras))); 
        for (String s : l1) row0.addView(criarTeclaSimbolo(context, s, 1.0f, temaIndex, callback)); 
        cont.addView(row0);
        
        LinearLayout row1 = new LinearLayout(context); 
        row1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras))); 
        for (String s : l2) row1.addView(criarTeclaSimbolo(context, s, 1.0f, temaIndex, callback)); 
        cont.addView(row1);
        
        LinearLayout row2 = new LinearLayout(context); 
        row2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras)));
        
        View spacer = new View(context); 
        // The 1.5 spacer matches the 1.5-weight delete key on the right, so the third-row symbols
        // sit centred.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f)); 
        row2.addView(spacer);
        
        for (String s : l3) row2.addView(criarTeclaSimbolo(context, s, 1.0f, temaIndex, callback));
        
        // criarTeclaBotao attaches no listener, so each caller wires it like this.
        Button btnApagarSim = criarTeclaBotao(context, context.getString(R.string.btn_apagar), 1.5f, true, temaIndex); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(btnApagarSim, callback); 
        row2.addView(btnApagarSim);
        cont.addView(row2);
    }

    /**
     * Builds a four-by-four pad of digits, "*" and "#", with delete at the top right. Every cell
     * has weight 1 and 2 dp margins, blank ones included, so the columns line up.
     */
    public static void configurarTecladoDigitos(Context context, LinearLayout cont, int aLetras, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        cont.removeAllViews();
        // Empty entries become blank spacers
        String[][] layoutDigitos = { {"1", "2", "3", context.getString(R.string.btn_apagar)}, {"4", "5", "6", ""}, {"7", "8", "9", ""}, {"*", "0", "#", ""} };
        for (String[] row : layoutDigitos) {
            LinearLayout linearRow = new LinearLayout(context); 
            linearRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras)));
            for (String t : row) {
                // For example, row {"4", "5", "6", ""} yields three buttons and one empty view in
                // the delete column.
                if (t.isEmpty()) {
                    View s = new View(context);
                    LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    lpS.setMargins(ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2));
                    s.setLayoutParams(lpS);
                    linearRow.addView(s);
                } else {
                    // Delete is recognised by comparing the cell with the delete label; it alone
                    // gets special styling and 12 sp text, while digits get 22 sp, replacing the
                    // 10 sp criarTeclaBotao sets.
                    boolean isSpec = t.equals(context.getString(R.string.btn_apagar));
                    Button btnDig = criarTeclaBotao(context, t, 1.0f, isSpec, temaIndex); 
                    btnDig.setTextSize(isSpec ? 12 : 22);
                    AcessibilidadeHelper.adicionarListenerAcessibilidade(btnDig, callback);
                    linearRow.addView(btnDig);
                }
            }
            cont.addView(linearRow);
        }
    }

    /**
     * Rebuilds the main letter grid: lang exactly "ES" picks the ES arrays, any other non-null
     * value the default ones. The third row holds shift and delete at weight 1.5 around the letter
     * keys.
     */
    public static void configurarGradesDeTeclas(Context context, LinearLayout contPrincipal, int aLetras, String lang, boolean caps_lock_on, boolean cap, boolean mostrarFonetica, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        contPrincipal.removeAllViews();
        String[] s1 = lang.equals("ES") ? ConstrutorUI.layoutLetrasL1_ES : ConstrutorUI.layoutLetrasL1;
        String[] s2 = lang.equals("ES") ? ConstrutorUI.layoutLetrasL2_ES : ConstrutorUI.layoutLetrasL2;
        String[] s3 = lang.equals("ES") ? ConstrutorUI.layoutLetrasL3_ES : ConstrutorUI.layoutLetrasL3;
        // Letters show uppercase when either caps lock or the computed capitalisation is on.
        boolean mostrarMaiusculas = caps_lock_on || cap;

        LinearLayout r0 = new LinearLayout(context); 
        r0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras))); 
        for (String t : s1) r0.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback)); 
        contPrincipal.addView(r0);
        
        LinearLayout r1 = new LinearLayout(context); 
        r1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras)));
        // The non-ES second row is padded by half a key on each side
        float pR1 = lang.equals("ES") ? 0.0f : 0.5f;
        if (pR1 > 0) { View sp = new View(context); sp.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, pR1)); r1.addView(sp); }
        for (String t : s2) r1.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback));
        if (pR1 > 0) { View sp = new View(context); sp.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, pR1)); r1.addView(sp); }
        contPrincipal.addView(r1);
        
        LinearLayout r2 = new LinearLayout(context); 
        r2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras)));
        // Shift's label follows caps_lock_on only, the same rule atualizarContainerInterno
        // applies, so a rebuild and an in-place refresh show the same label.
        Button btnShift = criarTeclaBotao(context, caps_lock_on ? context.getString(R.string.btn_minusculas) : context.getString(R.string.btn_maiusculas), 1.5f, true, temaIndex); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(btnShift, callback); 
        r2.addView(btnShift);
        
        for (String t : s3) r2.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback));
        
        Button btnApagar = criarTeclaBotao(context, context.getString(R.string.btn_apagar), 1.5f, true, temaIndex); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(btnApagar, callback); 
        r2.addView(btnApagar);
        contPrincipal.addView(r2);
    }

    /**
     * Builds the extra-letter grid from the layoutMaisLetras arrays with the same case rules as
     * the main grid, but with no row padding and shift and delete at weight 1.0.
     */
    public static void configurarMaisLetras(Context context, LinearLayout cont, int aLetras, boolean caps_lock_on, boolean cap, boolean mostrarFonetica, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        cont.removeAllViews(); 
        boolean mostrarMaiusculas = caps_lock_on || cap;
        
        LinearLayout r0 = new LinearLayout(context); 
        r0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras))); 
        for (String t : ConstrutorUI.layoutMaisLetrasL1) r0.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback)); 
        cont.addView(r0);
        
        LinearLayout r1 = new LinearLayout(context); 
        r1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras))); 
        for (String t : ConstrutorUI.layoutMaisLetrasL2) r1.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback)); 
        cont.addView(r1);
        
        LinearLayout r2 = new LinearLayout(context); 
        r2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, aLetras)));
        Button btnShiftMais = criarTeclaBotao(context, caps_lock_on ? context.getString(R.string.btn_minusculas) : context.getString(R.string.btn_maiusculas), 1.0f, true, temaIndex); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(btnShiftMais, callback); 
        r2.addView(btnShiftMais);
        
        for (String t : ConstrutorUI.layoutMaisLetrasL3) r2.addView(criarTeclaTexto(context, t, 1.0f, mostrarMaiusculas, mostrarFonetica, temaIndex, callback));
        
        Button btnApagar = criarTeclaBotao(context, context.getString(R.string.btn_apagar), 1.0f, true, temaIndex); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(btnApagar, callback); 
        r2.addView(btnApagar);
        cont.addView(r2);
    }

    /**
     * Creates one letter key. The raw text goes in the tag so later refreshes can recompute the
     * label; the description adds the capital phrase and, when enabled, the phonetic hint. For
     * example, "a" with caps and phonetics on shows "A" and is described as "A", the capital
     * phrase, a comma and the hint for "A".
     */
    private static TextView criarTeclaTexto(Context context, String texto, float peso, boolean mostrarMaiusculas, boolean mostrarFonetica, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        TextView tv = new TextView(context); 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, peso);
        lp.setMargins(ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2)); 
        tv.setLayoutParams(lp); 
        tv.setGravity(Gravity.CENTER); 
        tv.setFocusable(false); 
        tv.setTextSize(22); 
        tv.setTag(texto); 
        ConstrutorUI.estilizarTecla(context, tv, false, temaIndex);
        
        String exibir = texto; 
        // The case test accepts only single characters, and uppercase accented letters are not in
        // it, so any other text is shown as given.
        if (mostrarMaiusculas && texto.matches("[a-zA-Zçñáàâãéêíóôõú]")) {
            exibir = texto.toUpperCase(); 
        } 
        tv.setText(exibir);
        
        String desc = exibir; 
        if (exibir.length() == 1 && Character.isUpperCase(exibir.charAt(0)) && exibir.matches("[A-ZÇÑÁÀÂÃÉÊÍÓÔÕÚ]")) {
            desc = exibir + " " + context.getString(R.string.fala_letra_maiuscula); 
        } 
        // The hint is looked up for the displayed text, so it receives the uppercase form while
        // capitals are shown.
        if (mostrarFonetica && exibir.toLowerCase().matches("[a-zçñáàâãéêíóôõú]")) {
            String fon = AcessibilidadeHelper.obterFonetica(exibir); 
            desc = desc + ", " + fon; 
        }
        tv.setContentDescription(desc); 
        AcessibilidadeHelper.adicionarListenerAcessibilidade(tv, callback); 
        return tv;
    }

    /**
     * Creates one symbol key, displayed as given with no case handling; "@" is described as
     * "Arroba" and every other symbol by its own text.
     */
    private static TextView criarTeclaSimbolo(Context context, String texto, float peso, int temaIndex, AcessibilidadeHelper.AcoesTecladoCallback callback) {
        TextView tv = new TextView(context); 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, peso);
        lp.setMargins(ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2)); 
        tv.setLayoutParams(lp); 
        tv.setGravity(Gravity.CENTER); 
        tv.setFocusable(false); 
        tv.setTextSize(22); 
        tv.setTag(texto); 
        ConstrutorUI.estilizarTecla(context, tv, false, temaIndex); 
        tv.setText(texto);
        if (texto.equals("@")) tv.setContentDescription("Arroba");
        else tv.setContentDescription(texto);
        AcessibilidadeHelper.adicionarListenerAcessibilidade(tv, callback); 
        return tv;
    }

    /**
     * Creates a weighted button with 10 sp text and the label as both description and tag. The tag
     * keeps the initial label after the text changes, which is how atualizarContainerInterno still
     * finds the shift key.
     */
    private static Button criarTeclaBotao(Context context, String texto, float peso, boolean isSpecial, int temaIndex) {
        Button btn = new Button(context); 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, peso);
        lp.setMargins(ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2), ConstrutorUI.dpToPx(context, 2));
        btn.setLayoutParams(lp); 
        btn.setText(texto); 
        btn.setTextSize(10); 
        btn.setPadding(0, 0, 0, 0); 
        btn.setFocusable(false); 
        btn.setContentDescription(texto); 
        btn.setTag(texto); 
        ConstrutorUI.estilizarTecla(context, btn, isSpecial, temaIndex); 
        return btn;
    }

    // Moves the emoji to the front of the recent list, keeping at most 30 entries
    private static void salvarEmojiRecente(Context context, String emoji) { 
        try { 
            SharedPreferences prefs = context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE); 
            String jsonStr = prefs.getString("recent_emojis", "[]"); 
            // A stored value that is not a JSON array throws here and the catch below drops the
            // pick without saving.
            JSONArray arr = new JSONArray(jsonStr); 
            JSONArray newArr = new JSONArray(); 
            // The new emoji goes first and later copies of it are skipped, so stored [A, B, C]
            // with a pick of B becomes [B, A, C].
            newArr.put(emoji); 
            
            for (int i = 0; i < arr.length(); i++) { 
                if (!arr.getString(i).equals(emoji)) newArr.put(arr.getString(i)); 
                // The check follows each append and counts the new emoji, so at most 30 entries
                // are kept.
                if (newArr.length() >= 30) break; 
            } 
            prefs.edit().putString("recent_emojis", newArr.toString()).apply(); 
        } catch (Exception ignored) {} 
    }

    /**
     * Returns the stored emojis, most recent first, or the single placeholder "Nenhum" when the
     * list is empty or cannot be parsed; the grid's click handler ignores that placeholder.
     */
    private static String[] getEmojisRecentes(Context context) { 
        try { 
            SharedPreferences prefs = context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE); 
            String jsonStr = prefs.getString("recent_emojis", "[]"); 
            JSONArray arr = new JSONArray(jsonStr); 
            if (arr.length() == 0) return new String[]{"Nenhum"}; 
            
            String[] res = new String[arr.length()]; 
            for (int i = 0; i < arr.length(); i++) res[i] = arr.getString(i); 
            return res; 
        } catch (Exception e) { 
            return new String[]{"Nenhum"}; 
        } 
    }

    /**
     * Receives emoji picks plus the speech and vibration requests made by the tabs and grid; every
     * call site checks the callback for null first.
     */
    public interface EmojiCallback {
        void onEmojiSelecionado(String emoji);
        void onFalar(String texto);
        void onVibrar();
    }
}
