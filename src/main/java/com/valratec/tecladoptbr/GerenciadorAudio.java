/*
 * Shows a modal dialog that turns the text of the current input field into speech audio through a
 * remote service, then lets the user play or share the result. The user picks a language and a
 * voice, and the choices are saved in shared preferences. Gerar reads the field, posts the text,
 * language and voice as JSON from a worker thread, downloads the returned audio_url into one cache
 * file, and switches the dialog to its player row on the UI thread. The worker thread and the
 * media player sit in static fields, so Cancelar, Reproduzir, Enviar and Voltar can reach them.
 * Every status change is also passed to the caller's callback.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GerenciadorAudio {

    /**
     * Hooks the caller supplies: onFalar receives each status message the dialog shows or toasts,
     * and onFecharRequisitado is called after Enviar or Voltar dismisses the dialog. A null
     * callback is allowed; every use checks for null first.
     */
    public interface AudioCallback {
        void onFalar(String texto);
        void onFecharRequisitado();
    }

    /**
     * Offered to the user as they stand; the selected string itself is sent as the voice field,
     * and only its position is stored in preferences.
     */
    private static final String[] VOICES = {
        "Aarav", "Aashi", "Abril", "Achara", "AdamMultilingual", "AdaMultilingual", "Alain", "AlessioMultilingual", "AlloyTurboMultilingual", "Alvaro",
        "Amala", "AmandaMultilingual", "Andrea", "AndrewMultilingual", "Antoine", "Antonio", "Aoi", "ArabellaMultilingual", "Ariane", "AvaMultilingual",
        "Bashkar", "Beatriz", "Benigno", "BongJin", "BrandonMultilingual", "BrianMultilingual", "Calimero", "Carlos", "Carlota", "Cataldo",
        "ChristopherMultilingual", "Claude", "Conrad", "Coralie", "CoraMultilingual", "Daichi", "Dalia", "DavisMultilingual", "DerekMultilingual", "Diego",
        "Donato", "Duarte", "DustinMultilingual", "EchoTurboMultilingual", "Elke", "Eloise", "Elsa", "Elvira", "Elza", "Emilio",
        "EmmaMultilingual", "EvelynMultilingual", "FableTurboMultilingual", "Fabrice", "Federico", "Fernanda", "Fiamma", "FlorianMultilingual", "Francisca", "Gerard",
        "Gerardo", "Gianni", "Gisela", "Giuseppe", "Gonzalo", "GookMin", "henan-Yundeng", "HiuGaai", "HoaiMy", "HsiaoChen",
        "Hyunsu", "Imelda", "Ingrid", "Irene", "Irma", "Isabella", "IsabellaMultilingual", "IsidoraMultilingual", "Jan", "JennyMultilingual",
        "Jerome", "Jonas", "Jorge", "Julio", "Katja", "Kavya", "Keita", "Ken", "Klarissa", "Kunal",
        "Leila", "Leticia", "LewisMultilingual", "Liam", "Lisandro", "LolaMultilingual", "LucienMultilingual", "MacerioMultilingual", "Madhur", "Maja",
        "Manuela", "MarcelloMultilingual", "Marina", "MasaruMultilingual", "Maurice", "Mayu", "Nabanita", "NamMinh", "Nanami", "NancyMultilingual",
        "Naoki", "Neerja", "Nicolau", "Niwat", "NovaTurboMultilingual", "Nuria", "OllieMultilingual", "OnyxTurboMultilingual", "Palmira", "PhoebeMultilingual",
        "Pierina", "Prabhat", "Pradeep", "Premwadee", "Ralf", "RemyMultilingual", "Rinaldo", "Rodrigo", "RyanMultilingual",
        "Salome", "SeoHyeon", "SeraphinaMultilingual", "SerenaMultilingual", "shaanxi-Xiaoni", "shandong-Yunxiang", "ShimmerTurboMultilingual", "Shiori", "sichuan-Yunxi", "SoonBok",
        "SteffanMultilingual", "SunHi", "Swara", "Sylvie", "Tania", "Tanishaa", "Teresa", "ThalitaMultilingual", "Tomas", "TristanMultilingual",
        "Valentina", "Valerio", "Vera", "VivienneMultilingual", "WanLung", "XiaochenMultilingual", "Xiaohan", "Xiaomeng", "Xiaoqiu", "Xiaorou",
        "Xiaorui", "Xiaoxiao", "XiaoxiaoDialects", "XiaoxiaoDialects_nan-CN", "XiaoxiaoMultilingual", "Xiaoyi", "XiaoyuMultilingual", "Xiaozhen", "XimenaMultilingual", "Yara",
        "YuJin", "YunfanMultilingual", "Yunfeng", "Yunhao", "YunJhe", "Yunjian", "Yunyang", "Yunye", "YunyiMultilingual", "Yunze", "Yves"
    };

    /**
     * Parallel to LANG_CODES: position i here is shown in the spinner and position i there is sent
     * to the service, so both arrays must keep the same order and length (15 each).
     */
    private static final String[] LANGUAGES = {
        "Bengali", "Chinese (Simplified)", "Chinese (Traditional)", "English", "French", "German",
        "Hindi", "Italian", "Japanese", "Korean", "Portuguese (Brazil)", "Portuguese (Portugal)",
        "Spanish", "Thai", "Vietnamese"
    };

    /**
     * Language codes sent to the service, looked up by the language spinner's position; for
     * example, position 10 is "Portuguese (Brazil)" and sends "pt-BR".
     */
    static final String[] LANG_CODES = {
        "bn", "zh-CN", "zh-TW", "en", "fr", "de", "hi", "it", "ja", "ko",
        "pt-BR", "pt-PT", "es", "th", "vi"
    };

    /**
     * Static, so the value outlives a single dialog. Gerar sets it, and Cancelar and Voltar
     * interrupt it if it is still alive.
     */
    static Thread threadRequisicaoAtual = null;
    /**
     * Created lazily by Reproduzir, and released and set back to null by Enviar and Voltar.
     * Because it is static, a player that was never released stays in this field for the next
     * dialog.
     */
    static MediaPlayer mediaPlayerAtual = null;

    /**
     * Builds the dialog, wires all of its buttons and shows it. ic may be null; then no text can
     * be read and nothing is deleted. rootView may be null; then the window token and overlay type
     * are not set. The uiHandler must post to the thread that owns the views, because the worker
     * thread changes them only through it.
     */
    public static void mostrarMenuTextoEmAudio(final Context context, View rootView, final InputConnection ic, final Handler uiHandler, final AudioCallback callback) {
        final SharedPreferences prefs = context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE);

        AlertDialog.Builder b = new AlertDialog.Builder(context); b.setTitle(context.getString(R.string.tit_texto_em_audio));

        // Views are built in code and added top to bottom in the order they appear: language,
        // voice, status line, Gerar, Cancelar, player row, Voltar.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.setBackgroundColor(Color.parseColor("#222222"));

        TextView lblIdioma = new TextView(context); lblIdioma.setText("Idioma:"); lblIdioma.setTextColor(Color.WHITE);
        layout.addView(lblIdioma);

        final Spinner spinIdiomas = new Spinner(context);
        ArrayAdapter<String> adpIdioma = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, LANGUAGES);
        adpIdioma.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinIdiomas.setAdapter(adpIdioma);
        // Restores the last language choice. Index 10 is the default, which selects "Portuguese
        // (Brazil)" on first use.
        spinIdiomas.setSelection(prefs.getInt("tts_idioma_index", 10)); spinIdiomas.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        layout.addView(spinIdiomas);

        TextView lblVoz = new TextView(context);
        lblVoz.setText(context.getString(R.string.lbl_selecione_voz)); lblVoz.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams pLblVoz = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pLblVoz.setMargins(0, 30, 0, 0); lblVoz.setLayoutParams(pLblVoz);
        layout.addView(lblVoz);

        final Spinner spinVozes = new Spinner(context);
        ArrayAdapter<String> adpVoz = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, VOICES);
        adpVoz.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVozes.setAdapter(adpVoz);
        // Restores the last voice choice, defaulting to the first entry in VOICES.
        spinVozes.setSelection(prefs.getInt("tts_voz_index", 0)); spinVozes.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        layout.addView(spinVozes);

        final TextView txtStatus = new TextView(context);
        // Starts empty and holds the current status text: generating, ready, error or cancelled.
        txtStatus.setText(""); txtStatus.setTextColor(Color.parseColor("#FFEB3B")); txtStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pStatus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pStatus.setMargins(0, 30, 0, 10); txtStatus.setLayoutParams(pStatus);
        layout.addView(txtStatus);

        final Button btnGerar = new Button(context);
        btnGerar.setText(context.getString(R.string.btn_gerar_audio)); btnGerar.setBackgroundColor(Color.parseColor("#9C27B0")); btnGerar.setTextColor(Color.WHITE);
        layout.addView(btnGerar);

        final Button btnCancelarReq = new Button(context);
        btnCancelarReq.setText(context.getString(R.string.btn_cancelar)); btnCancelarReq.setBackgroundColor(Color.parseColor("#F44336")); btnCancelarReq.setTextColor(Color.WHITE);
        // Hidden until a request starts; while a request runs, Gerar and Cancelar swap places, so
        // only one request can be started from this dialog at a time.
        btnCancelarReq.setVisibility(View.GONE); layout.addView(btnCancelarReq);

        final LinearLayout layoutPlayer = new LinearLayout(context);
        // Holds Reproduzir and Enviar. It stays hidden until the worker thread reports a
        // downloaded file.
        layoutPlayer.setOrientation(LinearLayout.HORIZONTAL); layoutPlayer.setVisibility(View.GONE);
        LinearLayout.LayoutParams pPlayer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pPlayer.setMargins(0, 20, 0, 0); layoutPlayer.setLayoutParams(pPlayer);

        final Button btnReproduzir = new Button(context); btnReproduzir.setText(context.getString(R.string.btn_reproduzir)); btnReproduzir.setBackgroundColor(Color.parseColor("#2196F3")); btnReproduzir.setTextColor(Color.WHITE);
        // Width 0 with weight 1 on both buttons splits the row evenly between Reproduzir and
        // Enviar.
        LinearLayout.LayoutParams pPlay = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); btnReproduzir.setLayoutParams(pPlay);
        layoutPlayer.addView(btnReproduzir);

        final Button btnEnviar = new Button(context); btnEnviar.setText(context.getString(R.string.btn_enviar)); btnEnviar.setBackgroundColor(Color.parseColor("#4CAF50")); btnEnviar.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams pEnv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); pEnv.setMargins(10, 0, 0, 0); btnEnviar.setLayoutParams(pEnv);
        layoutPlayer.addView(btnEnviar);
        layout.addView(layoutPlayer);

        Button btnVoltar = new Button(context); btnVoltar.setText(context.getString(R.string.btn_voltar)); btnVoltar.setBackgroundColor(Color.parseColor("#555555")); btnVoltar.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams pVoltar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pVoltar.setMargins(0, 30, 0, 0); btnVoltar.setLayoutParams(pVoltar);
        layout.addView(btnVoltar);

        // Not cancelable, so the back key and outside taps do not close it. Only Enviar and Voltar
        // dismiss it, and both of them release the player first.
        b.setView(layout); final AlertDialog dialogFinal = b.create(); dialogFinal.setCancelable(false);
        Window w = dialogFinal.getWindow();
        if (w != null && rootView != null) {
            // Attaches the dialog to rootView's window token and gives it the overlay window type,
            // so it can appear over the window that hosts rootView.
            WindowManager.LayoutParams lp = w.getAttributes(); lp.token = rootView.getWindowToken(); lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            w.setAttributes(lp);
            // With a focusable window, this flag keeps the dialog from interacting with the input
            // method, so it does not take the place of the current input connection.
            w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // One fixed file name in the cache directory, so each successful download overwrites the
        // previous audio. Playback, sharing and deletion all refer to this same path.
        final File tempAudioFile = new File(context.getCacheDir(), "tts_temp_audio.mp3");

        btnGerar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Saves both spinner positions before the text check, so the choices are kept even
                // when there is no text to convert.
                prefs.edit().putInt("tts_idioma_index", spinIdiomas.getSelectedItemPosition()).putInt("tts_voz_index", spinVozes.getSelectedItemPosition()).apply();

                String texto = "";
                if (ic != null) {
                    // Asks the editor for its text with flags 0. A null result, or null text
                    // inside it, leaves texto empty, which takes the no-text branch below.
                    ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                    if (et != null && et.text != null) texto = et.text.toString().trim();
                }
                final String textoIsolado = texto;

                if (textoIsolado.isEmpty()) {
                    if (callback != null) callback.onFalar(context.getString(R.string.fala_sem_texto_audio));
                    Toast.makeText(context, context.getString(R.string.fala_sem_texto_audio), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The field keeps its text until the audio is ready, so a failed or cancelled
                // request loses nothing.
                btnGerar.setVisibility(View.GONE);
                btnCancelarReq.setVisibility(View.VISIBLE);
                txtStatus.setText(context.getString(R.string.fala_audio_gerando));
                if (callback != null) callback.onFalar(context.getString(R.string.fala_audio_gerando));

                // Reads the spinners on the UI thread before the worker starts, so the worker uses
                // copies and never touches the views.
                final String idiomaCodigo = LANG_CODES[spinIdiomas.getSelectedItemPosition()];
                final String vozSelecionada = spinVozes.getSelectedItem().toString();

                // The worker does the network and file I/O off the UI thread. Its only way back to
                // the views is through uiHandler posts.
                threadRequisicaoAtual = new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            URL url = new URL("https://tts-api.example/api/tts");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json");
                            // Both timeouts are in milliseconds: 15 s to connect and 45 s for each
                            // read.
                            conn.setDoOutput(true); conn.setConnectTimeout(15000); conn.setReadTimeout(45000);

                            // Example body: {"text":"Olá","voice":"Aarav","language":"pt-BR"}.
                            // JSONObject handles the escaping of the user's text.
                            JSONObject bodyJson = new JSONObject(); bodyJson.put("text", textoIsolado); bodyJson.put("voice", vozSelecionada); bodyJson.put("language", idiomaCodigo);
                            OutputStream os = conn.getOutputStream(); os.write(bodyJson.toString().getBytes("UTF-8")); os.flush(); os.close();

                            // interrupt() does not abort blocking HTTP calls, so cancellation is
                            // noticed only here, in the download loop, after it and when a call
                            // fails. Thread.interrupted() also clears the flag. A stalled request
                            // keeps running until it reaches a check or hits the 15 s connect or
                            // 45 s read timeout.
                            if (Thread.interrupted()) throw new InterruptedException();

                            // Only HTTP 200 continues. Any other status throws with the code in
                            // the message, which lands in the generic catch below.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                                StringBuilder jsonSb = new StringBuilder(); String line;
                                while ((line = r.readLine()) != null) jsonSb.append(line); r.close();

                                JSONObject jres = new JSONObject(jsonSb.toString());
                                // The reply must have ok set to true and also contain audio_url.
                                // If either is missing, the code throws, and the user sees the
                                // error status.
                                if (jres.optBoolean("ok", false) && jres.has("audio_url")) {
                                    String urlAudioStr = jres.getString("audio_url");
                                    // A second, separate connection fetches the audio from the URL
                                    // the service returned. It uses the connection's default
                                    // request method.
                                    HttpURLConnection audioConn = (HttpURLConnection) new URL(urlAudioStr).openConnection();
                                    audioConn.connect(); InputStream is = audioConn.getInputStream();
                                    FileOutputStream fos = new FileOutputStream(tempAudioFile);
                                    // The download is copied in 2048-byte chunks, with an
                                    // interruption check before each write.
                                    byte[] data = new byte[2048]; int count;

                                    while ((count = is.read(data)) != -1) {
                                        if (Thread.interrupted()) {
                                            // On cancel, both streams are closed and the partial
                                            // file is deleted, so Reproduzir or Enviar never see a
                                            // truncated download.
                                            is.close(); fos.close(); tempAudioFile.delete(); throw new InterruptedException();
                                        }
                                        fos.write(data, 0, count);
                                    }
                                    fos.close(); is.close();

                                    // The last check before posting: a cancel that arrives after
                                    // the download still stops the ready UI from appearing.
                                    if (Thread.interrupted()) throw new InterruptedException();
                                    // View changes must run on the thread that owns them, so the
                                    // ready state is posted through uiHandler instead of being set
                                    // here.
                                    uiHandler.post(new Runnable() { @Override public void run() {
                                        // apaga o texto do campo quando o áudio fica pronto
                                        // Up to 10000 characters on each side of the cursor.
                                        if (ic != null) ic.deleteSurroundingText(10000, 10000);
                                        // Hides Cancelar but does not show Gerar again. After a
                                        // success, the dialog offers only play, send or back.
                                        btnCancelarReq.setVisibility(View.GONE);
                                        layoutPlayer.setVisibility(View.VISIBLE);
                                        txtStatus.setText(context.getString(R.string.fala_audio_pronto));
                                        if (callback != null) callback.onFalar(context.getString(R.string.fala_audio_pronto));
                                    }});
                                } else throw new Exception("JSON não contém audio_url válido");
                            } else throw new Exception("Erro HTTP: " + conn.getResponseCode());
                        } catch (InterruptedException ie) {
                            // cancelado
                        } catch (Exception e) {
                            // A non-200 status, a reply without ok=true and audio_url, and any I/O
                            // or JSON failure all land here. Gerar is shown again so the user can
                            // retry. After a cancel the UI is already reset, so nothing is posted.
                            if (Thread.currentThread().isInterrupted()) return;
                            // Resets the buttons to their idle state on the UI thread and reports
                            // the error status.
                            uiHandler.post(new Runnable() { @Override public void run() {
                                btnCancelarReq.setVisibility(View.GONE); btnGerar.setVisibility(View.VISIBLE);
                                txtStatus.setText(context.getString(R.string.fala_erro_audio));
                                if (callback != null) callback.onFalar(context.getString(R.string.fala_erro_audio));
                            }});
                        }
                    }
                });
                threadRequisicaoAtual.start();
            }
        });

        btnCancelarReq.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancel resets the UI itself, so the worker thread posts nothing once it has been
                // interrupted.
                if (threadRequisicaoAtual != null && threadRequisicaoAtual.isAlive()) threadRequisicaoAtual.interrupt();
                // Resets the buttons right away instead of waiting for the worker. The worker may
                // still be blocked in a network call and finish later.
                btnCancelarReq.setVisibility(View.GONE); btnGerar.setVisibility(View.VISIBLE);
                txtStatus.setText(context.getString(R.string.fala_audio_cancelado));
                if (callback != null) callback.onFalar(context.getString(R.string.fala_audio_cancelado));
            }
        });

        btnReproduzir.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Acts as a play/pause toggle. Pausing keeps the position, so the next tap
                    // resumes from the same point.
                    if (mediaPlayerAtual != null && mediaPlayerAtual.isPlaying()) { mediaPlayerAtual.pause(); btnReproduzir.setText(context.getString(R.string.btn_reproduzir)); }
                    else {
                        if (mediaPlayerAtual == null) {
                            // Created only when no player exists. prepare() is synchronous and
                            // reads the cached file on the UI thread.
                            mediaPlayerAtual = new MediaPlayer(); mediaPlayerAtual.setDataSource(tempAudioFile.getAbsolutePath());
                            mediaPlayerAtual.prepare(); mediaPlayerAtual.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                // When playback ends, the label goes back to the play text. A
                                // later start() on a completed player plays again from the
                                // beginning.
                                @Override public void onCompletion(MediaPlayer mp) { btnReproduzir.setText(context.getString(R.string.btn_reproduzir)); }
                            });
                        }
                        mediaPlayerAtual.start(); btnReproduzir.setText(context.getString(R.string.btn_pausar));
                    }
                } catch (Exception e) { Toast.makeText(context, "Erro ao reproduzir", Toast.LENGTH_SHORT).show(); }
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stops and releases the player before sharing, and clears the static field so the
                // next dialog builds a new player.
                if (mediaPlayerAtual != null) {
                    if (mediaPlayerAtual.isPlaying()) mediaPlayerAtual.stop();
                    mediaPlayerAtual.release(); mediaPlayerAtual = null;
                }

                if (tempAudioFile.exists()) {
                    try {
                        // Geração da URI segura usando o provedor de arquivos do aplicativo
                        Uri audioUri = FileProvider.getUriForFile(
                                context,
                                context.getPackageName() + ".provider",
                                tempAudioFile
                        );

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("audio/mpeg"); // Tipo MIME para MP3
                        // Passes the file as a content URI instead of a file path, together with
                        // the MIME type audio/mpeg.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);

                        // Permite que o app que receberá o arquivo consiga ler o áudio temporário
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent shareChooser = Intent.createChooser(shareIntent, "Compartilhar Áudio");
                        // Needed because startActivity is called from a Context that may not be an
                        // Activity.
                        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(shareChooser);

                        if (callback != null) callback.onFalar("Abrindo seletor de envio");
                    } catch (Exception e) {
                        Toast.makeText(context, "Erro ao abrir compartilhamento.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Arquivo de áudio não encontrado.", Toast.LENGTH_SHORT).show();
                }

                // Fecha o menu em qualquer caso
                dialogFinal.dismiss();
                // Unlike Voltar, Enviar leaves the cache file in place, because the receiving app
                // may still be reading it through the granted URI.
                if (callback != null) callback.onFecharRequisitado();
            }
        });

        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Voltar tears everything down in order: it interrupts any running request,
                // releases the player, deletes the cached audio, and only then closes the dialog
                // and notifies the caller.
                if (threadRequisicaoAtual != null && threadRequisicaoAtual.isAlive()) threadRequisicaoAtual.interrupt();
                if (mediaPlayerAtual != null) {
                    if (mediaPlayerAtual.isPlaying()) mediaPlayerAtual.stop();
                    mediaPlayerAtual.release(); mediaPlayerAtual = null;
                }
                if (tempAudioFile.exists()) tempAudioFile.delete();

                dialogFinal.dismiss();
                if (callback != null) callback.onFecharRequisitado();
            }
        });

        // Everything above only builds and wires the dialog; nothing appears until this call.
        dialogFinal.show();
    }
}
