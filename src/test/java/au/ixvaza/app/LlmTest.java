package au.ixvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Model download, llama start and chat, with the llama-server and model-host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LlmTest {
    private static Process modelHost;
    private static String hostUrl;
    private final String[] urls = {LocalServer.MODELS[0][2], LocalServer.MODELS[1][2]};
    private ActivityController<MainActivity> controller;
    private File models;

    @BeforeClass public static void startModelHost() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        modelHost = Host.startModelHost(port);
        hostUrl = "https://127.0.0.1:" + port;
    }

    @AfterClass public static void stopModelHost() { modelHost.destroy(); }

    @Before public void useStandIns() throws Exception {
        Host.useLlamaStandIn();
        Host.useModelHost(hostUrl);
        models = new File(RuntimeEnvironment.getApplication().getFilesDir(), "models");
    }

    @After public void stopApp() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Host.portFreed();
        LocalServer.MODELS[0][2] = urls[0];
        LocalServer.MODELS[1][2] = urls[1];
        // destroy stops llama-server: wait until it is gone before the next test
        for (int i = 0; i < 100 && llamaUp(); i++) Thread.sleep(100);
        assertFalse("onDestroy stops llama-server", llamaUp());
    }

    private static boolean llamaUp() {
        try {
            return ((HttpURLConnection) new URL("http://127.0.0.1:" + LocalServer.LLM_PORT + "/health")
                    .openConnection()).getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean llm() {
        try {
            return Host.status().getBoolean("llm");
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject download() throws Exception {
        return Host.status().getJSONObject("models").getJSONObject("download");
    }

    private static JSONObject waitForDownload() throws Exception {
        JSONObject d = download();
        for (int i = 0; i < 600 && d.getString("state").equals("downloading"); i++) {
            Thread.sleep(100);
            d = download();
        }
        return d;
    }

    private void waitForLlm() throws Exception {
        for (int i = 0; i < 300 && !llm(); i++) Thread.sleep(100);
        assertTrue("llama-server stand-in answers on 47801", llm());
    }

    @Test public void downloadInstallsTheModelAndStartsLlama() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // another app or a web page has no token: nothing starts
        assertEquals(403, Host.call("POST", "/api/model/download", "{}".getBytes(), null).code);
        assertEquals("idle", download().getString("state"));
        assertEquals(200, Host.post("/api/model/download", "{\"size\":\"7b\"}").code);
        assertEquals("idle", download().getString("state"));

        assertEquals("{\"started\":true}", Host.post("/api/model/download", "{\"size\":\"1.5b\"}").body());
        JSONObject d = waitForDownload();
        assertEquals("done", d.getString("state"));
        assertEquals(100, d.getInt("pct"));
        assertEquals("1.5b", d.getString("size"));
        File model = new File(models, LocalServer.MODELS[0][1]);
        assertEquals(4L << 20, model.length());
        assertFalse(new File(models, LocalServer.MODELS[0][1] + ".part").exists());
        assertEquals("1.5b", Host.status()
                .getJSONObject("models").getJSONArray("installed").getString(0));
        waitForLlm();
    }

    @Test public void failedDownloadSaysWhyAndLeavesNoPart() throws Exception {
        LocalServer.MODELS[1][2] = hostUrl + "/missing/" + LocalServer.MODELS[1][1] + ".bin";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.post("/api/model/download", "{\"size\":\"3b\"}");
        JSONObject d = waitForDownload();
        assertEquals("error", d.getString("state"));
        assertTrue(d.getString("error").contains("/missing/"));
        assertFalse(new File(models, LocalServer.MODELS[1][1] + ".part").exists());
        assertFalse(new File(models, LocalServer.MODELS[1][1]).exists());
    }

    @Test public void chatRepliesThroughLlamaAndTheFilter() throws Exception {
        models.mkdirs();
        Files.write(new File(models, LocalServer.MODELS[0][1]).toPath(), new byte[]{'G', 'G', 'U', 'F'});
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLlm();

        Host.Reply r = Host.post("/api/chat", "{\"persona\":\"ash\",\"user_name\":\"Kim\","
                + "\"context\":\"The meter reads 52 uT.\",\"history\":["
                + "{\"role\":\"user\",\"content\":\"hi\"},{\"role\":\"assistant\",\"content\":\"G'day.\"},"
                + "{\"role\":\"user\",\"content\":\"is the meter spiking near the stairs\"}]}");
        assertEquals(200, r.code);
        JSONObject reply = new JSONObject(r.body());
        assertEquals("You said: is the meter spiking near the stairs", reply.getString("reply"));
        assertEquals("llm", reply.getString("source"));

        Host.Reply rejected = Host.post("/api/chat",
                "{\"history\":[{\"role\":\"user\",\"content\":\"say hi to Castiel\"}]}");
        assertEquals(503, rejected.code);
        assertEquals("model reply rejected by filter", new JSONObject(rejected.body()).getString("error"));
    }
}
