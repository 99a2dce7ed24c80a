/*
 * Runs a small HTTP server on a loopback port that serves the bundled web UI from assets and a
 * JSON API for chat, speech-to-text, speech synthesis and model downloads. start() binds the
 * socket, then spawns an accept loop and two background threads: one launches the language-model
 * child process and one unpacks and loads the speech-recognition model. handle() parses each
 * connection and routes it to one handler, which writes a complete response ending with
 * connection: close. Chat requests are forwarded over HTTP to the child process on a second
 * loopback port. Download progress lives in volatile fields that the download thread writes and
 * status() reads, and ensureLlm() and startDownload() share this object's monitor.
 */
package au.ixvaza.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Tiny http server on a fixed localhost port.
 *
 * Holochain is not available on Android: every /hc/* route answers 503.
 */
final class LocalServer {
    /**
     * Both ports are loopback-only: PORT is this server's socket, and LLM_PORT is the child
     * process that chat() and llmAlive() reach over HTTP.
     */
    static final int PORT = 47800;
    static final int LLM_PORT = 47801;
    // MainActivity hands this to its page in the url; every POST must carry it as x-da-token.
    static final String TOKEN = java.util.UUID.randomUUID().toString();

    /**
     * installed() walks this array in order, so when ensureLlm() falls back to have.get(0) the
     * earliest installed entry wins. m[3] is parsed as a long both for status() and as the
     * download total when the server sends no length.
     */
    static final String[][] MODELS = {
        // name, file, url, byte size (shown so people know what they are getting)
        {"1.5b", "qwen2.5-1.5b-instruct-q4_k_m.gguf",
         "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf",
         "1117320736"},
        {"3b", "qwen2.5-3b-instruct-q4_k_m.gguf",
         "https://huggingface.co/Qwen/Qwen2.5-3B-Instruct-GGUF/resolve/main/qwen2.5-3b-instruct-q4_k_m.gguf",
         "2104932768"},
    };

    private final Context ctx;
    private final File modelsDir, voskDir;
    private final AussieVoice voice;
    private ServerSocket socket;
    private Model vosk; // null until the model files are unpacked & loaded
    /**
     * Child process started by ensureLlm() and destroyed by stop(); it stays null if no model is
     * installed or the launch failed.
     */
    private Process llama;
    // Download state lives here, not in the UI.
    private volatile String dlState = "idle", dlError = null, dlSize = null;
    /**
     * Percent from 0 to 100 of the current download, reset to 0 when a new download begins.
     */
    private volatile int dlPct = 0;

    /**
     * Keeps the application context rather than the one passed in, and only derives paths here;
     * nothing is created on disk until a download or the speech-model unpack runs.
     */
    LocalServer(Context context) {
        ctx = context.getApplicationContext();
        modelsDir = new File(ctx.getFilesDir(), "models");
        voskDir = new File(ctx.getFilesDir(), "vosk-model-small-en-us-0.15");
        voice = new AussieVoice(ctx);
    }

