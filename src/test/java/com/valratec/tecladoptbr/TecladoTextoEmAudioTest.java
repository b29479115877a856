/*
 * Drives the text-to-audio dialog through its buttons under Robolectric. The first test generates
 * an MP3 from the field's text, then plays, pauses and shares it. The second covers an empty
 * field, a write that fails and a cancelled request. After each request the tests join
 * GerenciadorAudio.threadRequisicaoAtual and call ocioso() before checking the dialog. Buttons are
 * found by their label text through botao, so changing a label string changes which view these
 * tests reach.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** K18: text to audio (vip), its player, share, cancel and back. */
public class TecladoTextoEmAudioTest extends BaseTeclado {

    @Test
    public void textoEmAudioGeraTocaECompartilha() throws Exception {
        entrarComo("vip", 1);
        abrirTeclado();
        campo.setText("ola mundo");
        clicar(R.id.btnAcoes);
        clicar(R.id.btnTextoEmAudio);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        View raiz = dialogo.getWindow().getDecorView();
        botao(raiz, R.string.btn_gerar_audio).performClick();
        // The join has a 10 s limit. If the request thread never ends, the test goes on and fails
        // on the asserts instead of hanging.
        GerenciadorAudio.threadRequisicaoAtual.join(10000);
        ocioso();
        // A successful generation clears the field. Compare the failure case below, where the text
        // stays.
        assertEquals("", texto());
        // The service makes three silent MP3 frames of 417 bytes per character of the text.
        File mp3 = arquivoAudio();
        // "ola mundo" is 9 characters, so the file holds 9 × 3 = 27 frames of 417 bytes, or 11259
        // bytes.
        assertEquals(9 * 3 * 417, mp3.length());

        // ShadowMediaPlayer rejects a data source it has no info for, so the file's path is
        // registered first with a 700 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(700, 0));
        TextView tocar = botao(raiz, R.string.btn_reproduzir);
        // The same button toggles between play and pause, and its label follows the player's
        // state.
        tocar.performClick();
        assertTrue(GerenciadorAudio.mediaPlayerAtual.isPlaying());
        assertEquals(teclado.getString(R.string.btn_pausar), tocar.getText().toString());
        tocar.performClick();
        assertFalse(GerenciadorAudio.mediaPlayerAtual.isPlaying());
        assertEquals(teclado.getString(R.string.btn_reproduzir), tocar.getText().toString());

        botao(raiz, R.string.btn_enviar).performClick();
        // Sharing goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        Intent escolha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg", envio.getType());
        // The MP3 is sent as a content URI under the app's provider authority rather than as a
        // file path.
        assertEquals("com.valratec.tecladoptbr.provider", ((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void textoEmAudioSemTextoComFalhaECancelado() throws Exception {
        entrarComo("vip", 1);
        abrirTeclado();
        clicar(R.id.btnTextoEmAudio);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        View raiz = dialogo.getWindow().getDecorView();
        TextView gerar = botao(raiz, R.string.btn_gerar_audio);
        gerar.performClick();
        assertEquals(teclado.getString(R.string.fala_sem_texto_audio), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, gerar.getVisibility());

        // The audio file cannot be written (a folder holds its name): the error shows and Gerar comes back.
        File mp3 = arquivoAudio();
        // A directory made at the MP3's own path makes writing the file fail.
        assertTrue(mp3.mkdirs());
        campo.setText("oi");
        gerar.performClick();
        GerenciadorAudio.threadRequisicaoAtual.join(10000);
        ocioso();
        // The result is unused; the call is here to look up the view that shows the error text.
        botao(raiz, R.string.fala_erro_audio);
        assertEquals(View.VISIBLE, gerar.getVisibility());
        // Unlike a success, a failure leaves the field's text in place.
        assertEquals("oi", texto());
        // The directory made above is empty, so delete removes it and the next request can write
        // the file.
        assertTrue(mp3.delete());

        campo.setText("oi de novo");
        gerar.performClick();
        // Cancel is clicked without waiting on the request thread, while the request started just
        // above has not been joined.
        botao(raiz, R.string.btn_cancelar).performClick();
        botao(raiz, R.string.fala_audio_cancelado);
        assertEquals(View.VISIBLE, gerar.getVisibility());
        assertEquals("oi de novo", texto());
        // The thread is captured before Voltar, so the join below waits on this request's thread
        // whatever the field holds afterwards.
        Thread pedido = GerenciadorAudio.threadRequisicaoAtual;
        botao(raiz, R.string.btn_voltar).performClick();
        pedido.join(10000);
        assertFalse(dialogo.isShowing());
        // Neither the cancelled request nor closing the dialog leaves the MP3 in the cache.
        assertFalse(mp3.exists());
    }

    private TextView botao(View raiz, int rotulo) { return acharTecla(raiz, teclado.getString(rotulo)); }

    /**
     * This is the cache path the tests expect the keyboard to write; the failure case blocks this
     * same path with a directory.
     */
    private static File arquivoAudio() { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "tts_temp_audio.mp3"); }
}
