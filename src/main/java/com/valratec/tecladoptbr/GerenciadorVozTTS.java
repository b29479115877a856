package com.valratec.tecladoptbr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speaks through TextToSpeech and listens through SpeechRecognizer, reporting to a VozCallback.
 */
public class GerenciadorVozTTS {

    public interface VozCallback {
        void onTextoReconhecido(String texto);
        void onErroReconhecimento(String erro);
        void onFalarTexto(String texto);
        void onFimEscuta();
    }

    private final VozCallback callback;
    private TextToSpeech tts;
    private SpeechRecognizer reconhecedor;
    private boolean escutando = false;
    private float velocidade = 1.0f;
    private Locale localeAtual = new Locale("pt", "BR");
    // The button coloured for the current session and the background it had before.
    private Button botaoEscuta; private Drawable fundoOriginal;

    public GerenciadorVozTTS(Context context, int velocidadeInicial, VozCallback callback) {
        this.callback = callback;
        setSpeechRate(velocidadeInicial);
        // Language and rate only take effect once the engine is ready, so they are applied
        // again in onInit.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && tts != null) { tts.setLanguage(localeAtual); tts.setSpeechRate(velocidade); }
            }
        });
        reconhecedor = SpeechRecognizer.createSpeechRecognizer(context);
        reconhecedor.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            // The microphone colour is reset here; the session stays open until results or an error.
            @Override public void onEndOfSpeech() { if (callback != null) callback.onFimEscuta(); }
            @Override public void onError(int erro) {
                escutando = false;
                if (callback != null) { callback.onErroReconhecimento(mensagemErro(erro)); callback.onFimEscuta(); }
            }
            // Only the first (best) result is used.
            @Override public void onResults(Bundle results) {
                escutando = false;
                ArrayList<String> lista = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
                if (callback != null) {
                    if (lista != null && !lista.isEmpty()) callback.onTextoReconhecido(lista.get(0));
                    else callback.onErroReconhecimento("Nada foi reconhecido");
                    callback.onFimEscuta();
                }
            }
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
    }

    /**
     * With speech off, the text is still announced to an active screen reader through the view.
     */
    public void falar(String texto, boolean ativo, View view) {
        if (texto == null || texto.isEmpty()) return;
        if (ativo) { if (tts != null) tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "teclado_fala"); }
        else if (view != null) view.announceForAccessibility(texto);
    }

    /**
     * Maps 0..100 to a speech rate: 50 is 1.0, 100 is 2.0, and 0 is held at 0.1.
     */
    public void setSpeechRate(int valor) {
        velocidade = Math.max(0.1f, valor / 50f);
        if (tts != null) tts.setSpeechRate(velocidade);
    }

    public void aplicarIdioma(String idioma) {
        if ("EN".equals(idioma)) localeAtual = Locale.US;
        else if ("ES".equals(idioma)) localeAtual = new Locale("es", "ES");
        else localeAtual = new Locale("pt", "BR");
        if (tts != null) tts.setLanguage(localeAtual);
    }

    /**
     * Starts listening and colours the given microphone button red, or stops a session in progress.
     */
    public void alternarEscuta(Button botao, String falaParada, String falaFaleAgora) {
        if (escutando) { pararEscuta(falaParada); return; }
        if (botao != null) { botaoEscuta = botao; fundoOriginal = botao.getBackground(); botao.setBackground(new ColorDrawable(Color.RED)); }
        iniciarEscuta(falaFaleAgora);
    }

    /**
     * Same as alternarEscuta for a microphone outside the keyboard view, so no button is coloured.
     */
    public void alternarEscutaExterna(String falaParada, String falaFaleAgora) { alternarEscuta(null, falaParada, falaFaleAgora); }

    /**
     * Only the button that started the session had its background replaced, so only it is restored.
     */
    public void resetarCoresMicrofone(Button... botoes) {
        if (botoes == null || botaoEscuta == null) return;
        for (Button b : botoes) {
            if (b != null && b == botaoEscuta) { b.setBackground(fundoOriginal); botaoEscuta = null; fundoOriginal = null; return; }
        }
    }

    private void iniciarEscuta(String falaFaleAgora) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeAtual.toLanguageTag());
        escutando = true;
        if (callback != null) callback.onFalarTexto(falaFaleAgora);
        reconhecedor.startListening(intent);
    }

    // cancel() drops what was heard so far, so no result arrives after the stop.
    private void pararEscuta(String falaParada) {
        escutando = false;
        reconhecedor.cancel();
        if (callback != null) { callback.onFalarTexto(falaParada); callback.onFimEscuta(); }
    }

    private static String mensagemErro(int erro) {
        switch (erro) {
            case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "Não entendi, tente de novo";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Sem permissão do microfone";
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "Erro de rede no reconhecimento de voz";
            default: return "Erro no reconhecimento de voz";
        }
    }

    public void destruir() {
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        if (reconhecedor != null) { reconhecedor.destroy(); reconhecedor = null; }
    }
}