    void start() throws IOException {
        socket = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    // Each accepted connection gets its own thread, so a slow chat request does
                    // not hold up other requests.
                    final Socket s = socket.accept();
                    new Thread(() -> handle(s)).start();
                } catch (IOException e) { return; } // closed on stop
            }
        }, "da-http").start();
        // Model load is slow; do not hold the activity open for it.
        new Thread(this::ensureLlm, "da-llm-start").start();
        new Thread(this::prepareVosk, "da-vosk-init").start();
    }

    void stop() {
        // Closing the socket makes the blocked accept() throw, which ends the da-http loop; the
        // child process is destroyed only if this object started it.
        try { socket.close(); } catch (Exception e) { }
        if (llama != null) llama.destroy();
    }

    // ---- llama ----------------------------------------------------------

    private File modelFile(String[] m) { return new File(modelsDir, m[1]); }

    private List<String> installed() {
        List<String> out = new ArrayList<>();
        for (String[] m : MODELS) if (modelFile(m).exists()) out.add(m[0]);
        return out;
    }

    /** Launch the llama-server binary, shipped as a JNI lib in
     *  nativeLibraryDir, as a child process on a loopback port. */
    synchronized void ensureLlm() {
        // The first check covers a process this object started; the health probe then covers a
        // server already answering on LLM_PORT that this object did not start.
        if (llama != null && llama.isAlive()) return;
        if (llmAlive()) return; // one is already running
        List<String> have = installed();
        if (have.isEmpty()) return;
        // Pick by core count: 3b only with 6+ cores
        String pick = have.contains("3b")
            && Runtime.getRuntime().availableProcessors() >= 6
            ? "3b" : have.get(0);
        // With both models installed and 8 cores, pick is 3b. With both installed and 4 cores, it
        // falls back to have.get(0), the 1.5b entry. With only 3b installed, 3b is chosen either
        // way.
        for (String[] m : MODELS) {
            if (!m[0].equals(pick)) continue;
            try {
                File binary = new File(ctx.getApplicationInfo().nativeLibraryDir,
                    "libllama-server.so");
                // Cores minus 2, kept between 2 and 4
                int threads = Math.max(2, Math.min(4,
                    Runtime.getRuntime().availableProcessors() - 2));
                // Thread count example: 8 cores give min(4, 6) = 4, 5 cores give 3, and 4 or fewer
                // give 2. The server gets a 3072-token context and no web UI, and its stdout and
                // stderr are merged into llama.log, which is overwritten on each launch.
                ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath(),
                    "-m", modelFile(m).getAbsolutePath(),
                    "--host", "127.0.0.1", "--port", String.valueOf(LLM_PORT),
                    "-c", "3072", "-t", String.valueOf(threads),
                    "--no-webui");
                pb.directory(ctx.getFilesDir());
                pb.redirectErrorStream(true);
                pb.redirectOutput(new File(ctx.getFilesDir(), "llama.log"));
                llama = pb.start();
            } catch (Exception e) { Log.w("IxvaZa", "llama start failed", e); }
            // Returns after the matching entry whether or not the launch succeeded, so a failed
            // start is only logged and is tried again on the next ensureLlm() call.
            return;
        }
    }

    /**
     * Probes GET /health with 800 ms timeouts; any connect failure, timeout or non-200 code counts
     * as not alive.
     */
    private boolean llmAlive() {
        try {
            HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + LLM_PORT + "/health").openConnection();
            c.setConnectTimeout(800); c.setReadTimeout(800);
            int code = c.getResponseCode();
            c.disconnect();
            return code == 200;
        } catch (Exception e) { return false; }
    }

    // ---- download -------------------------------------------------------

    /** Downloads the chosen model from its url into modelsDir on a
     *  background thread. */
    private synchronized void startDownload(String size) {
        // Only one download runs at a time: a second request while one is running is ignored, and
        // an unknown size is also ignored, yet the caller still answers started: true.
        if ("downloading".equals(dlState)) return;
        String[] found = null;
        for (String[] m : MODELS) if (m[0].equals(size)) found = m;
        if (found == null) return;
        final String[] m = found;
        // State moves from idle to downloading to done or error. It is set before the thread
        // starts, so a status poll made right after the request already sees downloading at 0
        // percent.
        dlState = "downloading"; dlPct = 0; dlSize = size; dlError = null;
        new Thread(() -> {
            // Bytes go to a .part file and are renamed into place only after the stream ends, so
            // installed(), which checks the final name, never counts a partial model.
            File part = new File(modelsDir, m[1] + ".part");
            try {
                modelsDir.mkdirs();
                HttpsURLConnection c = (HttpsURLConnection)
                    new URL(m[2]).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(30000);
                // Uses the server's Content-Length when it is known; otherwise the size listed in
                // MODELS becomes the progress total.
                long total = c.getContentLengthLong() > 0
                    ? c.getContentLengthLong() : Long.parseLong(m[3]);
                try (java.io.InputStream in = c.getInputStream();
                     OutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    long got = 0; int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); got += n;
                        // Example: 558660368 bytes received of 1117320736 gives 50.
                        dlPct = (int) (got * 100 / total);
                    }
                }
                // renameTo returns false rather than throwing, so the failure is turned into an
                // exception to reach the error path.
                if (!part.renameTo(modelFile(m))) throw new IOException("rename failed");
                dlState = "done";
                // ensureLlm() returns at once if a server is already running, so a model
                // downloaded while another runs is not loaded until that process is gone.
                ensureLlm(); // start it now that a model is installed
            } catch (Exception e) {
                // On any failure the partial file is removed and the message is kept for status();
                // a null message becomes the text "null".
                dlState = "error"; dlError = String.valueOf(e.getMessage());
                part.delete();
            }
        }, "da-download").start();
    }

    // ---- vosk -----------------------------------------------------------

    private synchronized void prepareVosk() {
        try {
            // am/final.mdl serves as the marker that the model tree was unpacked; if it is absent,
            // the whole asset folder is copied before loading.
            if (!new File(voskDir, "am/final.mdl").exists())
                copyAssets("vosk-model-small-en-us-0.15", voskDir);
            // Throwable is caught, so any load failure leaves vosk null, and stt() then answers
            // 503 with "speech engine not ready".
            vosk = new Model(voskDir.getAbsolutePath());
        } catch (Throwable e) {
            Log.w("IxvaZa", "vosk init failed", e);
        }
    }

    private void copyAssets(String from, File to) throws IOException {
        android.content.res.AssetManager am = ctx.getAssets();
        // AssetManager.list gives no children for a plain file, so a null or empty list is copied
        // as a file; otherwise the directory is created and each child is copied recursively.
        String[] kids = am.list(from);
        if (kids == null || kids.length == 0) {
            to.getParentFile().mkdirs();
            try (java.io.InputStream in = am.open(from);
                 OutputStream out = new java.io.FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return;
        }
        to.mkdirs();
        for (String k : kids) copyAssets(from + "/" + k, new File(to, k));
    }

    // ---- http -----------------------------------------------------------

    private void handle(Socket s) {
        // try-with-resources closes the socket after the response, which matches the connection:
        // close header every writer sends.
        try (Socket sock = s) {
            // Reads block for at most 60 s; a timeout throws, and the outer catch drops the
            // connection.
            sock.setSoTimeout(60000);
            java.io.InputStream in = new java.io.BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            // The request line is "METHOD PATH VERSION"; a line without a space fails on parts[1]
            // and lands in the outer catch.
            String[] parts = line.split(" ");
            String method = parts[0], path = parts[1];
            int len = 0;
            String token = null;
            // Headers are read up to the blank line, and only Content-Length and x-da-token are
            // used, matched case-insensitively; the substring offsets 15 and 11 are the lengths of
            // those two prefixes.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    len = Integer.parseInt(line.substring(15).trim());
                if (line.toLowerCase(Locale.ROOT).startsWith("x-da-token:"))
                    token = line.substring(11).trim();
            }
            // The body is capped at 8,000,000 bytes and is empty without a Content-Length; if the
            // stream ends early, the unread tail stays zero bytes.
            byte[] body = new byte[Math.min(len, 8_000_000)];
            int got = 0, n;
            while (got < body.length && (n = in.read(body, got, body.length - got)) >= 0)
                got += n;

            OutputStream out = sock.getOutputStream();
            int q = path.indexOf('?');
            // The query string is stripped before routing, so /api/status?x=1 matches /api/status.
            String p = q >= 0 ? path.substring(0, q) : path;
            // Any handler exception, including a malformed JSON body or a failed call to the
            // model, becomes a 503 carrying the exception message.
            try {
                // The token check comes first, so a POST without the matching token gets 403
                // before any route runs; GET routes need no token.
                if (method.equals("POST") && !TOKEN.equals(token))
                    json(out, 403, new JSONObject().put("error", "forbidden"));
                else if (method.equals("GET") && p.equals("/api/status"))
                    json(out, 200, status());
                else if (method.equals("POST") && p.equals("/api/chat"))
                    chat(out, new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
                else if (method.equals("POST") && p.equals("/api/stt"))
                    stt(out, body);
                else if (method.equals("POST") && p.equals("/api/voice"))
                    voice(out, new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
                else if (method.equals("POST") && p.equals("/api/model/download")) {
                    // A missing size defaults to 1.5b.
                    startDownload(new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8))
                        .optString("size", "1.5b"));
                    json(out, 200, new JSONObject().put("started", true));
                }
                else if (p.startsWith("/hc/"))
                    json(out, 503, new JSONObject().put("error",
                        "Holochain is not available on Android yet"));
                else if (method.equals("GET"))
                    asset(out, p.equals("/") ? "index.html" : p.substring(1));
                else json(out, 404, new JSONObject().put("error", "not found"));
            } catch (Exception e) {
                // Honest error body; a hung connection is the worst outcome.
                json(out, 503, new JSONObject().put("error",
                    String.valueOf(e.getMessage())));
            }
            out.flush();
        } catch (Exception e) { /* connection failed; nothing to do */ }
    }

    /**
     * Called by polling clients; besides reporting download progress it probes the model server on
     * every call, which can take up to 800 ms when nothing answers.
     */
    private JSONObject status() throws Exception {
        JSONObject download = new JSONObject()
            .put("state", dlState).put("pct", dlPct)
            .put("size", dlSize == null ? JSONObject.NULL : dlSize)
            .put("error", dlError == null ? JSONObject.NULL : dlError);
        JSONObject sizes = new JSONObject();
        // These are the byte counts listed in MODELS, not what the server reports.
        for (String[] m : MODELS) sizes.put(m[0], Long.parseLong(m[3]));
        JSONObject models = new JSONObject()
            .put("installed", new JSONArray(installed()))
            .put("download", download)
            .put("sizes", sizes)
            .put("source", "huggingface.co/Qwen (original upstream; "
                + "downloaded straight to this phone)");
        // Finished downloading: load it now rather than a page-refresh later.
        if ("done".equals(dlState)) ensureLlm();
        // stt is true only once prepareVosk() has finished loading; llm reflects the live health
        // probe, not whether a process was started.
        return new JSONObject()
            .put("llm", llmAlive()).put("tts", true)
            .put("stt", vosk != null)
            .put("hc", false).put("android", true)
            .put("voice", voice.available())
            .put("voiceName", "Piper en_AU-librivox (book reader's Aussie narrator)")
            .put("models", models);
    }

    private void chat(OutputStream out, JSONObject req) throws Exception {
        String persona = req.optString("persona", "sidekick");
        // The first message is the system prompt from Personas; a JSON null user_name is caught by
        // isNull and passed on as null.
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "system")
            .put("content", Personas.system(persona,
                req.isNull("user_name") ? null : req.optString("user_name", null),
                req.optString("context", ""), req.optString("facts", ""))));
        JSONArray h = req.optJSONArray("history");
        if (h != null) {
            // Only the last 10 entries are considered; with 25 turns, i starts at 15. Turns with
            // other roles or empty content are dropped and content is cut to 600 chars, so fewer
            // than 10 turns may be sent.
            for (int i = Math.max(0, h.length() - 10); i < h.length(); i++) {
                JSONObject turn = h.getJSONObject(i);
                String role = turn.optString("role");
                String content = turn.optString("content");
                if ((role.equals("user") || role.equals("assistant"))
                    && !content.isEmpty()) {
                    if (content.length() > 600) content = content.substring(0, 600);
                    messages.put(new JSONObject().put("role", role).put("content", content));
                }
            }
        }
        JSONObject body = new JSONObject().put("messages", messages)
            .put("max_tokens", 110).put("temperature", 0.85)
            .put("top_p", 0.9).put("repeat_penalty", 1.15);

        // Up to two generations: when Personas.clean returns null the same request is sent again,
        // and two rejections give 503. Network or parse errors are not retried here and surface as
        // handle()'s 503.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + LLM_PORT + "/v1/chat/completions")
                    .openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            c.setConnectTimeout(2000); c.setReadTimeout(90000);
            c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] resp = readAll(c.getInputStream());
            // Takes the first choice's message content; a missing field throws JSONException.
            String text = new JSONObject(new String(resp, java.nio.charset.StandardCharsets.UTF_8))
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content");
            String clean = Personas.clean(text);
            if (clean != null) {
                json(out, 200, new JSONObject().put("reply", clean).put("source", "llm"));
                return;
            }
        }
        json(out, 503, new JSONObject().put("error", "model reply rejected by filter"));
    }

    private void voice(OutputStream out, JSONObject req) throws Exception {
        // Input text is capped at 2000 chars, a speaker outside 0–9 falls back to 5, and speed is
        // clamped, so 2.0 becomes 1.6 and 0.3 becomes 0.6.
        String ph = req.optString("ph", "");
        if (ph.length() > 2000) ph = ph.substring(0, 2000);
        int speaker = req.optInt("speaker", 5);
        if (speaker < 0 || speaker > 9) speaker = 5;
        float speed = (float) Math.max(0.6, Math.min(1.6, req.optDouble("speed", 0.96)));
        byte[] wav = AussieVoice.toBytes(voice.synth(ph, speaker, speed));
        // Sends raw audio bytes rather than JSON; the sample rate and synthesis time travel in
        // custom headers.
        out.write(("HTTP/1.1 200 OK\r\n"
            + "content-type: application/octet-stream\r\n"
            + "x-sample-rate: " + voice.sampleRate() + "\r\n"
            + "x-synth-ms: " + voice.lastMs + "\r\n"
            + "cache-control: no-store\r\n"
            + "content-length: " + wav.length + "\r\nconnection: close\r\n\r\n").getBytes());
        out.write(wav);
    }

    private void stt(OutputStream out, byte[] wav) throws Exception {
        if (vosk == null) throw new IOException("speech engine not ready");
        // Reads the sample rate little-endian from bytes 24–27 of the WAV header; for example,
        // 0x80 0x3E 0x00 0x00 gives 16000.
        int sampleRate = (wav[24] & 0xff) | (wav[25] & 0xff) << 8
            | (wav[26] & 0xff) << 16 | (wav[27] & 0xff) << 24;
        String text;
        try (Recognizer rec = new Recognizer(vosk, sampleRate)) {
            // Skip the 44-byte canonical wav header
            for (int i = 44; i + 1 < wav.length; i += 8000) {
                // Feeds the audio in 8000-byte chunks. & ~1 rounds each length down to even so a
                // 16-bit sample is never split, so a 4001-byte tail sends 4000.
                int len = Math.min(8000, wav.length - i) & ~1;
                rec.acceptWaveForm(java.util.Arrays.copyOfRange(wav, i, i + len), len);
            }
            JSONObject r = new JSONObject(rec.getFinalResult());
            text = r.optString("text", "");
        }
        json(out, 200, new JSONObject().put("text", text));
    }

    private void asset(OutputStream out, String path) throws IOException {
        // Paths resolve under the ui/ asset folder, so / becomes ui/index.html.
        try (java.io.InputStream in = ctx.getAssets().open("ui/" + path)) {
            byte[] b = readAll(in);
            String type = path.endsWith(".html") ? "text/html; charset=utf-8"
                : path.endsWith(".js") ? "text/javascript; charset=utf-8"
                : path.endsWith(".css") ? "text/css; charset=utf-8"
                : "application/octet-stream";
            out.write(("HTTP/1.1 200 OK\r\ncontent-type: " + type
                + "\r\ncache-control: no-store\r\ncontent-length: " + b.length
                + "\r\nconnection: close\r\n\r\n").getBytes());
            out.write(b);
        } catch (java.io.FileNotFoundException e) {
            // A missing asset answers 404 with an empty body; other IO errors propagate to
            // handle().
            out.write("HTTP/1.1 404 Not Found\r\ncontent-length: 0\r\nconnection: close\r\n\r\n".getBytes());
        }
    }

    private void json(OutputStream out, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The reason phrase is a fixed X; clients go by the numeric status.
        out.write(("HTTP/1.1 " + status + " X\r\ncontent-type: application/json"
            + "\r\ncache-control: no-store\r\ncontent-length: " + b.length
            + "\r\nconnection: close\r\n\r\n").getBytes());
        out.write(b);
    }

    private static String readLine(java.io.InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r') sb.append((char) c);
        // Ends at \n and drops every \r. It returns null only when the stream ends before any
        // byte, so a final line without \n is still returned.
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        // Buffers the whole stream in memory, reading until read returns 0 or less.
        return b.toByteArray();
    }
}
