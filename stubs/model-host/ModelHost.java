/*
 * Stand-in for the model download host, which can't be had here. HTTPS on a loopback port with
 * the self-signed certificate for 127.0.0.1 in model-host.p12 beside this file. Any file name
 * ending in .gguf is answered with a placeholder body of a few MB, sent in chunks so that the
 * app's progress moves; other names get 404, as a host answers for a file it lacks.
 * Run: java stubs/model-host/ModelHost.java [port] [key store]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ModelHost {
    static final int CHUNK = 64 * 1024, CHUNKS = 64; // 4 MB

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47810;
        String store = args.length > 1 ? args[1] : "stubs/model-host/model-host.p12";
        char[] pass = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath();
            name = name.substring(name.lastIndexOf('/') + 1);
            if (!name.endsWith(".gguf")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] line = ("placeholder for " + name + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] chunk = new byte[CHUNK];
            for (int i = 0; i < CHUNK; i++) chunk[i] = line[i % line.length];
            ex.getResponseHeaders().set("content-type", "application/octet-stream");
            ex.sendResponseHeaders(200, (long) CHUNK * CHUNKS);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < CHUNKS; i++) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("model host stand-in on https://127.0.0.1:" + port + "/");
    }
}
