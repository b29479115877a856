/*
 * Runs an Android input method that draws its own keyboard, types keys, gives spoken, sound and
 * vibration feedback, and sends stickers, GIFs and audio files into the focused app. onCreate
 * loads settings, the speech helper and a shared SoundPool. onCreateInputView inflates the layout
 * and lets ControladorEventosUI wire the buttons. onStartInputView re-reads settings for each
 * field, detects password and numeric fields, and checks the user status, hiding itself for
 * logged-out or blocked states. Callbacks from the layout builder, typing engine, voice helper and
 * menus all return through falar, vibrar and aplicarIdiomaEVisuais. statusUsuarioFirebase gates
 * spelling correction, media and AI features everywhere.
 */
package com.valratec.tecladoptbr;

import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implements the callback interfaces of its helpers, so helpers can call back into this service
 * for speech, vibration, mode changes and the current input connection.
 */
public class TecladoPrincipal extends InputMethodService implements AcessibilidadeHelper.AcoesTecladoCallback, GerenciadorVozTTS.VozCallback, MontadorLayout.EmojiCallback, ControladorEventosUI.UIInteracaoListener {

    private View tecladoView; private ViewFlipper flipper; private Handler mainHandler;
    /**
     * The pool and sound ids are public static so tocarSomCustomizado can be called with any
     * Context. A sound id of 0 makes tocarSomCustomizado return without playing. acaoBotaoEnter
     * keeps the editor's IME action bits for the current field.
     */
    public static SoundPool piscinaSons; public static int somTeclas=0, somApagar=0, somEnter=0, somEspaco=0, somBotoes=0, somTeclado=0, acaoBotaoEnter=0;
    private Vibrator vibrator; private SharedPreferences prefs; private GerenciadorVozTTS gerenciadorVoz;
    /**
     * isUpper is the shift state, reset for each new field. isPasswordField stops dictionary
     * loading and is passed to the suggestion builder.
     */
    private boolean isUpper = false, isPasswordField = false;
    /**
     * modoAtual is the index of the ViewFlipper child on screen. paginaSimbolos is 1 or 2 and
     * picks which symbols page the layout builder draws.
     */
    private int modoAtual = 0, paginaSimbolos = 1;
    /**
     * When set, recognized speech is written into this EditText instead of the target app, and the
     * field is then cleared to null.
     */
    private GridView gridEmojis; private EditText activeSubstEditText;
    
    /**
     * Starts as "free" until the status callback replaces it with a lower-cased value. Every
     * access check in this class reads it.
     */
    public String statusUsuarioFirebase = "free";
    private String deviceId = "";

    @Override
    public void onCreate() {
        super.onCreate(); 
        // "ConfigTeclado" is the same preferences file that tocarSomCustomizado and
        // onStartInputView read.
        mainHandler = new Handler(Looper.getMainLooper()); vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); prefs = getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings must be loaded before the voice manager is built, because its speech rate comes
        // from configTtsSpeed.
        ConfiguracoesTeclado.carregar(this);
        gerenciadorVoz = new GerenciadorVozTTS(this, ConfiguracoesTeclado.configTtsSpeed, this);
        
