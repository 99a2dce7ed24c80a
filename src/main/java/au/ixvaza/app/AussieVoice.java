/*
 * Turns phoneme text into float audio samples by running a Piper-style ONNX voice model through
 * onnxruntime on Android. The JSON config is read into memory and the model is memory-mapped from
 * the apk's assets. load() builds the environment, config and session once, and synth() calls it
 * before each utterance, so callers never need to load first. Both are synchronized and share cfg
 * and the session. sampleRate() reports the 22050 default until the config is parsed, and
 * toBytes() packs the samples for output.
 */
package au.ixvaza.app;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Australian voice: piper's en_AU-librivox-medium run on onnxruntime for Android.
 * The model is mmapped straight from the apk, keeping it off the Java heap.
 */
final class AussieVoice {
    static final String MODEL = "voice/en_AU-librivox-medium.onnx";
    static final String CFG = "voice/en_AU-librivox-medium.onnx.json";
    static final int[] MALE = {5, 6}; // male speaker ids

    private final AssetManager assets;
    private OrtEnvironment env;
    private JSONObject cfg;
    private OrtSession piper;

    /**
     * Volatile so other threads can read the timings without taking the lock; lastMs covers id
     * building and inference only, not loading.
     */
    volatile long loadMs, lastMs;

    AussieVoice(Context c) { assets = c.getAssets(); }

    /**
     * Only checks that the config asset opens; the model file is not checked here.
     */
    boolean available() {
        try { InputStream s = assets.open(CFG); if (s != null) s.close(); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * The mapping covers just this asset's slice of the apk file, from its start offset for its
     * length, and stays valid after the channel is closed.
     */
    private MappedByteBuffer map(String name) throws Exception {
        // voice assets must stay uncompressed in the apk (openFd requires it)
        AssetFileDescriptor fd = assets.openFd(name);
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.getChannel().map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getLength());
        }
    }

    /**
     * Reads until read returns zero or end of stream, then decodes the whole buffer as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }

    synchronized void load() throws Exception {
        // A non-null session marks loading as done, so repeated calls return at once.
        if (piper != null) return;
        long t0 = System.currentTimeMillis();
        env = OrtEnvironment.getEnvironment();
        try { env.setTelemetry(false); } catch (Throwable ignored) {}
        // An already parsed config is kept, so a retry after a failed session creation doesn't
        // parse it again.
        if (cfg == null) cfg = new JSONObject(read(assets.open(CFG)));
        try (OrtSession.SessionOptions so = new OrtSession.SessionOptions()) {
            // Clamps threads to between 1 and 4, e.g. 8 cores give 4 and 1 core gives 1.
            so.setIntraOpNumThreads(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
            so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            piper = env.createSession(map(MODEL), so);
        }
        loadMs = System.currentTimeMillis() - t0;
    }

    private static int[] ids(JSONObject m, String k) throws Exception {
        JSONArray a = m.optJSONArray(k);
        // A missing key gives an empty array, so symbols absent from the map contribute no ids.
        if (a == null) return new int[0];
        int[] r = new int[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.getInt(i);
        return r;
    }

    int sampleRate() {
        // Before load() has parsed the config this always returns 22050.
        if (cfg == null || cfg.optJSONObject("audio") == null) return 22050;
        return cfg.optJSONObject("audio").optInt("sample_rate", 22050);
    }

    synchronized float[] synth(String text, int speaker, float speed) throws Exception {
        Map<String, OnnxTensor> in = new HashMap<>();
        try {
            load();
            long t0 = System.currentTimeMillis();
            JSONObject m = cfg.getJSONObject("phoneme_id_map");
            JSONObject inf = cfg.optJSONObject("inference");
            List<Long> ids = new ArrayList<>();
            int[] pad = ids(m, "_");
            for (int id : ids(m, "^")) ids.add((long) id); // BOS
            for (int id : pad) ids.add((long) id); // BOS pad
            // text is taken as phonemes, one code point each
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                int[] pid = ids(m, new String(Character.toChars(cp)));
                if (pid.length > 0) {
                    for (int id : pid) ids.add((long) id);
                    for (int id : pad) ids.add((long) id); // interposer
                }
            }
            for (int id : ids(m, "$")) ids.add((long) id); // EOS
            // With one-id BOS, pad and EOS entries, empty or fully unmapped text leaves exactly 3
            // ids, so the model is not run and empty audio is returned.
            if (ids.size() <= 3) return new float[0];
            int nSpk = cfg.optInt("num_speakers", 1);
            // Clamps the speaker into range, e.g. 9 with 8 speakers becomes 7 and a negative id
            // becomes 0.
            int sid = Math.max(0, Math.min(nSpk - 1, speaker));
            float noise = inf == null ? 0.667f : (float) inf.optDouble("noise_scale", 0.667);
            float length = inf == null ? 1.0f : (float) inf.optDouble("length_scale", 1.0);
            float noiseW = inf == null ? 0.8f : (float) inf.optDouble("noise_w", 0.8);
            // Speed 2 with length scale 1.0 gives 0.5; zero or negative speed is treated as 1.
            float len = length / (speed > 0.0f ? speed : 1.0f); // faster speed shortens the voice's length scale
            long[] x = new long[ids.size()];
            for (int i = 0; i < x.length; i++) x[i] = ids.get(i);
            in.put("input", OnnxTensor.createTensor(env, LongBuffer.wrap(x), new long[]{1, x.length}));
            in.put("input_lengths", OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{x.length}), new long[]{1}));
            in.put("scales", OnnxTensor.createTensor(env, FloatBuffer.wrap(new float[]{noise, len, noiseW}), new long[]{3}));
            // Single-speaker models get no speaker id input.
            if (nSpk > 1) in.put("sid", OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{sid}), new long[]{1}));
            try (OrtSession.Result r = piper.run(in)) {
                // The first output is taken as the audio, and its whole float buffer is copied out
                // before the result is closed.
                OnnxTensor out = (OnnxTensor) r.get(0);
                FloatBuffer fb = out.getFloatBuffer();
                float[] audio = new float[fb.remaining()];
                fb.get(audio);
                lastMs = System.currentTimeMillis() - t0;
                return audio;
            }
        } finally { for (OnnxTensor t : in.values()) t.close(); } // no tensor leak per utterance
    }

    /** float32 PCM -> little-endian bytes */
    static byte[] toBytes(float[] f) {
        // Four bytes per sample, e.g. 22050 samples become 88200 bytes.
        ByteBuffer bb = ByteBuffer.allocate(f.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.asFloatBuffer().put(f);
        return bb.array();
    }
}
