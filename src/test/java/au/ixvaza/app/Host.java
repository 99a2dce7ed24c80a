package au.ixvaza.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the tests and the launcher: HTTP to the app's server, and the stand-ins in stubs/. */
final class Host {
    private Host() {}

    static final class Reply {
        int code;
        byte[] bytes;
        HttpURLConnection conn;

        String body() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    /** One request to the app's server on 127.0.0.1:47800, with the token the page has. */
    static Reply call(String method, String path, byte[] body) throws Exception {
        return call(method, path, body, LocalServer.TOKEN);
    }

    static Reply call(String method, String path, byte[] body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + LocalServer.PORT + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("x-da-token", token);
        c.setReadTimeout(60000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        Reply r = new Reply();
        r.conn = c;
        r.code = c.getResponseCode();
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.bytes = in == null ? new byte[0] : in.readAllBytes();
        return r;
    }

    /** After destroy: the JVM frees a closed server port once its accepting thread has left accept. */
    static boolean portFreed() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (ServerSocket s = new ServerSocket(LocalServer.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
                return true;
            } catch (IOException inUse) {
                Thread.sleep(20);
            }
        }
        return false;
    }

    /** GET /api/status as JSON. */
    static JSONObject status() throws Exception {
        return new JSONObject(call("GET", "/api/status", null).body());
    }

    static Reply post(String path, String json) throws Exception {
        return call("POST", path, json.getBytes(StandardCharsets.UTF_8));
    }

    /** LocalServer starts nativeLibraryDir/libllama-server.so: here the llama-server stand-in. */
    static void useLlamaStandIn() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/llama-server").getAbsolutePath();
    }

    /** Points the model urls at the model-host stand-in and trusts its self-signed certificate. */
    static void useModelHost(String base) throws Exception {
        for (String[] m : LocalServer.MODELS) m[2] = base + "/" + m[1];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/model-host/model-host.p12")) {
            ks.load(in, "stand-in".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Starts the model-host stand-in as the README's start command does, once it listens. */
    static Process startModelHost(int port) throws Exception {
        Process p = new ProcessBuilder("java", "stubs/model-host/ModelHost.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (line == null || !line.contains("model host")) throw new IllegalStateException("model host: " + line);
        return p;
    }
}
