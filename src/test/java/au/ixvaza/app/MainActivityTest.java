package au.ixvaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of MainActivity and LocalServer's own routes, through the activity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Sensor mag, acc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;
    private MainActivity.Bridge bridge;

    @Before public void start() {
        mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(mag);
        sensors().addSensor(acc);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        bridge = (MainActivity.Bridge) web.getJavascriptInterface("AndroidDA");
    }

    @After public void stop() throws Exception {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        Host.portFreed();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    @Test public void startLoadsTheLocalPageFromTheServer() throws Exception {
        assertNull(web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertEquals("http://127.0.0.1:47800/?t=" + LocalServer.TOKEN, web.getLastLoadedUrl());
        Host.Reply page = Host.call("GET", "/", null);
        assertEquals(200, page.code);
        assertEquals("text/html; charset=utf-8", page.conn.getContentType());
        assertTrue(page.body().contains("AndroidDA"));
    }

    @Test public void routesAnswerMissingUnknownAndFailing() throws Exception {
        assertEquals(404, Host.call("GET", "/nothing.js", null).code);
        Host.Reply hc = Host.call("GET", "/hc/zome/call", null);
        assertEquals(503, hc.code);
        assertEquals("Holochain is not available on Android yet", new JSONObject(hc.body()).getString("error"));
        assertEquals(404, Host.post("/api/nothing", "{}").code);
        Host.Reply broken = Host.post("/api/chat", "not json");
        assertEquals(503, broken.code);
        assertFalse(new JSONObject(broken.body()).getString("error").isEmpty());
    }

    @Test public void statusOnAFreshStart() throws Exception {
        Host.Reply r = Host.call("GET", "/api/status", null);
        assertEquals(200, r.code);
        JSONObject s = new JSONObject(r.body());
        assertFalse(s.getBoolean("llm"));
        assertTrue(s.getBoolean("tts"));
        assertFalse(s.getBoolean("hc"));
        assertTrue(s.getBoolean("android"));
        assertTrue(s.getString("voiceName").startsWith("Piper"));
        JSONObject models = s.getJSONObject("models");
        assertEquals(0, models.getJSONArray("installed").length());
        JSONObject dl = models.getJSONObject("download");
        assertEquals("idle", dl.getString("state"));
        assertEquals(0, dl.getInt("pct"));
        assertTrue(dl.isNull("size") && dl.isNull("error"));
        assertEquals(1117320736L, models.getJSONObject("sizes").getLong("1.5b"));
        assertEquals(2104932768L, models.getJSONObject("sizes").getLong("3b"));
        assertTrue(models.getString("source").startsWith("huggingface.co"));
    }

    private static Voice voice(String name, Locale locale, boolean network) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network,
                Collections.emptySet());
    }

    @Test public void systemSpeechPicksTheAussieMaleVoiceAndReportsEachUtterance() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge.speak("male", "too early", "early");
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals("window.__daTtsDone&&window.__daTtsDone(\"early\")", web.getLastEvaluatedJavascript());

        Locale au = new Locale("en", "AU");
        ShadowTextToSpeech.addVoice(voice("en-us-x-iom-local", Locale.US, false));
        ShadowTextToSpeech.addVoice(voice("en-au-x-aua-local", au, false));
        ShadowTextToSpeech.addVoice(voice("en-au-x-aub-network", au, true));
        ShadowTextToSpeech.addVoice(voice("fr-fr-x-male-local", Locale.FRANCE, false));
        ShadowTextToSpeech.addVoice(voice("en-gb-x-male-local", Locale.UK, false));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("{\"name\":\"en-au-x-aub-network\",\"male\":true}", bridge.ttsVoice());

        bridge.speak("male", "Crikey, a spike", "u1");
        assertEquals("Crikey, a spike", shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getUtteranceProgressListener().onDone("u1");
        assertEquals("window.__daTtsDone&&window.__daTtsDone(\"u1\")", web.getLastEvaluatedJavascript());
        shadowOf(tts).getUtteranceProgressListener().onError("u2");
        assertEquals("window.__daTtsDone&&window.__daTtsDone(\"u2\")", web.getLastEvaluatedJavascript());
        bridge.stop();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test public void meterReadsNineValuesAndFollowsTheLifeCycle() {
        assertEquals("{\"mag\":true,\"acc\":true,\"gyro\":false}", bridge.sensors());
        assertTrue(sensors().getListeners().isEmpty());
        bridge.sensorStart();
        assertEquals("", bridge.sensorRead());
        assertEquals(1, sensors().getListeners().size());
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(mag, new float[]{30f, -40f, 12.5f}).build());
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(acc, new float[]{0.5f, 0f, 9.8f}).build());
        assertEquals("30.0,-40.0,12.5,0.5,0.0,9.8,0.0,0.0,0.0", bridge.sensorRead());

        controller.pause();
        assertTrue(sensors().getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors().getListeners().size());
        assertEquals("", bridge.sensorRead());

        bridge.sensorStop();
        assertTrue(sensors().getListeners().isEmpty());
        controller.pause().resume();
        assertTrue(sensors().getListeners().isEmpty());
    }

    private static String png(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void diaryPagesGoOutAsContentUrisThroughOneChooser() throws Exception {
        byte[] one = {(byte) 0x89, 'P', 'N', 'G', 1}, two = {(byte) 0x89, 'P', 'N', 'G', 2};
        bridge.shareDiaryPage(png(one), "day 3/a", "Diary", "From the hunt");
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Diary", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("au.ixvaza.app.diary", uri.getAuthority());
        File saved = new File(activity.getCacheDir(), "diary/day_3_a.png");
        assertArrayEquals(one, Files.readAllBytes(saved.toPath()));

        bridge.clearDiaryPages();
        bridge.addDiaryPage(png(two), "p2");
        bridge.addDiaryPage(png(one), "p1");
        bridge.shareDiaryPages("All", "pages");
        Intent many = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        ArrayList<Uri> uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/p2.png") && uris.get(1).getPath().endsWith("/p1.png"));
        assertEquals(2, many.getClipData().getItemCount());

        bridge.clearDiaryPages();
        bridge.shareDiaryPages("None", "none");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A page's request for the microphone, as the WebView hands it to the chrome client. */
    static final class MicRequest extends PermissionRequest {
        String answer;

        @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:47800/"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant " + resources[0]; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test public void microphoneIsGrantedOrAskedFor() {
        MicRequest asked = new MicRequest();
        web.getWebChromeClient().onPermissionRequest(asked);
        assertNull(asked.answer);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, asked.answer);

        MicRequest refused = new MicRequest();
        web.getWebChromeClient().onPermissionRequest(refused);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("deny", refused.answer);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicRequest held = new MicRequest();
        web.getWebChromeClient().onPermissionRequest(held);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    }

    private static WebResourceRequest to(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void navigationStaysLocalAndDestroyFreesEverything() throws Exception {
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, to("https://example.com/ghosts")));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, to("http://127.0.0.1:47800/x.html")));

        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(Host.portFreed());
    }
}
