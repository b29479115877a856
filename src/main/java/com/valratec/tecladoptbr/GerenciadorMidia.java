/*
 * Fetches a JSON list of media items over HTTP on a new background thread and hands either the
 * parsed list or an error message to a MidiaCallback on the main thread. carregarFigurinhas and
 * carregarGifs differ only in the endpoint and the empty-list message they pass to carregar. Each
 * call starts its own thread and Handler, so calls share no state.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the sticker and GIF lists from the media API and hands them back on the main thread.
 */
public class GerenciadorMidia {

    public static class MidiaObjeto {
        public String id, urlImagem, tituloAcessivel;

        public MidiaObjeto(String id, String urlImagem, String tituloAcessivel) {
            this.id = id;
            this.urlImagem = urlImagem;
            this.tituloAcessivel = tituloAcessivel;
        }

        // ArrayAdapter shows toString, so the item reads as its title.
        @Override public String toString() { return tituloAcessivel; }
    }

    /**
     * Both methods are called through a Handler on the main looper, so implementations can update
     * views directly.
     */
    public interface MidiaCallback {
        void onSucesso(ArrayList<MidiaObjeto> lista);
        void onErro(String erro);
    }

    public static void carregarFigurinhas(Context context, MidiaCallback callback) {
        carregar("https://midia-api.example/api/figurinhas", "Nenhuma figurinha encontrada", callback);
    }

    public static void carregarGifs(Context context, MidiaCallback callback) {
        carregar("https://midia-api.example/api/gifs", "Nenhum GIF encontrado", callback);
    }

    /**
     * Expects {"ok":true,"itens":[{"id","url","titulo"}]}. A failed request, a status other than
     * 200, ok false or an empty list all end in onErro.
     */
    private static void carregar(final String endereco, final String msgVazia, final MidiaCallback callback) {
        // Bound to the main looper rather than the caller's thread, so carregar can be called from
        // any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // Kept as the message when the status is 200 but "ok" is false or absent.
                String erro = "Erro ao carregar mídias";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(endereco).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        JSONObject json = new JSONObject(sb.toString());
                        JSONArray itens = json.optJSONArray("itens");
                        // Example: {"ok":true,"itens":[]} fails this test and gets msgVazia below,
                        // while {"ok":false} keeps the generic message.
                        if (json.optBoolean("ok", false) && itens != null && itens.length() > 0) {
                            final ArrayList<MidiaObjeto> lista = new ArrayList<>();
                            for (int i = 0; i < itens.length(); i++) {
                                JSONObject item = itens.getJSONObject(i);
                                // optString yields an empty string for a missing key, so an item
                                // without "url" is still added.
                                lista.add(new MidiaObjeto(item.optString("id"), item.optString("url"), item.optString("titulo")));
                            }
                            handler.post(new Runnable() {
                                public void run() { callback.onSucesso(lista); }
                            });
                            // Returning here skips the error post below, so a successful request
                            // never also reports an error.
                            return;
                        }
                        if (json.optBoolean("ok", false)) erro = msgVazia;
                    } else {
                        erro = "Erro no servidor de mídias";
                    }
                } catch (Exception e) {
                    // Also reached on a connect or read timeout (10 s each), malformed JSON, or a
                    // non-object entry in "itens", so a partly built list is dropped.
                    erro = "Sem conexão com o servidor de mídias";
                }
                final String msg = erro;
                handler.post(new Runnable() {
                    public void run() { callback.onErro(msg); }
                });
            }
        }).start();
    }
}
