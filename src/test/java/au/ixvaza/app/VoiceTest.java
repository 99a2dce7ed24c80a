package au.ixvaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Piper voice on the stand-in voice model, and speech to text without a Vosk model. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ActivityController<MainActivity> controller;

    @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); }

    @After public void stop() throws Exception {
        controller.pause().stop().destroy();
        Host.portFreed();
    }

    @Test public void voiceTurnsPhonemesIntoFloatAudio() throws Exception {
        assertTrue(Host.status().getBoolean("voice"));
        Host.Reply r = Host.post("/api/voice", "{\"ph\":\"ɡˈʊdeɪ mˈeɪt\",\"speaker\":5,\"speed\":1.0}");
        assertEquals(200, r.code);
        assertEquals("16000", r.conn.getHeaderField("x-sample-rate"));
        assertTrue(Long.parseLong(r.conn.getHeaderField("x-synth-ms")) >= 0);
        assertEquals(0, r.bytes.length % 4);
        FloatBuffer samples = ByteBuffer.wrap(r.bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        // "^_" then each of the 12 symbols with a pad, then "$": 27 ids of 800 samples each
        assertEquals(27 * 800, samples.remaining());
        float peak = 0;
        while (samples.hasRemaining()) peak = Math.max(peak, Math.abs(samples.get()));
        assertTrue("not silent: " + peak, peak > 0.5f);

        assertEquals(0, Host.post("/api/voice", "{\"ph\":\"\"}").bytes.length);
        assertEquals(0, Host.post("/api/voice", "{\"ph\":\"42#\"}").bytes.length);
    }

    @Test public void speechToTextIsNotReadyWithoutAModel() throws Exception {
        byte[] wav = new byte[44 + 3200];
        wav[24] = (byte) 0x80; wav[25] = 0x3e; // 16000 Hz
        Host.Reply r = Host.call("POST", "/api/stt", wav);
        assertEquals(503, r.code);
        assertEquals("speech engine not ready", new JSONObject(r.body()).getString("error"));
    }
}
