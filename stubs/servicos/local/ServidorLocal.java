// Stand-in for the remote services the keyboard calls (AI providers, VIP server, text to speech, media): one local HTTP server, and the run setting that points their https hosts at it.
package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorLocal {

    // JVM-wide state lives in system properties: Robolectric loads this class again in each
    // sandbox, but the server and the URL factory exist once per JVM.
    private static final String PROP_PORTA = "servidor.local.porta";
    /** Comma-separated keys that the AI routes refuse with 401 (also settable with -D). */
    public static final String PROP_RECUSADAS = "servidor.local.chavesRecusadas";

    // Only these https hosts come here; every other host keeps the JDK's own handler.
    private static final List<String> HOSTS = Arrays.asList(
            "generativelanguage.googleapis.com", "api.groq.com", "openrouter.ai",
            "ai-chat.servidor-vip.example", "ai-chat.shrishyamdevs.com",
            "tts-api.example", "midia-api.example");

    private static final String[] MODELOS_VIP = {"vip-local-rapido", "vip-local-preciso", "vip-local-leve"};

    // Colour names with one form for both genders, so "Figurinha azul" and "GIF azul" both read right.
    private static final String[][] CORES = {
            {"azul", "2196F3"}, {"verde", "4CAF50"}, {"rosa", "E91E63"},
            {"laranja", "FF9800"}, {"cinza", "9E9E9E"}, {"lilás", "B39DDB"}};

    private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)\\.mp3");
    private static final Pattern IMAGEM = Pattern.compile("/imagens/\\w+/([0-9A-Fa-f]{6})\\.gif");

    /**
     * Starts the server on 127.0.0.1 (ephemeral port) and sends the hosts above to it, once per
     * JVM; later calls only return the port.
     */
    public static synchronized int iniciar() throws IOException, InterruptedException {
        String salva = System.getProperty(PROP_PORTA);
        if (salva != null) return Integer.parseInt(salva);

        final HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ServidorLocal::atender);
        final int porta = servidor.getAddress().getPort();

        // Made before the factory, so it keeps the JDK's https handler for the other hosts.
        final URL padrao = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String host = u.getHost().toLowerCase();
                if (!HOSTS.contains(host)) return new URL(padrao, u.toString()).openConnection();
                return new URL("http", "127.0.0.1", porta, "/" + host + u.getFile()).openConnection(Proxy.NO_PROXY);
            }
        });

        // The dispatcher thread takes its daemon flag from the thread that starts it, so the
        // server does not keep the JVM alive.
        Thread partida = new Thread(servidor::start);
        partida.setDaemon(true);
        partida.start();
        partida.join();
        System.setProperty(PROP_PORTA, String.valueOf(porta));
        return porta;
    }

    /** From now on the AI routes answer 401 to this key. */
    public static void recusarChave(String chave) {
        String atuais = System.getProperty(PROP_RECUSADAS, "");
        System.setProperty(PROP_RECUSADAS, atuais.isEmpty() ? chave : atuais + "," + chave);
    }

    /** Accepts every non-empty key again. */
    public static void limparRecusas() {
        System.clearProperty(PROP_RECUSADAS);
    }

    private static boolean recusada(String chave) {
        return chave == null || chave.trim().isEmpty()
                || Arrays.asList(System.getProperty(PROP_RECUSADAS, "").split(",")).contains(chave);
    }

    // The path is /<host><original path>.
    private static void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath();
            int barra = caminho.indexOf('/', 1);
            String host = barra < 0 ? caminho.substring(1) : caminho.substring(1, barra);
            String rota = barra < 0 ? "/" : caminho.substring(barra);
            boolean post = "POST".equals(ex.getRequestMethod());
            Matcher audio = AUDIO.matcher(rota);
            Matcher imagem = IMAGEM.matcher(rota);

            if (host.equals("generativelanguage.googleapis.com") && post
                    && rota.startsWith("/v1beta/models/") && rota.endsWith(":generateContent")) {
                gemini(ex, rota.substring("/v1beta/models/".length(), rota.length() - ":generateContent".length()));
            } else if (post && (host.equals("api.groq.com") && rota.equals("/openai/v1/chat/completions")
                    || host.equals("openrouter.ai") && rota.equals("/api/v1/chat/completions"))) {
                String aut = ex.getRequestHeaders().getFirst("Authorization");
                String chave = aut != null && aut.startsWith("Bearer ") ? aut.substring(7) : "";
                if (recusada(chave)) json(ex, 401, new JSONObject().put("error", new JSONObject()
                        .put("message", "Invalid API Key").put("code", "invalid_api_key")));
                else chat(ex, "");
            } else if (host.startsWith("ai-chat.") && !post && rota.equals("/v1/models")) {
                JSONArray modelos = new JSONArray();
                for (String nome : MODELOS_VIP) modelos.put(new JSONObject().put("name", nome));
                json(ex, 200, new JSONObject().put("success", true).put("models", modelos));
            } else if (host.startsWith("ai-chat.") && post && rota.equals("/v1/chat/completions")) {
                // The VIP requests carry no key.
                chat(ex, MODELOS_VIP[0]);
            } else if (host.equals("tts-api.example") && post && rota.equals("/api/tts")) {
                String texto = lerJson(ex).optString("text");
                int caracteres = texto.codePointCount(0, texto.length());
                json(ex, 200, new JSONObject().put("ok", true)
                        .put("audio_url", "https://tts-api.example/audio/" + caracteres + ".mp3"));
            } else if (host.equals("tts-api.example") && !post && audio.matches()) {
                responder(ex, 200, "audio/mpeg", mp3Silencioso(Integer.parseInt(audio.group(1))));
            } else if (host.equals("midia-api.example") && !post
                    && (rota.equals("/api/figurinhas") || rota.equals("/api/gifs"))) {
                boolean gifs = rota.equals("/api/gifs");
                String tipo = gifs ? "gif" : "figurinha";
                JSONArray itens = new JSONArray();
                for (String[] cor : CORES) {
                    itens.put(new JSONObject().put("id", tipo + "_" + cor[1])
                            .put("url", "https://midia-api.example/imagens/" + tipo + "/" + cor[1] + ".gif")
                            .put("titulo", (gifs ? "GIF " : "Figurinha ") + cor[0]));
                }
                json(ex, 200, new JSONObject().put("ok", true).put("itens", itens));
            } else if (host.equals("midia-api.example") && !post && imagem.matches()) {
                responder(ex, 200, "image/gif", gifSolido(Integer.parseInt(imagem.group(1), 16)));
            } else {
                json(ex, 404, new JSONObject().put("error", "Rota desconhecida: " + ex.getRequestMethod() + " " + host + rota));
            }
        } catch (Exception e) {
            String erro = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            responder(ex, 400, "application/json; charset=utf-8", erro.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The key comes raw in the query, as the keyboard puts it there.
    private static void gemini(HttpExchange ex, String modelo) throws Exception {
        String chave = "";
        String consulta = ex.getRequestURI().getRawQuery();
        if (consulta != null) {
            for (String par : consulta.split("&")) if (par.startsWith("key=")) chave = par.substring(4);
        }
        if (recusada(chave)) {
            json(ex, 401, new JSONObject().put("error", new JSONObject()
                    .put("code", 401).put("message", "API key not valid").put("status", "UNAUTHENTICATED")));
            return;
        }
        JSONArray contents = lerJson(ex).getJSONArray("contents");
        String ultima = "";
        for (int i = 0; i < contents.length(); i++) {
            JSONObject c = contents.getJSONObject(i);
            if ("model".equals(c.optString("role"))) continue;
            StringBuilder sb = new StringBuilder();
            JSONArray parts = c.getJSONArray("parts");
            for (int k = 0; k < parts.length(); k++) sb.append(parts.getJSONObject(k).optString("text"));
            ultima = sb.toString();
        }
        JSONObject parte = new JSONObject().put("text", pontuar(ultima));
        JSONObject conteudo = new JSONObject().put("role", "model").put("parts", new JSONArray().put(parte));
        json(ex, 200, new JSONObject().put("modelVersion", modelo)
                .put("candidates", new JSONArray().put(new JSONObject().put("content", conteudo).put("finishReason", "STOP"))));
    }

    private static void chat(HttpExchange ex, String modeloPadrao) throws Exception {
        JSONObject pedido = lerJson(ex);
        JSONArray msgs = pedido.getJSONArray("messages");
        String ultima = "";
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if ("user".equals(m.optString("role"))) ultima = m.optString("content");
        }
        JSONObject msg = new JSONObject().put("role", "assistant").put("content", pontuar(ultima));
        json(ex, 200, new JSONObject().put("object", "chat.completion").put("model", pedido.optString("model", modeloPadrao))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg).put("finish_reason", "stop"))));
    }

    // The user's own text (after the last "TEXTO:" marker, without its quotes, when there is one),
    // trimmed, first letter capitalised, ending in a full stop.
    private static String pontuar(String mensagem) {
        int marca = mensagem.lastIndexOf("TEXTO:");
        String t = (marca >= 0 ? mensagem.substring(marca + 6) : mensagem).trim();
        if (marca >= 0 && t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1).trim();
        if (t.isEmpty()) return t;
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetter(t.charAt(i))) {
                t = t.substring(0, i) + Character.toUpperCase(t.charAt(i)) + t.substring(i + 1);
                break;
            }
        }
        return ".!?…".indexOf(t.charAt(t.length() - 1)) >= 0 ? t : t + ".";
    }

    // Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono; 417 bytes, about 26 ms each),
    // three per character of text.
    private static byte[] mp3Silencioso(int caracteres) {
        int quadros = Math.max(1, caracteres * 3);
        byte[] mp3 = new byte[quadros * 417];
        for (int i = 0; i < quadros; i++) {
            mp3[i * 417] = (byte) 0xFF;
            mp3[i * 417 + 1] = (byte) 0xFB;
            mp3[i * 417 + 2] = (byte) 0x90;
            mp3[i * 417 + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    private static byte[] gifSolido(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", saida);
        return saida.toByteArray();
    }

    private static JSONObject lerJson(HttpExchange ex) throws Exception {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, JSONObject corpo) throws IOException {
        responder(ex, status, "application/json; charset=utf-8", corpo.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }
}
