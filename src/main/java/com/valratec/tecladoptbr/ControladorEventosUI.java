/*
 * Wires the keyboard's buttons, switches and sliders to their behaviour in one static pass, and
 * declares the callback interface that the host keyboard implements. Most handlers follow the same
 * steps. They play a click sound, then vibrate and speak feedback through the listener. Then they
 * act on the text through MotorDigitacao or OrquestradorAcoes, open a dialog through a menu
 * helper, or ask the host to switch to a numbered mode. Setting changes are written to
 * SharedPreferences and, for most settings, also to static ConfiguracoesTeclado fields. Controls
 * looked up by id are null-checked before wiring, so a layout that lacks one simply leaves it
 * without a handler.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.json.JSONObject;

/**
 * Keeps no fields of its own. Its one static method captures the caller's objects in the anonymous
 * listeners it creates, and they stay referenced for as long as the views hold those listeners.
 */
public class ControladorEventosUI {

    /**
     * Each call gives every control it finds a new listener, replacing any set earlier. The
     * flipper is only read, to learn which child is showing. Page changes always go through
     * listener.onMudarModoEPagina. gerenciadorVoz may be null, and the voice buttons then only
     * play a sound, vibrate and set the target field. handler is passed on to the text-to-audio
     * menu, acoesCallback to the text actions and menuCallback to the dialogs.
     */
    public static void mapearBotoes(final Context context, final View tecladoView, final ViewFlipper flipper, final SharedPreferences prefs, final GerenciadorVozTTS gerenciadorVoz, final OrquestradorAcoes.AcoesCallback acoesCallback, final GerenciadorMenusTeclado.MenuCallback menuCallback, final android.os.Handler handler, final UIInteracaoListener listener) {
        // Holds the emoji, sticker and GIF tab bar. Navigation handlers that leave for a non-media
        // page hide it, and btnEmo shows it when entering a media page. The lookup may return
        // null, so every use below is guarded.
        final LinearLayout mediaTabBar = tecladoView.findViewById(R.id.mediaTabBar);

        // --- NAVEGAÇÃO PRINCIPAL E BARRAS ---
        final Button btnCfg = tecladoView.findViewById(R.id.btnCfg); 
        if (btnCfg != null) {
            btnCfg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // somBotoes marks action and navigation buttons, somTeclado the back and
                    // cancel buttons, and somTeclas the character keys and media tabs. This split
                    // is kept across the handlers below.
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE);
                    listener.onVibrar();
                    listener.onFalar(context.getString(R.string.desc_configuracoes));
                    // Mode 4 is the settings menu. btnVoltarMenuTexto and btnVoltarMenuApi later
                    // return to this same mode.
                    listener.onMudarModoEPagina(4, 1);
                }
            });
        }
        
        final Button btnAcoes = tecladoView.findViewById(R.id.btnAcoes); 
        if (btnAcoes != null) {
            btnAcoes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE);
                    listener.onVibrar();
                    listener.onFalar(context.getString(R.string.desc_acoes_texto));
                    // Mode 12 is the text-actions page. btnVoltarAcoes leaves it for mode 0.
                    listener.onMudarModoEPagina(12, 1);
                }
            });
        }

        final Button btnVoltarAcoes = tecladoView.findViewById(R.id.btnVoltarAcoes); 
        if (btnVoltarAcoes != null) {
            btnVoltarAcoes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE);
                    listener.onFalar(context.getString(R.string.btn_voltar_teclado));
                    listener.onVibrar();
                    // Mode 0 is also the target of btnVoltarCfg and btnFecharPremium. The media
                    // bar is hidden first because its visibility is not reset by the mode change
                    // itself in this code.
                    listener.onMudarModoEPagina(0, 1);
                }
            });
        }

        final Button btnClose = tecladoView.findViewById(R.id.btnClose); 
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onFalar(context.getString(R.string.desc_fechar_teclado));
                    // The closing line is spoken before onFecharTeclado, so the speech request is
                    // made while the keyboard is still shown. This handler does not vibrate.
                    listener.onFecharTeclado();
                }
            });
        }

        final Button btnLetras = tecladoView.findViewById(R.id.btnLetras); 
        if (btnLetras != null) {
            btnLetras.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE);
                    listener.onVibrar();
                    // Toggles on the flipper's visible child, not on a stored mode. Example: with
                    // child 0 showing, a tap requests mode 13 and speaks the accented-letters
                    // label. With any other child, say 2, it requests mode 0 and speaks the
                    // plain-letters label.
                    int curr = flipper.getDisplayedChild();
                    if (curr == 0) { 
                        listener.onMudarModoEPagina(13, 1); 
                        listener.onFalar(context.getString(R.string.btn_letras_acentuadas)); 
                    } else { 
                        listener.onMudarModoEPagina(0, 1); 
                        listener.onFalar(context.getString(R.string.btn_letras)); 
                    }
                }
            });
        }

        final Button btnDigitos = tecladoView.findViewById(R.id.btnDigitos); 
        if (btnDigitos != null) {
            btnDigitos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE);
                    listener.onVibrar();
                    // Mode 2 opens the digits page. Unlike btnLetras this is not a toggle, so
                    // repeated taps keep requesting mode 2.
                    listener.onMudarModoEPagina(2, 1);
                    listener.onFalar(context.getString(R.string.btn_digitos));
                }
            });
        }

        // --- MIDIAS ---
        final Button btnEmo = tecladoView.findViewById(R.id.btnEmo); 
        if (btnEmo != null) {
            // Set in code so screen readers announce this fixed Portuguese label, whatever the
            // layout defines. The text does not come from string resources.
            btnEmo.setContentDescription("Emojis, GIFs e figurinhas");
            btnEmo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar();
                    int curr = flipper.getDisplayedChild();
                    // 3, 14 e 15 são as páginas de emojis, figurinhas e GIFs
                    if (curr == 3 || curr == 14 || curr == 15) {
                        if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE); 
                        listener.onMudarModoEPagina(0, 1); 
                        listener.onFalar(context.getString(R.string.btn_letras)); 
                    } else {
                        // Reopens the media tab chosen last, with 3 as the default before any tab
                        // has been picked. Only the three tab buttons below write this key.
                        // Example: after tapping the GIF tab (15), a tap here from the letters
                        // page requests mode 15 and speaks the GIF label. Any stored value other
                        // than 14 or 15 is announced as emojis.
                        int lastMedia = prefs.getInt("ultimo_estado_midia", 3);
                        if (mediaTabBar != null) mediaTabBar.setVisibility(View.VISIBLE); 
                        listener.onMudarModoEPagina(lastMedia, 1); 
                        if (lastMedia == 14) listener.onFalar(context.getString(R.string.fala_aba_figurinhas)); 
                        else if (lastMedia == 15) listener.onFalar(context.getString(R.string.fala_aba_gifs)); 
                        else listener.onFalar(context.getString(R.string.fala_aba_emojis));
                    }
                }
            });
        }

        final Button btnAbaEmojis = tecladoView.findViewById(R.id.btnAbaEmojis); 
        if (btnAbaEmojis != null) {
            btnAbaEmojis.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas);
                    listener.onVibrar();
                    // The tab is remembered before switching, so btnEmo can restore it. apply()
                    // writes to disk in the background, but later getInt calls on the same
                    // SharedPreferences already see the new value.
                    prefs.edit().putInt("ultimo_estado_midia", 3).apply(); 
                    listener.onMudarModoEPagina(3, 1); 
                    listener.onFalar(context.getString(R.string.fala_aba_emojis));
                }
            });
        }

        final Button btnAbaFigurinhas = tecladoView.findViewById(R.id.btnAbaFigurinhas); 
        if (btnAbaFigurinhas != null) {
            btnAbaFigurinhas.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas);
                    listener.onVibrar();
                    // Same pattern as the emoji tab, with value 14. The stored number must equal
                    // the mode passed to onMudarModoEPagina, because btnEmo feeds the stored value
                    // straight back as the mode.
                    prefs.edit().putInt("ultimo_estado_midia", 14).apply(); 
                    listener.onMudarModoEPagina(14, 1); 
                    listener.onFalar(context.getString(R.string.fala_aba_figurinhas));
                }
            });
        }

        final Button btnAbaGifs = tecladoView.findViewById(R.id.btnAbaGifs); 
        if (btnAbaGifs != null) {
            btnAbaGifs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas);
                    listener.onVibrar();
                    // Stores 15 for GIFs. btnEmo's test for 3, 14 and 15 relies on these same
                    // three numbers, so changing one means updating both places.
                    prefs.edit().putInt("ultimo_estado_midia", 15).apply(); 
                    listener.onMudarModoEPagina(15, 1); 
                    listener.onFalar(context.getString(R.string.fala_aba_gifs));
                }
            });
        }

        final Button btnSym = tecladoView.findViewById(R.id.btnSym); 
        if (btnSym != null) {
            btnSym.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if (mediaTabBar != null) mediaTabBar.setVisibility(View.GONE); 
                    listener.onVibrar(); 
                    // Symbol switching is left to the host through onAlternarSimbolos rather than
                    // a fixed mode, so this handler neither reads the flipper nor picks a page.
                    listener.onAlternarSimbolos(); 
                }
            });
        }

        final Button btnUsarIA = tecladoView.findViewById(R.id.btnUsarIA); 
        if (btnUsarIA != null) {
            btnUsarIA.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // Access is decided from the status the host returns at tap time. The test is
                    // ConfiguracoesTeclado.temAcessoIAESubstituicao, whereas the substitution, API
                    // and IA-mode controls below test the string inline.
                    String status = listener.getStatusUsuario();
                    if (ConfiguracoesTeclado.temAcessoIAESubstituicao(status)) { 
                        listener.onFalar("Assistente I A"); 
                        GerenciadorMenusTeclado.mostrarMenuAssistenteIA(context, tecladoView, menuCallback); 
                    } else { 
                        GerenciadorMenusTeclado.mostrarDialogoRestrito(context, tecladoView, context.getString(R.string.txt_msg_premium), menuCallback); 
                        listener.onFalar(context.getString(R.string.fala_modalidade_restrita)); 
                    }
                }
            });
        }

        final Button btnTextoEmAudio = tecladoView.findViewById(R.id.btnTextoEmAudio); 
        if (btnTextoEmAudio != null) {
            btnTextoEmAudio.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    String status = listener.getStatusUsuario(); 
                    // This feature uses temAcessoExclusivoVip. On refusal the VIP message is both
                    // shown in the dialog and spoken, while the other refusals speak a separate
                    // restricted-mode line.
                    if (ConfiguracoesTeclado.temAcessoExclusivoVip(status)) { 
                        listener.onFalar(context.getString(R.string.tit_texto_em_audio)); 
                        // The audio menu gets the input connection fetched now and the caller's
                        // handler. Only its speech is forwarded. Its close request is left empty,
                        // so nothing happens on this side when it asks to close.
                        GerenciadorAudio.mostrarMenuTextoEmAudio(context, tecladoView, listener.getConexao(), handler, new GerenciadorAudio.AudioCallback() {
                            public void onFalar(String t){ listener.onFalar(t); }
                            public void onFecharRequisitado(){}
                        }); 
                    } else { 
                        GerenciadorMenusTeclado.mostrarDialogoRestrito(context, tecladoView, context.getString(R.string.txt_msg_vip), menuCallback); 
                        listener.onFalar(context.getString(R.string.txt_msg_vip)); 
                    }
                }
            });
        }

        // --- LISTENERS DA ABA DE AÇÕES E TEXTOS ---
        final Button btnSelTudo = tecladoView.findViewById(R.id.btnSelTudo); 
        if (btnSelTudo != null) {
            btnSelTudo.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    // The four text actions receive the connection fetched at tap time and the
                    // confirmation line to speak. Their feedback goes through acoesCallback, and
                    // these handlers do not call listener.onVibrar themselves.
                    OrquestradorAcoes.selecionarTudo(listener.getConexao(), acoesCallback, context.getString(R.string.fala_tudo_selecionado)); 
                }
            });
        }
        
        final Button btnCopiar = tecladoView.findViewById(R.id.btnCopiar); 
        if (btnCopiar != null) {
            btnCopiar.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.copiar(listener.getConexao(), acoesCallback, context.getString(R.string.fala_copiado_area)); 
                }
            });
        }
        
        final Button btnColarTexto = tecladoView.findViewById(R.id.btnColarTexto); 
        if (btnColarTexto != null) {
            btnColarTexto.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.colar(listener.getConexao(), acoesCallback, context.getString(R.string.fala_texto_colado)); 
                }
            });
        }
        
        final Button btnLimparTudo = tecladoView.findViewById(R.id.btnLimparTudo); 
        if (btnLimparTudo != null) {
            btnLimparTudo.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.limparTudo(listener.getConexao(), acoesCallback, context.getString(R.string.fala_tudo_apagado)); 
                }
            });
        }

        // --- RODAPÉ PRINCIPAL ---
        final Button btnComma = tecladoView.findViewById(R.id.btnComma); 
        if (btnComma != null) {
            btnComma.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas);
                    // Punctuation goes through MotorDigitacao.inserirTexto with null as the third
                    // argument. The comma handler speaks and vibrates but does not request a UI
                    // refresh.
                    MotorDigitacao.inserirTexto(listener.getConexao(), ",", null); 
                    listener.onFalar(context.getString(R.string.desc_virgula)); 
                    listener.onVibrar(); 
                }
            });
        }
        
        final Button btnDot = tecladoView.findViewById(R.id.btnDot); 
        if (btnDot != null) {
            btnDot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclas);
                    MotorDigitacao.inserirTexto(listener.getConexao(), ".", null); 
                    listener.onFalar(context.getString(R.string.desc_ponto)); 
                    listener.onVibrar(); 
                    // The host is asked to refresh the keyboard once the period is in the text.
                    listener.onAtualizarUI();
                }
            });
        }
        
        final Button btnSpace = tecladoView.findViewById(R.id.btnSpace); 
        if (btnSpace != null) {
            btnSpace.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    // Order matters here. The last word is spoken, and then learned from the text
                    // before the cursor, while it is still the final token. Only after that is the
                    // space inserted. In the reverse order, obterTextoAntesCursor would end in the
                    // space. The MotorCallback forwards speech only, and its other hooks are
                    // empty.
                    MotorDigitacao.falarUltimaPalavraEEspaco(listener.getConexao(), context, new MotorDigitacao.MotorCallback() { 
                        public void onFalar(String t){ listener.onFalar(t); }
                        public void onAtualizarTextosTeclado(){}
                        public void onAtualizarSugestoes(){}
                        public void onVibrar(){}
                    });
                    // Learning uses the current language with false as the last flag.
                    // aprenderPalavra receives all the text before the cursor, not only the last
                    // word.
                    ConfiguracoesTeclado.aprenderPalavra(context, ConfiguracoesTeclado.configIdioma, MotorDigitacao.obterTextoAntesCursor(listener.getConexao()), false);
                    MotorDigitacao.inserirTexto(listener.getConexao(), " ", null); 
                    listener.onVibrar(); 
                    listener.onAtualizarUI();
                }
            });
        }
        
        final Button btnEnt = tecladoView.findViewById(R.id.btnEnt); 
        if (btnEnt != null) {
            btnEnt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // As with space, the word is learned before Enter changes the text.
                    // enviarEnter gets the button's own label, the editor info and the
                    // auto-capitalisation setting. Its callback forwards speech and maps text
                    // refreshes to onAtualizarUI.
                    ConfiguracoesTeclado.aprenderPalavra(context, ConfiguracoesTeclado.configIdioma, MotorDigitacao.obterTextoAntesCursor(listener.getConexao()), false);
                    MotorDigitacao.enviarEnter(listener.getConexao(), listener.getEditorInfo(), context, btnEnt.getText().toString(), ConfiguracoesTeclado.configAutoCap, new MotorDigitacao.MotorCallback() { 
                        public void onFalar(String t){ listener.onFalar(t); }
                        public void onAtualizarTextosTeclado(){ listener.onAtualizarUI(); }
                        public void onAtualizarSugestoes(){}
                        public void onVibrar(){}
                    });
                    listener.onVibrar();
                }
            });
        }
        
        final Button btnVoz = tecladoView.findViewById(R.id.btnVoz); 
        if (btnVoz != null) {
            btnVoz.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar();
                    // Passes null as the voice target, whereas the substitution and key-name voice
                    // buttons pass their EditText. The host decides where recognised text goes for
                    // null.
                    listener.onDefinirCampoVoz(null);
                    if (gerenciadorVoz != null) {
                        // alternarEscuta receives the pressed button plus one line for stopping
                        // and one for starting, so the same tap starts or stops listening.
                        gerenciadorVoz.alternarEscuta(btnVoz, context.getString(R.string.fala_voz_parada), context.getString(R.string.fala_fale_agora));
                    }
                }
            });
        }

        // --- GERENCIAMENTO DE SUBSTITUIÇÕES ---
        final EditText edPalavraAntiga = tecladoView.findViewById(R.id.edPalavraAntiga); 
        final Button btnVozAntiga = tecladoView.findViewById(R.id.btnVozAntiga); 
        if (btnVozAntiga != null) {
            btnVozAntiga.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // The target field is set before listening starts, so the host knows the
                    // recognised words belong to the old-word field. The save handler later reads
                    // this same EditText.
                    listener.onDefinirCampoVoz(edPalavraAntiga);
                    if (gerenciadorVoz != null) {
                        gerenciadorVoz.alternarEscuta(btnVozAntiga, context.getString(R.string.fala_voz_parada), context.getString(R.string.fala_fale_agora));
                    }
                }
            });
        }

        final EditText edPalavraNova = tecladoView.findViewById(R.id.edPalavraNova); 
        final Button btnVozNova = tecladoView.findViewById(R.id.btnVozNova); 
        if (btnVozNova != null) {
            btnVozNova.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // Same as the old-word voice key, but it targets the new-word field and
                    // toggles listening on its own button.
                    listener.onDefinirCampoVoz(edPalavraNova);
                    if (gerenciadorVoz != null) {
                        gerenciadorVoz.alternarEscuta(btnVozNova, context.getString(R.string.fala_voz_parada), context.getString(R.string.fala_fale_agora));
                    }
                }
            });
        }

        // --- MENUS LATERAIS DE CONFIGURAÇÃO ---
        final Button btnConfigTextoInt = tecladoView.findViewById(R.id.btnConfigTextoInt); 
        if (btnConfigTextoInt != null) {
            btnConfigTextoInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onFalar(context.getString(R.string.btn_config_texto)); 
                    // Mode 11 is the text settings page. The substitution cancel and save handlers
                    // also return here.
                    listener.onMudarModoEPagina(11, 1); 
                }
            });
        }

        final Button btnAbreSubstInt = tecladoView.findViewById(R.id.btnAbreSubstInt); 
        if (btnAbreSubstInt != null) {
            btnAbreSubstInt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    String st = listener.getStatusUsuario();
                    // Inline access test on the status string. A null status is refused. Any
                    // status containing "vip" or "premium" passes, for example "vip" or "premium"
                    // itself.
                    if(st != null && (st.contains("vip") || st.contains("premium"))) { 
                        listener.onFalar(context.getString(R.string.btn_palavras_subst)); 
                        // Mode 9 is the form for a new substitution. Mode 10, opened by
                        // btnGerenciarSubst, lists the saved ones, and its back button returns
                        // here.
                        listener.onMudarModoEPagina(9, 1); 
                    } else { 
                        GerenciadorMenusTeclado.mostrarDialogoRestrito(context, tecladoView, context.getString(R.string.txt_msg_premium), menuCallback);
                        listener.onFalar(context.getString(R.string.fala_modalidade_restrita)); 
                    }
                }
            });
        }

        final Button btnConfigApiInt = tecladoView.findViewById(R.id.btnConfigApiInt); 
        if (btnConfigApiInt != null) {
            btnConfigApiInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar();
                    String st = listener.getStatusUsuario();
                    if(st != null && (st.contains("vip") || st.contains("premium"))) { 
                        listener.onFalar(context.getString(R.string.btn_config_api)); 
                        // Mode 5 is the API key menu. The key save, cancel and back handlers all
                        // return to it. A UI refresh is requested right after entering.
                        listener.onMudarModoEPagina(5, 1); 
                        listener.onAtualizarUI(); 
                    } else { 
                        GerenciadorMenusTeclado.mostrarDialogoRestrito(context, tecladoView, context.getString(R.string.txt_msg_premium), menuCallback);
                        listener.onFalar(context.getString(R.string.fala_modalidade_restrita)); 
                    }
                }
            });
        }

        final Button btnVoltarMenuTexto = tecladoView.findViewById(R.id.btnVoltarMenuTexto); 
        if (btnVoltarMenuTexto != null) {
            btnVoltarMenuTexto.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onFalar(context.getString(R.string.btn_voltar)); 
                    listener.onMudarModoEPagina(4, 1); 
                }
            });
        }

        // --- SALVAR E CANCELAR SUBST ---
        final Button btnCancelarSubst = tecladoView.findViewById(R.id.btnCancelarSubst); 
        if (btnCancelarSubst != null) {
            btnCancelarSubst.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onVibrar(); 
                    // Cancelling does not clear the two word fields, and opening mode 9 again does
                    // not clear them either, so the previous text is still there.
                    listener.onMudarModoEPagina(11, 1); 
                }
            });
        }

        final Button btnVoltarGerenciarSubst = tecladoView.findViewById(R.id.btnVoltarGerenciarSubst); 
        if (btnVoltarGerenciarSubst != null) {
            btnVoltarGerenciarSubst.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onVibrar(); 
                    listener.onMudarModoEPagina(9, 1); 
                }
            });
        }

        final Button btnSalvarSubst = tecladoView.findViewById(R.id.btnSalvarSubst); 
        if (btnSalvarSubst != null) {
            btnSalvarSubst.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // Both words are trimmed, and a missing field counts as empty. Blank or
                    // whitespace-only input therefore reaches the "fill everything" message and
                    // nothing is stored.
                    String ant = edPalavraAntiga != null ? edPalavraAntiga.getText().toString().trim() : ""; 
                    String nova = edPalavraNova != null ? edPalavraNova.getText().toString().trim() : "";
                    if (!ant.isEmpty() && !nova.isEmpty()) {
                        try { 
                            // Substitutions are kept as one JSON object per language, under
                            // "substituicoes_dict_" plus the current language value, starting from
                            // "{}" when none is saved. Example: with {"vc":"você"} stored, saving
                            // vc → voce replaces the entry, because JSONObject.put overwrites an
                            // existing key. A new old word adds an entry instead.
                            org.json.JSONObject j = new org.json.JSONObject(prefs.getString("substituicoes_dict_" + ConfiguracoesTeclado.configIdioma, "{}")); 
                            j.put(ant, nova); 
                            // The whole object is written back as a string. The toast, the speech
                            // and the return to mode 11 run only if parsing, put and writing
                            // finish without an exception.
                            prefs.edit().putString("substituicoes_dict_" + ConfiguracoesTeclado.configIdioma, j.toString()).apply(); 
                            Toast.makeText(context, context.getString(R.string.salvo_sucesso), Toast.LENGTH_SHORT).show(); 
                            listener.onFalar(context.getString(R.string.salvo_sucesso)); 
                            listener.onMudarModoEPagina(11, 1); 
                        } catch (Exception e){}
                    } else { 
                        listener.onFalar(context.getString(R.string.fala_preencha_tudo)); 
                    }
                }
            });
        }

        final Button btnGerenciarSubst = tecladoView.findViewById(R.id.btnGerenciarSubst); 
        if (btnGerenciarSubst != null) {
            btnGerenciarSubst.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    listener.onFalar(context.getString(R.string.btn_gerenciar_palavras)); 
                    // The list container is looked up at tap time, not when the buttons are wired.
                    final LinearLayout layoutContainer = tecladoView.findViewById(R.id.containerListaSubst); 
                    // The reload Runnable passes itself as the callback. Whenever
                    // carregarListaSubst runs it, the list is rebuilt with the same Runnable
                    // attached for the next change.
                    ConfiguracoesTeclado.carregarListaSubst(context, layoutContainer, new Runnable() { public void run() { ConfiguracoesTeclado.carregarListaSubst(context, layoutContainer, this); } }); 
                    listener.onMudarModoEPagina(10, 1); 
                }
            });
        }

        final Button btnColarAntiga = tecladoView.findViewById(R.id.btnColarAntiga); 
        if (btnColarAntiga != null) {
            btnColarAntiga.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    // Pastes into the keyboard's own EditText rather than the app's field. The two
                    // spoken lines are handed to colarEmCampoInterno, which picks one.
                    OrquestradorAcoes.colarEmCampoInterno(context, edPalavraAntiga, acoesCallback, context.getString(R.string.fala_texto_colado), context.getString(R.string.fala_nada_copiado)); 
                }
            });
        }

        final Button btnColarNova = tecladoView.findViewById(R.id.btnColarNova); 
        if (btnColarNova != null) {
            btnColarNova.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.colarEmCampoInterno(context, edPalavraNova, acoesCallback, context.getString(R.string.fala_texto_colado), context.getString(R.string.fala_nada_copiado)); 
                }
            });
        }

        final Button btnLimparAntiga = tecladoView.findViewById(R.id.btnLimparAntiga); 
        if (btnLimparAntiga != null) {
            btnLimparAntiga.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // The field is emptied if present, and the "deleted" line is spoken either
                    // way.
                    if(edPalavraAntiga != null) edPalavraAntiga.setText(""); 
                    listener.onFalar(context.getString(R.string.apagado)); 
                }
            });
        }

        final Button btnLimparNova = tecladoView.findViewById(R.id.btnLimparNova); 
        if (btnLimparNova != null) {
            btnLimparNova.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    if(edPalavraNova != null) edPalavraNova.setText(""); 
                    listener.onFalar(context.getString(R.string.apagado)); 
                }
            });
        }

        // --- CONFIGURAÇÕES DE CHAVE API ---
        final Button btnVoltarMenuApi = tecladoView.findViewById(R.id.btnVoltarMenuApi); 
        if (btnVoltarMenuApi != null) {
            btnVoltarMenuApi.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onVibrar(); 
                    // Returns from the API key menu to the settings menu, mode 4.
                    listener.onMudarModoEPagina(4, 1); 
                    listener.onFalar(context.getString(R.string.btn_voltar)); 
                }
            });
        }

        final Button btnObterChave = tecladoView.findViewById(R.id.btnObterChave); 
        if (btnObterChave != null) {
            btnObterChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // The provider defaults to the first choice when unset. One provider value is
                    // refused with the VIP toast instead of opening a page. Otherwise the default
                    // provider opens its key page, and every other value opens the second
                    // provider's page.
                    String provedor = prefs.getString("provedor_api", "Gemini"); 
                    if("PT-BR Diferente dos Iguais".equals(provedor)) { 
                        Toast.makeText(context, context.getString(R.string.txt_msg_vip), Toast.LENGTH_SHORT).show(); 
                    } else { 
                        String url = "Gemini".equals(provedor) ? "https://aistudio.google.com/app/apikey" : "https://console.groq.com/keys"; 
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
                        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from
                        // a context that is not an Activity. The keyboard is closed afterwards so
                        // the opened page is in view.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                        context.startActivity(i); 
                        listener.onFecharTeclado(); 
                    }
                }
            });
        }

        final Button btnNovaChave = tecladoView.findViewById(R.id.btnNovaChave); 
        final TextView txtAddChaveTit = tecladoView.findViewById(R.id.txtAddChaveTit); 
        final EditText edNomeChave = tecladoView.findViewById(R.id.edNomeChave); 
        final EditText edHashChave = tecladoView.findViewById(R.id.edHashChave); 
        if (btnNovaChave != null) {
            btnNovaChave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // Mode 6 is the add-key form. Its title is suffixed with the provider read
                    // now, and both fields are cleared so a previous entry does not carry over.
                    listener.onMudarModoEPagina(6, 1); 
                    String provedor = prefs.getString("provedor_api", "Gemini");
                    if (txtAddChaveTit != null) txtAddChaveTit.setText(context.getString(R.string.txt_add_chave) + " - " + provedor);
                    if (edNomeChave != null) edNomeChave.setText("");
                    if (edHashChave != null) edHashChave.setText("");
                    listener.onFalar(context.getString(R.string.btn_nova_chave));
                }
            });
        }

        final Button btnGerenciarChaves = tecladoView.findViewById(R.id.btnGerenciarChaves); 
        final TextView txtGerenciarTit = tecladoView.findViewById(R.id.txtGerenciarTit); 
        if (btnGerenciarChaves != null) {
            btnGerenciarChaves.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    listener.onMudarModoEPagina(7, 1); 
                    String provedor = prefs.getString("provedor_api", "Gemini");
                    if (txtGerenciarTit != null) txtGerenciarTit.setText(context.getString(R.string.txt_chaves_salvas) + " - " + provedor);
                    final LinearLayout layoutContainer = tecladoView.findViewById(R.id.containerListaChaves); 
                    // Same self-passing Runnable as the substitution list: each reload hands
                    // carregarListaGerenciamento the same Runnable for the next refresh.
                    GerenciadorIA.carregarListaGerenciamento(context, layoutContainer, new Runnable() {
                        public void run() { GerenciadorIA.carregarListaGerenciamento(context, layoutContainer, this); }
                    });
                    listener.onFalar(context.getString(R.string.btn_gerenciar_chaves));
                }
            });
        }

        final Button btnSalvarChave = tecladoView.findViewById(R.id.btnSalvarChave); 
        if (btnSalvarChave != null) {
            btnSalvarChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    String nome = edNomeChave != null ? edNomeChave.getText().toString().trim() : "";
                    String hash = edHashChave != null ? edHashChave.getText().toString().trim() : ""; 
                    // The provider is read at save time, so the key is stored under whichever
                    // provider is selected at that moment. Name and key must both be non-empty
                    // after trimming.
                    String provedor = prefs.getString("provedor_api", "Gemini"); 
                    if(!nome.isEmpty() && !hash.isEmpty()) { 
                        GerenciadorIA.salvarNovaChave(context, provedor, nome, hash); 
                        Toast.makeText(context, context.getString(R.string.salvo_sucesso), Toast.LENGTH_SHORT).show(); 
                        listener.onFalar(context.getString(R.string.salvo_sucesso)); 
                        // After a successful save the form is left for the key menu, mode 5. The
                        // cancel and back buttons below also go there.
                        listener.onMudarModoEPagina(5, 1); 
                    } else { 
                        listener.onFalar(context.getString(R.string.fala_preencha_tudo)); 
                    }
                }
            });
        }

        final Button btnCancelarChave = tecladoView.findViewById(R.id.btnCancelarChave); 
        if (btnCancelarChave != null) {
            btnCancelarChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onVibrar(); 
                    listener.onMudarModoEPagina(5, 1); 
                    listener.onFalar(context.getString(R.string.btn_cancelar)); 
                }
            });
        }

        final Button btnVoltarGerenciar = tecladoView.findViewById(R.id.btnVoltarGerenciar); 
        if (btnVoltarGerenciar != null) {
            btnVoltarGerenciar.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onVibrar(); 
                    listener.onMudarModoEPagina(5, 1); 
                    listener.onFalar(context.getString(R.string.btn_voltar)); 
                }
            });
        }

        final Button btnColarNomeChave = tecladoView.findViewById(R.id.btnColarNomeChave); 
        if (btnColarNomeChave != null) {
            btnColarNomeChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.colarEmCampoInterno(context, edNomeChave, acoesCallback, context.getString(R.string.fala_texto_colado), context.getString(R.string.fala_nada_copiado)); 
                }
            });
        }

        final Button btnColarHashChave = tecladoView.findViewById(R.id.btnColarHashChave); 
        if (btnColarHashChave != null) {
            btnColarHashChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    OrquestradorAcoes.colarEmCampoInterno(context, edHashChave, acoesCallback, context.getString(R.string.fala_texto_colado), context.getString(R.string.fala_nada_copiado)); 
                }
            });
        }

        final Button btnVozNomeChave = tecladoView.findViewById(R.id.btnVozNomeChave); 
        if (btnVozNomeChave != null) {
            btnVozNomeChave.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    listener.onDefinirCampoVoz(edNomeChave);
                    // Voice input is offered for the key name only. The key field can be filled by
                    // pasting.
                    if (gerenciadorVoz != null) gerenciadorVoz.alternarEscuta(btnVozNomeChave, context.getString(R.string.fala_voz_parada), context.getString(R.string.fala_fale_agora)); 
                }
            });
        }

        // --- BOTÕES DO MENU PRINCIPAL ---
        final Button btnVoltarCfg = tecladoView.findViewById(R.id.btnVoltarCfg); 
        if (btnVoltarCfg != null) {
            btnVoltarCfg.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somTeclado);
                    listener.onFalar(context.getString(R.string.btn_voltar_teclado)); 
                    listener.onVibrar(); 
                    listener.onMudarModoEPagina(0, 1); 
                }
            });
        }
        final Button btnTemasInt = tecladoView.findViewById(R.id.btnTemasInt); 
        if (btnTemasInt != null) {
            btnTemasInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    // The theme dialog receives prefs and menuCallback and handles the choice
                    // itself. This handler only plays a sound and vibrates.
                    GerenciadorMenusTeclado.mostrarDialogoTemas(context, tecladoView, prefs, menuCallback); 
                }
            });
        }
        final Button btnMembroInt = tecladoView.findViewById(R.id.btnMembroInt); 
        if (btnMembroInt != null) {
            btnMembroInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    GerenciadorMenusTeclado.mostrarDialogoMembro(context, tecladoView, menuCallback); 
                }
            });
        }
        final Button btnSobreInt = tecladoView.findViewById(R.id.btnSobreInt); 
        if (btnSobreInt != null) {
            btnSobreInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    GerenciadorMenusTeclado.mostrarDialogoSobre(context, tecladoView, menuCallback); 
                }
            });
        }
        final Button btnFalarDevs = tecladoView.findViewById(R.id.btnFalarDevs); 
        if (btnFalarDevs != null) {
            btnFalarDevs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    listener.onFalar(context.getString(R.string.fala_direcionando_suporte)); 
                    // Opens the support page with the same new-task flag as the API key page, then
                    // closes the keyboard.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://suporte.example/grupo")); 
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    context.startActivity(i); 
                    listener.onFecharTeclado(); 
                }
            });
        }
        final Button btnFecharPremium = tecladoView.findViewById(R.id.btnFecharPremium); 
        if (btnFecharPremium != null) {
            btnFecharPremium.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    listener.onVibrar(); 
                    listener.onFalar(context.getString(R.string.btn_fechar)); 
                    listener.onMudarModoEPagina(0, 1); 
                }
            });
        }

        // --- CONFIGURAÇÕES: LISTENERS ---
        final Button btnTamanhoInt = tecladoView.findViewById(R.id.btnTamanhoInt); 
        if (btnTamanhoInt != null) {
            btnTamanhoInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    // Cycles the size through 0, 1 and 2.
                    ConfiguracoesTeclado.configTamanho = (ConfiguracoesTeclado.configTamanho + 1) % 3; 
                    prefs.edit().putInt("tamanho", ConfiguracoesTeclado.configTamanho).apply(); 
                    // Example: a stored 2 (large) becomes (2+1)%3 = 0, labelled small. The button
                    // shows the label in upper case, while speech uses it as written.
                    String textoTamanho = ConfiguracoesTeclado.configTamanho == 0 ? context.getString(R.string.tamanho_pequeno) : (ConfiguracoesTeclado.configTamanho == 1 ? context.getString(R.string.tamanho_padrao) : context.getString(R.string.tamanho_grande)); 
                    btnTamanhoInt.setText(textoTamanho.toUpperCase()); 
                    listener.onFalar(textoTamanho); 
                    listener.onVibrar(); 
                    listener.onAtualizarUI(); 
                }
            });
        }

        // Substitui o Spinner por um botão que abre o diálogo de finalização
        final Spinner spFinish = tecladoView.findViewById(R.id.spFinishInt); 
        if (spFinish != null) {
            // Swaps the layout's Spinner for a Button in place. The parent is looked up, and the
            // Spinner's index is kept before removal.
            ViewGroup parent = (ViewGroup) spFinish.getParent(); 
            int idx = parent.indexOfChild(spFinish); 
            parent.removeView(spFinish); 
            final Button btnFinishOpt = new Button(context); 
            // The button fills the width at a height of 45 dp.
            android.widget.LinearLayout.LayoutParams lpFin = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 45)); 
            btnFinishOpt.setLayoutParams(lpFin); 
            btnFinishOpt.setBackgroundColor(Color.parseColor("#333333")); 
            btnFinishOpt.setTextColor(Color.WHITE); 
            String[] opt = {context.getString(R.string.fin_nada), context.getString(R.string.fin_espaco), context.getString(R.string.fin_nova_linha)}; 
            // configFinish indexes the three labels: 0 for nothing, 1 for space, 2 for new line.
            btnFinishOpt.setText(opt[ConfiguracoesTeclado.configFinish]); 
            // Inserting at the saved index keeps the button in the Spinner's slot. Since the
            // Spinner is gone from the tree, a later call to this method finds no spFinishInt and
            // skips this whole block.
            parent.addView(btnFinishOpt, idx); 
            btnFinishOpt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    // The dialog receives the new button so it can change its label after a
                    // choice.
                    GerenciadorMenusTeclado.mostrarDialogoFinalizacao(context, tecladoView, prefs, btnFinishOpt, menuCallback); 
                }
            });
        }

        final Button btnIdiomaInt = tecladoView.findViewById(R.id.btnIdiomaInt); 
        if (btnIdiomaInt != null) {
            btnIdiomaInt.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    GerenciadorMenusTeclado.mostrarDialogoIdioma(context, tecladoView, prefs, menuCallback); 
                }
            });
        }

        final Switch swModoIaInt = tecladoView.findViewById(R.id.swModoIaInt); 
        if (swModoIaInt != null) {
            swModoIaInt.setText("Modo IA"); 
            // The listener is removed before the saved state is restored, so loading a stored true
            // does not run the access check and speech below.
            swModoIaInt.setOnCheckedChangeListener(null); 
            swModoIaInt.setChecked(prefs.getBoolean("modo_ia", false)); 
            swModoIaInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    if(c) { 
                        String status = listener.getStatusUsuario(); 
                        if(status != null && (status.contains("vip") || status.contains("premium"))) { 
                            ConfiguracoesTeclado.configModoIa = true; 
                            prefs.edit().putBoolean("modo_ia", true).apply(); 
                            listener.onFalar(context.getString(R.string.fala_ia_ativada)); 
                            listener.onVibrar(); 
                        } else { 
                            // On refusal the switch is turned off with its listener removed.
                            // Otherwise setChecked(false) would re-enter this method and take the
                            // "IA off" branch, speaking the deactivation line as well. Reattaching
                            // this listener afterwards keeps later taps handled.
                            b.setOnCheckedChangeListener(null); 
                            b.setChecked(false); 
                            ConfiguracoesTeclado.configModoIa = false; 
                            prefs.edit().putBoolean("modo_ia", false).apply(); 
                            GerenciadorMenusTeclado.mostrarDialogoRestrito(context, tecladoView, context.getString(R.string.txt_msg_premium), menuCallback); 
                            listener.onFalar(context.getString(R.string.fala_modalidade_restrita)); 
                            listener.onVibrar(); 
                            b.setOnCheckedChangeListener(this); 
                        }
                    } else { 
                        ConfiguracoesTeclado.configModoIa = false; 
                        prefs.edit().putBoolean("modo_ia", false).apply(); 
                        listener.onFalar(context.getString(R.string.fala_ia_desativada)); 
                        listener.onVibrar(); 
                    }
                }
            });
        }

        final Switch swEmojiInt = tecladoView.findViewById(R.id.swEmojiInt); 
        if (swEmojiInt != null) {
            // The saved value is applied before this listener is attached, so the new handler does
            // not play a sound or speak while the settings load. The switches below follow the
            // same order.
            swEmojiInt.setChecked(prefs.getBoolean("emoji_ia", false)); 
            swEmojiInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    // The static setting and the stored preference are updated together, and the
                    // chosen state is then announced.
                    ConfiguracoesTeclado.configEmoji = c; 
                    prefs.edit().putBoolean("emoji_ia", c).apply(); 
                    listener.onFalar(c ? context.getString(R.string.fala_emojis_ativados) : context.getString(R.string.fala_emojis_desativados)); 
                }
            });
        }

        // --- SWITCHES DE CONFIGURAÇÃO ---
        final Switch swAutoCapInt = tecladoView.findViewById(R.id.swAutoCapInt); 
        if (swAutoCapInt != null) {
            swAutoCapInt.setChecked(prefs.getBoolean("auto_cap", false)); 
            swAutoCapInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    ConfiguracoesTeclado.configAutoCap = c; 
                    prefs.edit().putBoolean("auto_cap", c).apply(); 
                    listener.onFalar(c ? context.getString(R.string.fala_cap_ativada) : context.getString(R.string.fala_cap_desativada)); 
                    listener.onAtualizarUI(); 
                }
            });
        }

        final Switch swNumRowInt = tecladoView.findViewById(R.id.swNumRowInt); 
        if (swNumRowInt != null) {
            swNumRowInt.setChecked(prefs.getBoolean("num_row", false)); 
            swNumRowInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    ConfiguracoesTeclado.configNumRow = c; 
                    prefs.edit().putBoolean("num_row", c).apply(); 
                    listener.onFalar(c ? context.getString(R.string.fala_num_ativada) : context.getString(R.string.fala_num_desativada)); 
                    listener.onAtualizarUI(); 
                }
            });
        }

        final Switch swFoneticaInt = tecladoView.findViewById(R.id.swFoneticaInt); 
        if (swFoneticaInt != null) {
            swFoneticaInt.setChecked(prefs.getBoolean("fonetica", false)); 
            swFoneticaInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    ConfiguracoesTeclado.configFonetica = c; 
                    prefs.edit().putBoolean("fonetica", c).apply(); 
                    // Phonetic mode changes only the setting and requests a UI refresh. It speaks
                    // nothing.
                    listener.onAtualizarUI(); 
                }
            });
        }

        // --- ÁUDIO, VIBRAÇÃO E VOZ TTS ---
        final LinearLayout layoutSonsInt = tecladoView.findViewById(R.id.layoutSonsInt); 
        final Switch swSonsInt = tecladoView.findViewById(R.id.swSonsInt); 
        if (swSonsInt != null) {
            boolean sonsOn = prefs.getBoolean("sons_tecla", false); 
            swSonsInt.setChecked(sonsOn); 
            // The layoutSonsInt panel follows the switch, shown when on and hidden when off, both
            // here at load and on each change.
            if (layoutSonsInt != null) layoutSonsInt.setVisibility(sonsOn ? View.VISIBLE : View.GONE);
            swSonsInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    prefs.edit().putBoolean("sons_tecla", c).apply(); 
                    if (layoutSonsInt != null) layoutSonsInt.setVisibility(c ? View.VISIBLE : View.GONE); 
                    listener.onFalar(c ? context.getString(R.string.fala_sons_ativados) : context.getString(R.string.fala_sons_desativados)); 
                    listener.onVibrar(); 
                }
            });
        }

        final SeekBar seekSonsInt = tecladoView.findViewById(R.id.seekSonsInt); 
        final TextView lblSonsInt = tecladoView.findViewById(R.id.lblSonsInt); 
        if (seekSonsInt != null) {
            // setProgress runs before the listener is attached, so the label is filled here by
            // hand from the same stored value, with a default of 100%.
            seekSonsInt.setProgress(prefs.getInt("vol_sons", 100)); 
            if (lblSonsInt != null) lblSonsInt.setText(context.getString(R.string.lbl_volume) + " " + prefs.getInt("vol_sons", 100) + "%");
            seekSonsInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                public void onProgressChanged(SeekBar s, int p, boolean u) { 
                    if(lblSonsInt != null) lblSonsInt.setText(context.getString(R.string.lbl_volume) + " " + p + "%"); 
                    // The fromUser flag separates the cases: programmatic changes update only the
                    // label, while drags also store the volume. No static field is set for volume
                    // here.
                    if(u) { 
                        prefs.edit().putInt("vol_sons", p).apply(); 
                    } 
                }
                public void onStartTrackingTouch(SeekBar s){} 
                public void onStopTrackingTouch(SeekBar s){}
            });
        }

        final LinearLayout layoutVibrarInt = tecladoView.findViewById(R.id.layoutVibrarInt); 
        final Switch swVibrarInt = tecladoView.findViewById(R.id.swVibrarInt); 
        if (swVibrarInt != null) {
            swVibrarInt.setChecked(prefs.getBoolean("vibrar", false)); 
            // The panel's starting visibility follows the static
            // ConfiguracoesTeclado.configVibrar, while the switch shows the stored "vibrar"
            // preference. On change, both follow the new state.
            if (layoutVibrarInt != null) layoutVibrarInt.setVisibility(ConfiguracoesTeclado.configVibrar ? View.VISIBLE : View.GONE);
            swVibrarInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    ConfiguracoesTeclado.configVibrar = c; 
                    prefs.edit().putBoolean("vibrar", c).apply(); 
                    if (layoutVibrarInt != null) layoutVibrarInt.setVisibility(c ? View.VISIBLE : View.GONE); 
                }
            });
        }

        final LinearLayout layoutVozInt = tecladoView.findViewById(R.id.layoutVozInt); 
        final Switch swVozInt = tecladoView.findViewById(R.id.swVozInt); 
        if (swVozInt != null) {
            swVozInt.setChecked(prefs.getBoolean("falar", false)); 
            if (layoutVozInt != null) layoutVozInt.setVisibility(ConfiguracoesTeclado.configVoz ? View.VISIBLE : View.GONE);
            swVozInt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton b, boolean c) { 
                    TecladoPrincipal.tocarSomCustomizado(context, TecladoPrincipal.somBotoes);
                    ConfiguracoesTeclado.configVoz = c; 
                    prefs.edit().putBoolean("falar", c).apply(); 
                    if (layoutVozInt != null) layoutVozInt.setVisibility(c ? View.VISIBLE : View.GONE); 
                }
            });
        }

        // O progresso da barra de vibração vai em passos de 5%
        final SeekBar seekVibrarInt = tecladoView.findViewById(R.id.seekVibrarInt); 
        final TextView lblVibrarInt = tecladoView.findViewById(R.id.lblVibrarInt); 
        if (seekVibrarInt != null) {
            // The stored percent is divided by 5 to get the bar position, so 50% becomes progress
            // 10. Integer division drops the remainder: a stored 52 also gives 10, while the label
            // still reads 52% until the bar moves.
            seekVibrarInt.setProgress(prefs.getInt("vib_percent", 50) / 5); 
            if (lblVibrarInt != null) lblVibrarInt.setText(context.getString(R.string.lbl_intensidade) + " " + prefs.getInt("vib_percent", 50) + "%");
            seekVibrarInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                public void onProgressChanged(SeekBar s, int p, boolean u) { 
                    // Converted back on change: progress 7 gives 35%. A drag sets the static value
                    // and the preference before calling onVibrar.
                    int percentual = p * 5; 
                    if(lblVibrarInt != null) lblVibrarInt.setText(context.getString(R.string.lbl_intensidade) + " " + percentual + "%"); 
                    if (u) { 
                        ConfiguracoesTeclado.configVibPercent = percentual; 
                        prefs.edit().putInt("vib_percent", percentual).apply(); 
                        listener.onVibrar(); 
                    }
                }
                public void onStartTrackingTouch(SeekBar s){} 
                public void onStopTrackingTouch(SeekBar s){}
            });
        }

        final SeekBar seekVozInt = tecladoView.findViewById(R.id.seekVozInt); 
        final TextView lblVozInt = tecladoView.findViewById(R.id.lblVozInt); 
        if (seekVozInt != null) {
            // TTS speed is kept as the raw progress value, default 50, with no scaling. Labels,
            // prefs and the static setting all use that number.
            seekVozInt.setProgress(prefs.getInt("tts_speed", 50)); 
            if (lblVozInt != null) lblVozInt.setText(context.getString(R.string.lbl_velocidade) + " " + prefs.getInt("tts_speed", 50) + "%");
            seekVozInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                public void onProgressChanged(SeekBar s, int p, boolean u) { 
                    if(lblVozInt != null) lblVozInt.setText(context.getString(R.string.lbl_velocidade) + " " + p + "%"); 
                    if (u) { 
                        ConfiguracoesTeclado.configTtsSpeed = p; 
                        prefs.edit().putInt("tts_speed", p).apply(); 
                        if(gerenciadorVoz != null) {
                            // On a drag the same percentage is also passed to the voice manager,
                            // when one was given, so speech speed changes without reopening
                            // anything.
                            gerenciadorVoz.setSpeechRate(p);
                        } 
                    }
                }
                public void onStartTrackingTouch(SeekBar s){} 
                public void onStopTrackingTouch(SeekBar s){}
            });
        }
    }

    // --- INTERFACE DE COMUNICAÇÃO COM A CLASSE PRINCIPAL ---
    public interface UIInteracaoListener {
        /**
         * Receives text to be spoken, taken from string resources or from fixed literals such as
         * the IA assistant line.
         */
        void onFalar(String texto);
        void onVibrar();
        /**
         * mode selects the keyboard page. Every call in this file passes 1 as page.
         */
        void onMudarModoEPagina(int mode, int page);
        void onFecharTeclado();
        void onAtualizarUI();
        void onAlternarSimbolos();
        /**
         * Called inside each handler rather than once at setup, so every tap works on the
         * connection the host holds at that moment.
         */
        InputConnection getConexao();
        EditorInfo getEditorInfo();
        /**
         * May return null. The inline checks here treat null as no access and look for "vip" or
         * "premium" substrings.
         */
        String getStatusUsuario();
        /**
         * Receives the EditText that voice input should fill, or null from the main voice key.
         */
        void onDefinirCampoVoz(EditText campo);
    }
}
