/*
 * Hosts a full-screen WebView that loads its page from a local server on the loopback address and
 * gives that page native features through a JavaScript bridge named AndroidDA. The page can queue
 * speech in an automatically chosen English voice, poll magnetometer, accelerometer and gyroscope
 * readings, and export PNG diary pages through the system share sheet. Sensor callbacks write into
 * one shared float array, and the bridge reads it under the same lock. The sensing flag records
 * whether the page asked for readings, so pause and resume only touch listeners while it is set.
 * Finished and failed utterances are both reported back to the page through a window function.
 */
package au.ixvaza.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Locale;

public class MainActivity extends Activity {
    private WebView web;
    private LocalServer server;
    private TextToSpeech tts;
    private boolean ttsReady;
    private PermissionRequest pendingPerm;
    /**
     * Written once on the TextToSpeech init callback and read by bridge calls on another thread,
     * hence volatile. It stays empty if no English voice is found.
     */
    private volatile String ashVoice = "";
    /**
     * Derived from the chosen voice's name alone, so it can be false for a voice that scored as
     * male through its features.
     */
    private volatile boolean ashVoiceMale;
    // mag = 0..2, accel = 3..5, gyro = 6..8
    private final float[] sv = new float[9];
    /**
     * Only magnetometer and accelerometer events set these flags, so sensorRead stays empty while
     * only the gyroscope reports.
     */
    private volatile boolean gotMag, gotAcc;
    private volatile boolean sensing;
    private SensorManager sm;
    private Sensor mag, acc, gyro;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent e) {
            // Any type other than magnetic field or accelerometer goes to slot 6, which holds
            // because only these three sensors are ever registered. An accelerometer event, for
            // example, fills sv[3..5].
            int o = e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? 0
                  : e.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? 3 : 6;
            synchronized (sv) {
                // The length bound keeps a sensor with fewer than three values from reading past
                // its array.
                for (int i = 0; i < 3 && i < e.values.length; i++) sv[o + i] = e.values[i];
            }
            if (o == 0) gotMag = true; else if (o == 3) gotAcc = true;
        }
        public void onAccuracyChanged(Sensor se, int a) {}
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A failed start is only logged, and the page load below is still attempted.
        try { server = new LocalServer(this); server.start(); }
        catch (Exception e) { Log.e("IxvaZa", "server", e); }

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Initialisation is asynchronous, and until it succeeds the bridge reports every utterance
        // as done without speaking.
        tts = new TextToSpeech(this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (ttsReady) { tts.setLanguage(new Locale("en", "AU")); pickAshVoice(); }
        });
        // Errors also call done so the page is never left waiting for an utterance that will not
        // finish.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { done(id); }
            @Override public void onError(String id) { done(id); }
        });

        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // Bridge methods are called on a WebView background thread, which is why every path that
        // touches views or starts an activity goes through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "AndroidDA");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // block navigation away from the local server
                return !"127.0.0.1".equals(r.getUrl().getHost());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest r) {
                // If microphone access is already held, every resource the page asked for is
                // granted. Otherwise the request is parked until the user answers, and one request
                // is held at a time.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    r.grant(r.getResources());
                } else {
                    pendingPerm = r;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }
        });
        // load the local page after a short delay
        web.postDelayed(() -> web.loadUrl("http://127.0.0.1:" + LocalServer.PORT + "/?t=" + LocalServer.TOKEN), 400);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        // Only one permission is requested, so res[0] is its result. A cancelled dialog yields an
        // empty array and leads to deny.
        if (pendingPerm != null) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                pendingPerm.grant(pendingPerm.getResources());
            } else pendingPerm.deny();
            pendingPerm = null;
        }
    }

    private void done(String uid) {
        // The && guard makes this a no-op when the page has not defined the hook. String.valueOf
        // turns a null id into the text "null" before quoting.
        runOnUiThread(() -> web.evaluateJavascript("window.__daTtsDone&&window.__daTtsDone("
                + JSONObject.quote(String.valueOf(uid)) + ")", null));
    }

    /** Score the English voices by country and male name markers and pick the best. */
    private void pickAshVoice() {
        try {
            // Worked example: an AU voice named with -aub- that runs offline scores 300 + 12 + 5 =
            // 317, and an offline US female voice scores 40 + 5 = 45. The strict comparison keeps
            // the first voice on ties.
            Voice best = null; int bestScore = -1;
            for (Voice v : tts.getVoices()) {
                Locale loc = v.getLocale();
                String n = v.getName().toLowerCase(Locale.ROOT);
                if (!"en".equals(loc.getLanguage())) continue;
                String country = loc.getCountry();
                boolean male = n.contains("-aub-") || n.contains("-aud-") || n.contains("male")
                        || (v.getFeatures() != null && v.getFeatures().contains("male"));
                // female markers override any male hint
                if (n.contains("female") || n.contains("-aua-") || n.contains("-auc-")) male = false;
                int s;
                // Country dominates. An AU female at 200 beats any non-AU male, and the bonuses,
                // at most 17, never close a gap between tiers.
                if ("AU".equals(country)) s = male ? 300 : 200;
                else if ("GB".equals(country)) s = male ? 150 : 60;
                else if ("US".equals(country)) s = male ? 120 : 40;
                else s = male ? 80 : 20;
                // small bonus for the aub / aud name markers and for offline voices
                if (n.contains("-aub-")) s += 12;
                else if (n.contains("-aud-")) s += 10;
                if (!v.isNetworkConnectionRequired()) s += 5;
                if (s > bestScore) { bestScore = s; best = v; }
            }
            // With no English voice, best stays null and the engine keeps its default voice.
            if (best != null) {
                tts.setVoice(best);
                ashVoice = best.getName();
                String n = ashVoice.toLowerCase(Locale.ROOT);
                ashVoiceMale = !n.contains("female")
                        && (n.contains("-aub-") || n.contains("-aud-")
                            || n.contains("male"));
                Log.i("IxvaZa", "Ash TTS voice: " + best.getName() + " score " + bestScore + " male=" + ashVoiceMale);
            }
        } catch (Throwable t) { Log.w("IxvaZa", "voice pick failed", t); }
    }

    private java.io.File saveDiary(String b64, String name) throws Exception {
        java.io.File dir = new java.io.File(getCacheDir(), "diary");
        dir.mkdirs();
        // Every character outside the allowed set becomes an underscore. For example, "day 3/a"
        // becomes "day_3_a.png". A repeated name overwrites the earlier file.
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!safe.endsWith(".png")) safe += ".png";
        java.io.File f = new java.io.File(dir, safe);
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
            // Malformed base64 throws here, and the bridge callers catch and log it.
            fo.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
        }
        return f;
    }

    private Uri uriFor(java.io.File f) {
        // The authority must match a FileProvider declaration whose paths cover the cache diary
        // directory, or getUriForFile throws.
        return androidx.core.content.FileProvider.getUriForFile(this, "au.ixvaza.app.diary", f);
    }

    /** One or many PNGs out through the system chooser. */
    private void shareUris(java.util.ArrayList<Uri> uris, String subject, String text) {
        runOnUiThread(() -> {
            // ACTION_SEND takes a single Uri extra and ACTION_SEND_MULTIPLE takes a list, so the
            // extra is put to match the action.
            Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND
                    : Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/png");
            if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries every Uri so the read-permission flag applies to all of them.
            // uris.get(0) requires a non-empty list, which both callers ensure.
            android.content.ClipData cd = android.content.ClipData.newRawUri("diary", uris.get(0));
            for (int i = 1; i < uris.size(); i++) cd.addItem(new android.content.ClipData.Item(uris.get(i)));
            share.setClipData(cd);
            startActivity(Intent.createChooser(share, "Share diary page"));
        });
    }

    // diary pages staged for a single combined share
    private final java.util.List<Uri> pages
            = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Each public method is reachable from page JavaScript only because of the annotation.
     */
    class Bridge {
        @JavascriptInterface
        public void speak(String gender, String text, String utterId) {
            // Reporting done immediately lets the page's speech queue move on while speech is
            // unavailable.
            if (!ttsReady) { done(utterId); return; }
            // slightly lower pitch when the chosen voice isn't known to be male
            tts.setPitch(ashVoiceMale ? 0.95f : 0.85f);
            tts.setSpeechRate(0.95f);
            // QUEUE_ADD appends behind any current speech, and stop() clears the whole queue.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, utterId);
        }
        @JavascriptInterface public void stop() { if (ttsReady) tts.stop(); }
        // which sensors exist, as JSON
        @JavascriptInterface public String sensors() {
            // Each Boolean is appended as the text true or false, which gives valid JSON.
            return "{\"mag\":" + (mag != null)
                 + ",\"acc\":" + (acc != null)
                 + ",\"gyro\":" + (gyro != null) + "}";
        }
        @JavascriptInterface public void sensorStart() {
            // The flag is set first so onResume re-registers if the activity is paused later.
            sensing = true;
            registerSensors();
        }
        @JavascriptInterface public void sensorStop() {
            sensing = false;
            sm.unregisterListener(sensorListener);
        }
        // 9 comma-separated floats (mag x y z, accel x y z, gyro x y z),
        // or "" before any mag or accel reading has arrived
        @JavascriptInterface public String sensorRead() {
            // Once either flag is set, all nine values are returned, and slots with no reading yet
            // hold zeros or values left from an earlier session.
            if (!gotMag && !gotAcc) return "";
            synchronized (sv) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 9; i++)
                    sb.append(i > 0 ? "," : "").append(sv[i]);
                return sb.toString();
            }
        }
        // chosen voice name and male flag as JSON
        @JavascriptInterface public String ttsVoice() {
            // Double quotes are removed from the name before it is inserted between the JSON
            // quotes.
            return "{\"name\":\"" + ashVoice.replace("\"", "")
                    + "\",\"male\":" + ashVoiceMale + "}";
        }
        // decode a base64 PNG into the cache FileProvider dir and share it
        // as a content Uri through the system share sheet
        @JavascriptInterface public void shareDiaryPage(String b64, String name,
                String subject, String text) {
            try {
                java.io.File f = saveDiary(b64, name);
                shareUris(new java.util.ArrayList<>(
                        java.util.Collections.singletonList(uriFor(f))), subject, text);
            } catch (Exception e) { Log.w("IxvaZa", "share page", e); }
        }
        // combined export: stage each page, then one multi-image send sheet
        @JavascriptInterface public void clearDiaryPages() { pages.clear(); }
        @JavascriptInterface public void addDiaryPage(String b64, String name) {
            // Pages are shared in the order they were added and stay staged until clearDiaryPages.
            try { pages.add(uriFor(saveDiary(b64, name))); }
            catch (Exception e) { Log.w("IxvaZa", "add page", e); }
        }
        @JavascriptInterface public void shareDiaryPages(String subject, String text) {
            // An empty stage does nothing, which also keeps shareUris from reading an empty list.
            if (pages.isEmpty()) return;
            // The copy fixes the list at this moment, so a clear during the posted UI work does
            // not change what is shared.
            shareUris(new java.util.ArrayList<>(pages), subject, text);
        }
    }

    private void registerSensors() {
        // Flags reset on every registration so the page waits for fresh readings, although the
        // array keeps its old values.
        gotMag = false; gotAcc = false;
        for (Sensor se : new Sensor[]{mag, acc, gyro})
            if (se != null) sm.registerListener(sensorListener, se,
                    SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Listeners are dropped while paused but sensing is kept, so onResume restores them.
     */
    @Override protected void onPause() { super.onPause(); if (sensing) sm.unregisterListener(sensorListener); }
    @Override protected void onResume() { super.onResume(); if (sensing) registerSensors(); }
    /**
     * Moving the task back instead of finishing keeps the server and speech engine alive.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else moveTaskToBack(true); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The server and engine are released only here.
        if (server != null) server.stop();
        if (tts != null) tts.shutdown();
    }
}