        // The Builder API with sonification attributes is used from Lollipop on. Older devices use
        // the legacy constructor on the system stream. Both branches allow up to 5 sounds at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            piscinaSons = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attrs).build();
        } else {
            piscinaSons = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
        }
        
        // Each load returns an id that is stored in the static fields above, and
        // tocarSomCustomizado passes that id to play.
        somTeclas = piscinaSons.load(this, R.raw.teclas, 1); 
        somApagar = piscinaSons.load(this, R.raw.apagar, 1); 
        somEnter = piscinaSons.load(this, R.raw.enter, 1); 
        somEspaco = piscinaSons.load(this, R.raw.espaco, 1); 
        somBotoes = piscinaSons.load(this, R.raw.botoes, 1); 
        somTeclado = piscinaSons.load(this, R.raw.teclado, 1);
    }

    @Override public View onCreateInputView() {
        // The layout is inflated with no parent, and the service attaches the returned view as the
        // input view.
        tecladoView = getLayoutInflater().inflate(R.layout.teclado_view, null);
        flipper = tecladoView.findViewById(R.id.tecladoFlipper);
        gridEmojis = tecladoView.findViewById(R.id.gridEmojis);
        // The permanent number row and the emoji tabs are built only when the layout contains
        // their containers.
        LinearLayout layoutNumRow = tecladoView.findViewById(R.id.numRow); if (layoutNumRow != null) MontadorLayout.montarBarraNumericaPermanente(this, layoutNumRow, ConfiguracoesTeclado.configTema, this);
        LinearLayout emojiCategoryBar = tecladoView.findViewById(R.id.emojiCategoryBar); if (emojiCategoryBar != null) MontadorLayout.montarAbasDeEmojis(this, emojiCategoryBar, gridEmojis, ConfiguracoesTeclado.configTamanho, this);
        
        // Hands all button wiring to ControladorEventosUI. The two callback fields are initialized
        // when the object is constructed, so they are non-null by now.
        ControladorEventosUI.mapearBotoes(this, tecladoView, flipper, prefs, gerenciadorVoz, acoesCallback, menuCallback, mainHandler, this);
        
        return tecladoView;
    }
    
    /**
     * Always returns true, so the keyboard view is shown whatever the superclass decides.
     */
    @Override public boolean onEvaluateInputViewShown() { super.onEvaluateInputViewShown(); return true; }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        
        // This gate uses the status left by the previous check, or "free" on the first start, so a
        // blocked user is hidden before any settings work. Only "deslogado" shows a toast.
        // Exceptions from the toast are swallowed so the hide still happens.
        if (statusUsuarioFirebase != null && (statusUsuarioFirebase.equals("deslogado") || statusUsuarioFirebase.contains("bloqueado") || statusUsuarioFirebase.equals("banned"))) {
            if (statusUsuarioFirebase.equals("deslogado")) {
                try { 
                    Toast.makeText(this, "Faça o cadastro no aplicativo para usar o teclado", Toast.LENGTH_LONG).show(); 
                } catch(Exception e){}
            }
            requestHideSelf(0);
            return;
        }

        // Settings are reloaded for each field so changes made elsewhere apply here, and the voice
        // manager is updated to the new rate and language.
        ConfiguracoesTeclado.carregar(this);
        if (gerenciadorVoz != null) { gerenciadorVoz.setSpeechRate(ConfiguracoesTeclado.configTtsSpeed); gerenciadorVoz.aplicarIdioma(ConfiguracoesTeclado.configIdioma); }
        
        isPasswordField = false;
        acaoBotaoEnter = 0;
        boolean isNumeric = false;
        
        if (info != null) {
            // IME_MASK_ACTION keeps only the action bits, for example 6 for IME_ACTION_DONE. The
            // value stays 0 when info is null.
            acaoBotaoEnter = info.imeOptions & EditorInfo.IME_MASK_ACTION; 
            // Example: inputType 0x81 is text class 0x1 with variation 0x80, which equals
            // TYPE_TEXT_VARIATION_PASSWORD, so the field is treated as a password.
            int variation = info.inputType & InputType.TYPE_MASK_VARIATION; 
            int classType = info.inputType & InputType.TYPE_MASK_CLASS; 
            // Phone fields count as numeric too, so they also open on the symbols/numbers page
            // below.
            isNumeric = (classType == InputType.TYPE_CLASS_NUMBER || classType == InputType.TYPE_CLASS_PHONE); 
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) { 
                isPasswordField = true; 
            }
        }
        
        // The dictionary loads on a new thread so the UI thread is not blocked. The status
        // callback further down may start another load after it refreshes the status.
        if (!isPasswordField && ConfiguracoesTeclado.configCorrecao && ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUsuarioFirebase)) { 
            new Thread(new Runnable() {
                public void run() { LeitorTrieTeclado.carregarDicionario(TecladoPrincipal.this, ConfiguracoesTeclado.configIdioma); }
            }).start(); 
        }
        
        isUpper = false;
        // Numeric fields open directly on the symbols/numbers page
        if (!restarting) { modoAtual = isNumeric ? 1 : 0; if (flipper != null) flipper.setDisplayedChild(modoAtual); }
        
        if (tecladoView != null) {
            prefs = getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE);
            // The switches in the keyboard's own settings panel are synced to stored values.
            // "modo_ia" and "sons_tecla" come straight from prefs with default false, and the rest
            // come from ConfiguracoesTeclado.
            Switch swModoIa = tecladoView.findViewById(R.id.swModoIaInt); if (swModoIa != null) swModoIa.setChecked(prefs.getBoolean("modo_ia", false));
            Switch swNumRow = tecladoView.findViewById(R.id.swNumRowInt); if (swNumRow != null) swNumRow.setChecked(ConfiguracoesTeclado.configNumRow);
            Switch swSons = tecladoView.findViewById(R.id.swSonsInt); if (swSons != null) swSons.setChecked(prefs.getBoolean("sons_tecla", false));
            Switch swVibrar = tecladoView.findViewById(R.id.swVibrarInt); if (swVibrar != null) swVibrar.setChecked(ConfiguracoesTeclado.configVibrar);
            Switch swVoz = tecladoView.findViewById(R.id.swVozInt); if (swVoz != null) swVoz.setChecked(ConfiguracoesTeclado.configVoz);
            Switch swFonetica = tecladoView.findViewById(R.id.swFoneticaInt); if (swFonetica != null) swFonetica.setChecked(ConfiguracoesTeclado.configFonetica);
            Switch swAutoCap = tecladoView.findViewById(R.id.swAutoCapInt); if (swAutoCap != null) swAutoCap.setChecked(ConfiguracoesTeclado.configAutoCap);
            Switch swEmoji = tecladoView.findViewById(R.id.swEmojiInt); if (swEmoji != null) swEmoji.setChecked(ConfiguracoesTeclado.configEmoji);
            
            Switch swCorrecao = tecladoView.findViewById(R.id.swCorrecaoOrtograficaInt);
            if (swCorrecao != null) {
                // The listener is removed before setChecked so this programmatic change does not
                // write prefs or open the restricted dialog.
                swCorrecao.setOnCheckedChangeListener(null);
                boolean temAcessoMidia = ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUsuarioFirebase);
                boolean estadoCorrecao = prefs.getBoolean("correcao_ortografica", true);
                
                // Without access, the stored preference is forced to false, so correction stays
                // off until access is granted.
                if (!temAcessoMidia) {
                    estadoCorrecao = false;
                    prefs.edit().putBoolean("correcao_ortografica", false).apply();
                }
                
                swCorrecao.setChecked(estadoCorrecao);
                
                swCorrecao.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Access is checked again at toggle time against the current status,
                            // which the async check may have changed since the field opened.
                            if (ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUsuarioFirebase)) {
                                prefs.edit().putBoolean("correcao_ortografica", true).apply();
                                ConfiguracoesTeclado.configCorrecao = true;
                                if (!isPasswordField) {
                                    new Thread(new Runnable() {
                                        public void run() { LeitorTrieTeclado.carregarDicionario(TecladoPrincipal.this, ConfiguracoesTeclado.configIdioma); }
                                    }).start();
                                }
                            } else {
                                // setChecked(false) re-enters this listener with isChecked false,
                                // so the off branch below runs as well and writes the same false
                                // values.
                                buttonView.setChecked(false);
                                prefs.edit().putBoolean("correcao_ortografica", false).apply();
                                ConfiguracoesTeclado.configCorrecao = false;
                                GerenciadorMenusTeclado.mostrarDialogoRestrito(TecladoPrincipal.this, tecladoView, getString(R.string.txt_msg_membro), menuCallback);
                                falar(getString(R.string.fala_restrita_membro));
                            }
                        } else {
                            prefs.edit().putBoolean("correcao_ortografica", false).apply();
                            ConfiguracoesTeclado.configCorrecao = false;
                        }
                    }
                });
            }
        }
        
        // Redraws keys and visibility with the freshly loaded settings and the reset shift state.
        aplicarIdiomaEVisuais();
        
        // Status is checked on every field start. UI work in the callback is posted to mainHandler
        // so it runs on the main looper, whichever thread delivers the status.
        GerenciadorFirebase.inicializarEVerificar(deviceId, this, new GerenciadorFirebase.FirebaseStatusCallback() { 
            public void onStatusChanged(String s, boolean bannedVip) {
                // A null status becomes "free". Lower-casing lets "BANNED" match "banned" and any
                // status containing "bloqueado" match in any case.
                statusUsuarioFirebase = (s != null) ? s.toLowerCase() : "free";
                if (statusUsuarioFirebase.equals("deslogado")) {
                    mainHandler.post(new Runnable() {
                        public void run() { 
                            try { 
                                Toast.makeText(TecladoPrincipal.this, "Faça o cadastro no aplicativo para usar o teclado", Toast.LENGTH_LONG).show(); 
                                falar("Cadastro necessário"); 
                            } catch(Exception e){} 
                            requestHideSelf(0); 
                        }
                    });
                } else if (statusUsuarioFirebase.contains("bloqueado") || statusUsuarioFirebase.equals("banned")) {
                    mainHandler.post(new Runnable() {
                        public void run() { 
                            try { 
                                Toast.makeText(TecladoPrincipal.this, getString(R.string.txt_msg_bloqueado), Toast.LENGTH_LONG).show(); 
                                falar("Acesso bloqueado"); 
                            } catch(Exception e){} 
                            requestHideSelf(0); 
                        }
                    });
                } else {
                    // For any other status, the dictionary is loaded if the refreshed status now
                    // allows correction.
                    if (!isPasswordField && ConfiguracoesTeclado.configCorrecao && ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUsuarioFirebase)) {
                        new Thread(new Runnable() {
                            public void run() { LeitorTrieTeclado.carregarDicionario(TecladoPrincipal.this, ConfiguracoesTeclado.configIdioma); }
                        }).start();
                    }
                }
            }
        });

        // The keyboard-open sound plays only on a fresh start, not when the same field restarts.
        if (!restarting) { tocarSomCustomizado(this, somTeclado); }
    }

    /**
     * Called when a button switches page. Mode 1 redraws keys because the symbol labels depend on
     * paginaSimbolos. Mode 5 rebuilds the API panel, and modes 14 and 15 reload their media grid
     * each time they are shown.
     */
    @Override public void onMudarModoEPagina(int novoModo, int novaPagina) {
        this.modoAtual = novoModo; this.paginaSimbolos = novaPagina;
        if (flipper != null) flipper.setDisplayedChild(this.modoAtual);
        MontadorLayout.atualizarVisibilidadeComponentes(tecladoView, this.modoAtual, ConfiguracoesTeclado.configNumRow, this.paginaSimbolos, this);
        if (modoAtual == 1) aplicarIdiomaEVisuais();
        
        if (novoModo == 5) {
            GerenciadorIA.configurarPainelApi(this, tecladoView, prefs, mainHandler, statusUsuarioFirebase, menuCallback);
        } else if (modoAtual == 14 || modoAtual == 15) {
            carregarMidiasNaGrade(modoAtual);
        }
    }
    
    /**
     * From any other mode this goes to symbols page 1. On the symbols mode it toggles pages, for
     * example page 1 becomes 2 and speaks desc_mais_simbolos, and page 2 becomes 1.
     */
    @Override public void onAlternarSimbolos() { 
        if (modoAtual != 1) { modoAtual = 1; paginaSimbolos = 1; falar(getString(R.string.desc_simbolos)); } 
        else { if (paginaSimbolos == 1) { paginaSimbolos = 2; falar(getString(R.string.desc_mais_simbolos)); } else { paginaSimbolos = 1; falar(getString(R.string.desc_simbolos)); } } 
        // Child 1 is always the symbols page, so it is shown directly without going through
        // onMudarModoEPagina.
        if (flipper != null) flipper.setDisplayedChild(1); 
        aplicarIdiomaEVisuais(); 
    }
    
    @Override public void onFecharTeclado() { requestHideSelf(0); }
    @Override public void onDefinirCampoVoz(EditText editText) { this.activeSubstEditText = editText; }
    @Override public InputConnection getConexao() { return getCurrentInputConnection(); }
    @Override public EditorInfo getEditorInfo() { return getCurrentInputEditorInfo(); }
    @Override public void onAtualizarUI() { onAtualizarUIListener(); }
    @Override public String getStatusUsuario() { return statusUsuarioFirebase; }
    @Override public void onFalar(String text) { falar(text); }
    @Override public void onVibrar() { vibrar(); }

    /**
     * Reloads settings and redraws. If the API panel (mode 5) is on screen it is rebuilt so it
     * reflects new settings and status.
     */
    private void onAtualizarUIListener() {
        ConfiguracoesTeclado.carregar(this); aplicarIdiomaEVisuais();
        if (modoAtual == 5) {
            GerenciadorIA.configurarPainelApi(this, tecladoView, prefs, mainHandler, statusUsuarioFirebase, menuCallback);
        }
    }
    
    /**
     * Key labels and sizing are rebuilt from size, language, case, theme and symbol page first.
     * Then the components for the current mode are shown or hidden.
     */
    private void aplicarIdiomaEVisuais() { 
        MontadorLayout.aplicarTamanhoDoTeclado(this, tecladoView, getCurrentInputConnection(), ConfiguracoesTeclado.configTamanho, ConfiguracoesTeclado.configIdioma, isUpper, ConfiguracoesTeclado.configAutoCap, ConfiguracoesTeclado.configFonetica, ConfiguracoesTeclado.configTema, paginaSimbolos, this); 
        MontadorLayout.atualizarVisibilidadeComponentes(tecladoView, modoAtual, ConfiguracoesTeclado.configNumRow, paginaSimbolos, this); 
    }
    
    /**
     * Stays silent when the context is null, the pool is null (as after onDestroy), the id is 0,
     * or "sons_tecla" is off. Volume is a percentage, for example "vol_sons" 40 plays at 0.4f on
     * both channels, priority 1, no loop, normal rate. Any exception is swallowed.
     */
    public static void tocarSomCustomizado(Context ctx, int soundId) { 
        if (ctx == null || piscinaSons == null || soundId == 0) return; 
        try { 
            SharedPreferences p = ctx.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE); 
            if (p.getBoolean("sons_tecla", false)) { 
                float v = p.getInt("vol_sons", 100) / 100f; 
                piscinaSons.play(soundId, v, v, 1, 0, 1f); 
            } 
        } catch(Exception e) {} 
    }
    
    /**
     * The shift key is recognized by comparing its label, ignoring case, with the two shift
     * strings. It only toggles case and redraws, and sends no text.
     */
    @Override public void onTeclaPressionada(View vKey) { 
        if (vKey instanceof Button) { 
            String txt = ((Button)vKey).getText().toString(); 
            if (txt.equalsIgnoreCase(getString(R.string.btn_maiusculas)) || txt.equalsIgnoreCase(getString(R.string.btn_minusculas))) { 
                isUpper = !isUpper; 
                falar(isUpper ? getString(R.string.fala_maiusculas) : getString(R.string.fala_minusculas)); 
                vibrar(); 
                aplicarIdiomaEVisuais(); 
                return; 
            } 
        } 
        // Every other key goes to MotorDigitacao, and its return value becomes the new shift
        // state.
        isUpper = MotorDigitacao.processarCliqueTecla(vKey, getCurrentInputConnection(), this, isUpper, ConfiguracoesTeclado.configAutoCap, ConfiguracoesTeclado.configFonetica, motorCallback); 
    }
    
    /**
     * The boolean from MotorDigitacao says whether the long press was consumed.
     */
    @Override public boolean onTeclaLongaPressionada(View vKey) { return MotorDigitacao.processarCliqueLongoTecla(vKey, getCurrentInputConnection(), this, ConfiguracoesTeclado.configAutoCap, isUpper, motorCallback); }
    /**
     * Forwarded on finger lift so MotorDigitacao can stop its continuous-delete action for that
     * key.
     */
    @Override public void onDedoLevantado(View vKey) { MotorDigitacao.pararApagarContinuo(vKey); }

    /**
     * Bridge that MotorDigitacao calls for feedback and for redrawing labels and suggestions. It
     * always reads the current isUpper and settings at call time.
     */
    private final MotorDigitacao.MotorCallback motorCallback = new MotorDigitacao.MotorCallback() {
        @Override public void onFalar(String t) { TecladoPrincipal.this.falar(t); }
        @Override public void onVibrar() { TecladoPrincipal.this.vibrar(); }
        @Override public void onAtualizarTextosTeclado() { MontadorLayout.atualizarTextosTeclado(TecladoPrincipal.this, tecladoView, getCurrentInputConnection(), isUpper, ConfiguracoesTeclado.configAutoCap, ConfiguracoesTeclado.configFonetica); }
        @Override public void onAtualizarSugestoes() { MontadorLayout.atualizarSugestoes(TecladoPrincipal.this, tecladoView, getCurrentInputConnection(), isPasswordField, ConfiguracoesTeclado.configIdioma, this); }
    };

    @Override public void falarTexto(String texto) { falar(texto); }
    @Override public void vibrarTecla() { vibrar(); }

    /**
     * Emoji use the key sound and the same insert path as typed text, so the engine's callbacks
     * run for them too.
     */
    @Override public void onEmojiSelecionado(String emoji) { tocarSomCustomizado(this, somTeclas); MotorDigitacao.inserirTexto(getCurrentInputConnection(), emoji, motorCallback); }

    /**
     * Recognized speech is routed in order: first the pending substitution field, then AI
     * processing when AI mode and access allow, otherwise the text filters.
     */
    @Override public void onTextoReconhecido(String s) {
        if (activeSubstEditText != null) { 
            activeSubstEditText.setText(s.trim()); 
            falar("Inserido: " + s.trim()); 
            activeSubstEditText = null; 
        } else { 
            if (ConfiguracoesTeclado.configModoIa && ConfiguracoesTeclado.temAcessoIAESubstituicao(statusUsuarioFirebase)) { 
                // The stored provider falls back to the code's default name when none is saved.
                String provedor = prefs.getString("provedor_api", "Gemini");
                // A VIP-only provider without VIP access resets the stored provider to the default
                // and inserts the filtered text without AI.
                if (GerenciadorIA.isProvedorVip(provedor) && !ConfiguracoesTeclado.temAcessoExclusivoVip(statusUsuarioFirebase)) {
                    falar(getString(R.string.fala_modalidade_restrita)); 
                    Toast.makeText(this, getString(R.string.txt_msg_vip), Toast.LENGTH_LONG).show(); 
                    prefs.edit().putString("provedor_api", "Gemini").apply(); 
                    String textoNormal = ConfiguracoesTeclado.aplicarFiltros(this, s, ConfiguracoesTeclado.configIdioma, ConfiguracoesTeclado.configFinish);
                    MotorDigitacao.inserirTexto(getCurrentInputConnection(), textoNormal, motorCallback);
                    return;
                }
                // The original text is kept so that on an API error the raw dictation is still
                // inserted and not lost.
                final String txtOriginal = s; 
                GerenciadorIA.processar(this, txtOriginal, mainHandler, new GerenciadorIA.IACallback() { 
                    @Override public void onStartProcessamento() { TecladoPrincipal.this.falar(TecladoPrincipal.this.getString(R.string.fala_processando_ia)); }
                    @Override public void onTextoProcessado(String textoIA) { MotorDigitacao.inserirTexto(getCurrentInputConnection(), textoIA, motorCallback); vibrar(); falar(textoIA); } 
                    @Override public void onError(String error) { falar(TecladoPrincipal.this.getString(R.string.fala_erro_api)); Toast.makeText(TecladoPrincipal.this, error, Toast.LENGTH_LONG).show(); MotorDigitacao.inserirTexto(getCurrentInputConnection(), txtOriginal, motorCallback); } 
                }); 
            } else { 
                String textoNormal = ConfiguracoesTeclado.aplicarFiltros(this, s, ConfiguracoesTeclado.configIdioma, ConfiguracoesTeclado.configFinish);
                MotorDigitacao.inserirTexto(getCurrentInputConnection(), textoNormal, motorCallback); 
            }
        }
    }
    
    /**
     * Clears the substitution target so the next recognition goes to the target app.
     */
    @Override public void onErroReconhecimento(String erro) { falar(erro); activeSubstEditText = null; }
    @Override public void onFalarTexto(String s) { falar(s); }
    /**
     * Restores the colors of all four microphone buttons once listening ends.
     */
    @Override public void onFimEscuta() { if (gerenciadorVoz != null) gerenciadorVoz.resetarCoresMicrofone(tecladoView.findViewById(R.id.btnVoz), tecladoView.findViewById(R.id.btnVozAntiga), tecladoView.findViewById(R.id.btnVozNova), tecladoView.findViewById(R.id.btnVozNomeChave)); }
    
    /**
     * configVoz is passed through so the voice manager decides whether to actually speak.
     */
    public void falar(String t) { if (gerenciadorVoz != null) gerenciadorVoz.falar(t, ConfiguracoesTeclado.configVoz, tecladoView); }
    
    /**
     * Duration in milliseconds is three times the percentage, for example configVibPercent 50
     * gives 150 ms and 100 gives 300 ms.
     */
    public void vibrar() { if (ConfiguracoesTeclado.configVibrar && vibrator != null) vibrator.vibrate(ConfiguracoesTeclado.configVibPercent * 3); }
    
    /**
     * The static pool is set to null after release so later tocarSomCustomizado calls return
     * early.
     */
    @Override public void onDestroy() { 
        if (piscinaSons != null) { piscinaSons.release(); piscinaSons = null; } 
        if (gerenciadorVoz != null) gerenciadorVoz.destruir(); 
        super.onDestroy(); 
    }

    /**
     * Loads stickers for mode 14 and GIFs otherwise into their grid. Users without media access
     * get a red status message, the restricted dialog and a spoken notice instead.
     */
    private void carregarMidiasNaGrade(int modo) { 
        GridView grade = (modo == 14) ? tecladoView.findViewById(R.id.gridFigurinhas) : tecladoView.findViewById(R.id.gridGifs); 
        if (grade == null) return;
        
        if (!ConfiguracoesTeclado.temAcessoMidiaECorrecao(statusUsuarioFirebase)) {
            LinearLayout container = (modo == 14) ? tecladoView.findViewById(R.id.containerFigurinhas) : tecladoView.findViewById(R.id.containerGifs);
            // The first child of the container is used as the status TextView, but only when it
            // really is a TextView.
            if (container != null && container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                TextView txtStatus = (TextView) container.getChildAt(0);
                txtStatus.setText(getString(R.string.txt_msg_membro));
                txtStatus.setTextColor(Color.RED);
                txtStatus.setVisibility(View.VISIBLE);
            }
            GerenciadorMenusTeclado.mostrarDialogoRestrito(this, tecladoView, getString(R.string.txt_msg_membro), menuCallback);
            falar(getString(R.string.fala_restrita_membro));
            return;
        }

        GerenciadorMidia.MidiaCallback callback = new GerenciadorMidia.MidiaCallback() { 
            @Override public void onSucesso(final ArrayList<GerenciadorMidia.MidiaObjeto> listaMidias) { 
                // On success the status text is hidden so the grid takes its place.
                LinearLayout container = (modo == 14) ? tecladoView.findViewById(R.id.containerFigurinhas) : tecladoView.findViewById(R.id.containerGifs); 
                if (container != null && container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                    container.getChildAt(0).setVisibility(View.GONE);
                }
                
                // getView is overridden and builds ImageViews, so the simple_list_item_1 layout is
                // never inflated.
                ArrayAdapter<GerenciadorMidia.MidiaObjeto> adaptador = new ArrayAdapter<GerenciadorMidia.MidiaObjeto>(TecladoPrincipal.this, android.R.layout.simple_list_item_1, listaMidias) { 
                    @Override public View getView(final int posicao, View convertView, ViewGroup parent) { 
                        // Recycled cells keep their setup, and only new ImageViews get layout
                        // params. Height is 90 dp, for example 180 px at density 2.0.
                        ImageView imgView = (convertView == null) ? new ImageView(TecladoPrincipal.this) : (ImageView) convertView; 
                        if (convertView == null) { 
                            int heightPx = (int) (90 * getResources().getDisplayMetrics().density); 
                            imgView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)); 
                            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
                            imgView.setPadding(5,5,5,5); 
                        } 
                        final GerenciadorMidia.MidiaObjeto objMidia = listaMidias.get(posicao); 
                        imgView.setContentDescription(objMidia.tituloAcessivel); 
                        // Each bind starts a download, so scrolling or notifyDataSetChanged
                        // downloads visible images again.
                        carregarImagemSimples(objMidia.urlImagem, imgView); 
                        return imgView; 
                    } 
                }; 
                
                grade.setAdapter(adaptador); 
                
                grade.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                        // A tap sends the item at that position to the focused app.
                        enviarMidiaParaAplicativo(listaMidias.get(position)); 
                    } 
                }); 
                
                grade.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
                    @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
                        tocarSomCustomizado(TecladoPrincipal.this, somBotoes); 
                        vibrar(); 
                        
                        // Long press translates the item's accessible title. It needs AI access
                        // first, then AI mode enabled.
                        if (!ConfiguracoesTeclado.temAcessoIAESubstituicao(statusUsuarioFirebase)) {
                            GerenciadorMenusTeclado.mostrarDialogoRestrito(TecladoPrincipal.this, tecladoView, getString(R.string.txt_msg_premium), menuCallback);
                            falar(getString(R.string.fala_modalidade_restrita));
                            return true;
                        }
                        
                        if (!ConfiguracoesTeclado.configModoIa) { 
                            falar(getString(R.string.fala_ia_desativada)); 
                            Toast.makeText(TecladoPrincipal.this, "Modo IA desativado nas configurações.", Toast.LENGTH_SHORT).show(); 
                        } else { 
                            falar(getString(R.string.fala_traduzindo)); 
                            final GerenciadorMidia.MidiaObjeto itemOriginal = listaMidias.get(position); 
                            GerenciadorIA.traduzirTexto(TecladoPrincipal.this, itemOriginal.tituloAcessivel, mainHandler, new GerenciadorIA.IACallback() { 
                                @Override public void onStartProcessamento() { } 
                                @Override public void onTextoProcessado(String textTraduzido) { 
                                    // The new title is stored in the item itself, and
                                    // notifyDataSetChanged rebinds cells so their content
                                    // descriptions update.
                                    itemOriginal.tituloAcessivel = textTraduzido; 
                                    falar(textTraduzido); 
                                    adaptador.notifyDataSetChanged(); 
                                } 
                                @Override public void onError(String err) { falar(getString(R.string.fala_erro_traducao) + ": " + err); } 
                            }); 
                        } 
                        return true; 
                    } 
                }); 
            } 
            // Errors are spoken and shown in red in the same status TextView used for restricted
            // access.
            @Override public void onErro(String erro) { 
                falar(erro); 
                LinearLayout container = (modo == 14) ? tecladoView.findViewById(R.id.containerFigurinhas) : tecladoView.findViewById(R.id.containerGifs);
                if (container != null && container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                    TextView txtStatus = (TextView) container.getChildAt(0);
                    txtStatus.setText(erro);
                    txtStatus.setTextColor(Color.RED);
                    txtStatus.setVisibility(View.VISIBLE);
                }
            } 
        }; 
        
        // The same callback serves both loaders, and modo decides which container and grid it
        // updates.
        if (modo == 14) GerenciadorMidia.carregarFigurinhas(this, callback); 
        else GerenciadorMidia.carregarGifs(this, callback); 
    }
    
    private void carregarImagemSimples(final String urlStr, final ImageView imageView) { 
        // The cell is cleared first so a recycled view does not show its previous image while the
        // new one downloads.
        imageView.setImageBitmap(null); 
        // A recycled cell is bound again to another URL, so a late download for the old one is
        // dropped below.
        imageView.setTag(urlStr); 
        // Each call opens its own thread and connection. Any failure, including a network error,
        // leaves the cell empty without notice.
        new Thread(new Runnable() { 
            @Override public void run() { 
                try { 
                    URL url = new URL(urlStr); 
                    HttpURLConnection conexao = (HttpURLConnection) url.openConnection(); 
                    conexao.setDoInput(true); 
                    conexao.setRequestProperty("User-Agent", "Mozilla/5.0"); 
                    conexao.connect(); 
                    InputStream input = conexao.getInputStream(); 
                    final Bitmap myBitmap = BitmapFactory.decodeStream(input); 
                    input.close(); 
                    mainHandler.post(new Runnable() { 
                        @Override public void run() { 
                            if (urlStr.equals(imageView.getTag())) imageView.setImageBitmap(myBitmap); 
                        } 
                    }); 
                } catch (Exception e) {} 
            } 
        }).start(); 
    }
    
    /**
     * Downloads the media into the app cache and shares it through FileProvider with authority
     * package name + ".provider". It then commits it as content on the main thread when the editor
     * accepts GIFs.
     */
    public void enviarMidiaParaAplicativo(final GerenciadorMidia.MidiaObjeto midia) { 
        // Returns early when no field is connected, so nothing is downloaded.
        if (getCurrentInputConnection() == null || getCurrentInputEditorInfo() == null) return; 
        final Context context = this; 
        falar("Preparando " + midia.tituloAcessivel); 
        
        new Thread(new Runnable() { 
            @Override public void run() { 
                try { 
                    URL url = new URL(midia.urlImagem); 
                    HttpURLConnection conexao = (HttpURLConnection) url.openConnection(); 
                    conexao.setRequestProperty("User-Agent", "Mozilla/5.0"); 
                    conexao.connect(); 
                    InputStream input = conexao.getInputStream(); 
                    
                    File cacheDir = new File(context.getCacheDir(), "midias_teclado"); 
                    if (!cacheDir.exists()) cacheDir.mkdirs(); 
                    // Files are named by media id, so sending the same item again overwrites its
                    // earlier copy.
                    File file = new File(cacheDir, midia.id + ".gif"); 
                    
                    FileOutputStream output = new FileOutputStream(file); 
                    // The stream is copied 1024 bytes at a time until read returns -1.
                    byte[] data = new byte[1024]; 
                    int count; 
                    
                    while ((count = input.read(data)) != -1) { 
                        output.write(data, 0, count); 
                    } 
                    
                    output.close(); 
                    input.close(); 
                    
                    final Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file); 
                    
                    mainHandler.post(new Runnable() { 
                        @Override public void run() { 
                            // InputContentInfo and commitContent exist only from API 25 (N_MR1).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { 
                                String[] mimeTypes = getCurrentInputEditorInfo().contentMimeTypes; 
                                boolean gifAceito = false; 
                                
                                if (mimeTypes != null) { 
                                    for (String mime : mimeTypes) { 
                                        if (ClipDescription.compareMimeTypes("image/gif", mime)) { 
                                            gifAceito = true; 
                                            break; 
                                        } 
                                    } 
                                } 
                                
                                if (gifAceito) { 
                                    String pacoteDestino = getCurrentInputEditorInfo().packageName; 
                                    try { 
                                        // A read grant is given to the target package, and the
                                        // commitContent flag below grants it too. Errors from the
                                        // explicit grant are ignored.
                                        context.grantUriPermission(pacoteDestino, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); 
                                    } catch (Exception ex) {} 
                                    
                                    InputContentInfo inputContentInfo = new InputContentInfo(contentUri, new ClipDescription(midia.tituloAcessivel, new String[]{"image/gif"})); 
                                    getCurrentInputConnection().commitContent(inputContentInfo, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null); 
                                    
                                    tocarSomCustomizado(context, somTeclado); 
                                    vibrar(); 
                                    falar("Enviado"); 
                                } else { 
                                    Toast.makeText(context, "App não suporta envio de imagem direta.", Toast.LENGTH_SHORT).show(); 
                                    falar("Aplicativo não suporta o formato"); 
                                } 
                            } else { 
                                Toast.makeText(context, "Envio de mídia requer Android 7.1+", Toast.LENGTH_SHORT).show(); 
                            } 
                        } 
                    }); 
                } catch (Exception e) { 
                    // Any failure in the download, the file write or the URI creation ends in this
                    // one toast.
                    mainHandler.post(new Runnable() { 
                        @Override public void run() { 
                            Toast.makeText(context, "Erro de conexão ao preparar mídia.", Toast.LENGTH_SHORT).show(); 
                        } 
                    }); 
                } 
            } 
        }).start(); 
    }

    /**
     * The audio file is already local, so there is no download thread. Unlike the GIF path,
     * acceptance is judged by commitContent's result and not by the editor's MIME list.
     */
    public void enviarAudioParaAplicativo(final File arquivoAudio) {
        if (getCurrentInputConnection() == null || getCurrentInputEditorInfo() == null) return;
        falar("Enviando áudio");
        
        mainHandler.post(new Runnable() { 
            @Override public void run() { 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { 
                    Uri contentUri = FileProvider.getUriForFile(TecladoPrincipal.this, TecladoPrincipal.this.getApplicationContext().getPackageName() + ".provider", arquivoAudio); 
                    String pacoteDestino = getCurrentInputEditorInfo().packageName; 
                    
                    try { 
                        grantUriPermission(pacoteDestino, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); 
                    } catch (Exception ex) {} 
                    
                    // The clip is labelled "Áudio TTS" and typed audio/mpeg whatever the file
                    // holds.
                    InputContentInfo inputContentInfo = new InputContentInfo(contentUri, new ClipDescription("Áudio TTS", new String[]{"audio/mpeg"})); 
                    boolean sucesso = getCurrentInputConnection().commitContent(inputContentInfo, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null); 
                    
                    if (sucesso) { 
                        tocarSomCustomizado(TecladoPrincipal.this, somTeclado); 
                        vibrar(); 
                        falar("Enviado"); 
                    } else { 
                        Toast.makeText(TecladoPrincipal.this, "App não suporta injeção direta de áudio.", Toast.LENGTH_SHORT).show(); 
                        falar("Aplicativo não suporta o formato de áudio"); 
                    } 
                } else { 
                    Toast.makeText(TecladoPrincipal.this, "Envio de mídia requer Android 7.1+", Toast.LENGTH_SHORT).show(); 
                } 
            } 
        });
    }

    /**
     * Bridge for the menu helpers. onDefinirCampoVozExterna sets the substitution target and then
     * toggles external listening with the two spoken prompts.
     */
    private final GerenciadorMenusTeclado.MenuCallback menuCallback = new GerenciadorMenusTeclado.MenuCallback() { 
        @Override public void onFalar(String text) { TecladoPrincipal.this.falar(text); } 
        @Override public void onVibrar() { TecladoPrincipal.this.vibrar(); } 
        @Override public void onAtualizarUI() { TecladoPrincipal.this.onAtualizarUIListener(); } 
        @Override public void onRequisitarFechamento() { requestHideSelf(0); } 
        @Override public void onDefinirCampoVozExterna(EditText editText) { activeSubstEditText = editText; if (gerenciadorVoz != null) gerenciadorVoz.alternarEscutaExterna(getString(R.string.fala_voz_parada), getString(R.string.fala_fale_agora)); } 
    };

    /**
     * Always vibrates when an action runs, and speaks only when the message is non-null and
     * non-empty.
     */
    private final OrquestradorAcoes.AcoesCallback acoesCallback = new OrquestradorAcoes.AcoesCallback() { 
        @Override public void onAcaoExecutada(String msgFala) { vibrar(); if (msgFala != null && !msgFala.isEmpty()) falar(msgFala); } 
    };
}
