/*
 * Plays a recitation one ayah at a time from MP3 files cached under the app's files directory, and
 * fetches missing files on a three-thread pool. Each start, next, prev or stop raises a generation
 * counter. Background fetches capture that counter and drop their work once it has moved on, so
 * only the latest position ever reaches the player. A fetched file is handed to the main thread,
 * which builds the MediaPlayer, and its completion listener calls next() to advance. State, ayah,
 * error and download events go to the sink as JavaScript text, always posted on the main thread.
 */
package com.belmemex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecitePlayer {
    /**
     * Receives JavaScript source to run, such as a call to window.onReciteState.
     */
    public interface Sink { void run(String js); }

    private final Context ctx;
    private final Sink sink;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by current-ayah fetches, next-ayah prefetches and whole-surah downloads, so a running
     * downloadSurah holds one of the three threads until it finishes.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    private MediaPlayer player;
    private String reciter = "";
    private int surah = 0, ayah = 0, total = 0;
    // Pool threads read and write these too, so every change is seen at once.
    private volatile boolean playing = false, paused = false;
    private volatile int generation = 0; // invalidates in-flight async work

    public RecitePlayer(Context ctx, Sink sink) { this.ctx = ctx.getApplicationContext(); this.sink = sink; }

    /**
     * For example, 7 becomes "007". Values above 999 keep all their digits.
     */
    private static String pad3(int n) { return String.format(Locale.US, "%03d", n); }
    // Per-ayah MP3 on everyayah, named surah+ayah zero-padded (e.g. 007001.mp3). The system
    // property belmemex.audioHost points it at another host.
    public static String remoteUrl(String r, int s, int a) {
        return System.getProperty("belmemex.audioHost", "https://everyayah.com/data") + "/" + r + "/" + pad3(s) + pad3(a) + ".mp3";
    }
    /**
     * Builds audio/<reciter>/<surah>/<ayah>.mp3, where only the ayah is padded, for example
     * audio/x/7/001.mp3. It creates the folder as a side effect, even when the caller only checks
     * whether the file exists.
     */
    public File localFile(String r, int s, int a) {
        File d = new File(ctx.getFilesDir(), "audio/" + r + "/" + s);
        if (!d.exists()) d.mkdirs();
        return new File(d, pad3(a) + ".mp3");
    }

    /**
     * Every sink call goes through here, so sink code always runs on the main thread.
     */
    private void emit(String js) { main.post(() -> sink.run(js)); }

    /**
     * While paused, "playing" is reported as false. The JSON is passed as a quoted string literal,
     * so the receiving function gets text it must parse.
     */
    public void emitState() {
        try {
            JSONObject o = new JSONObject();
            o.put("reciter", reciter); o.put("surah", surah); o.put("ayah", ayah); o.put("total", total);
            o.put("playing", playing && !paused); o.put("paused", paused);
            emit("window.onReciteState && window.onReciteState(" + JSONObject.quote(o.toString()) + ");");
        } catch (Exception ignore) {}
    }

    // ---- playback control ----
    public void start(String r, int s, int a, int tot) {
        // The counter is raised before anything else, so a fetch still running for the previous
        // position discards its result.
        generation++;
        releasePlayer();
        // Zero or negative inputs are clamped, so an ayah of 0 plays ayah 1 and a total of 0
        // becomes 1. The ayah is not capped at the total.
        reciter = r; surah = s; ayah = Math.max(1, a); total = Math.max(1, tot);
        paused = false; playing = true;
        emitState();
        playCurrent(generation);
    }

    private void playCurrent(int gen) {
        // The fields are copied first because the main thread may change them before the pool task
        // runs.
        final String r = reciter; final int s = surah; final int a = ayah;
        pool.execute(() -> {
            if (gen != generation) return;
            File f = localFile(r, s, a);
            // A cached file shorter than 800 bytes counts as missing and is downloaded again.
            boolean ok = (f.exists() && f.length() >= 800) || download(r, s, a, f);
            // Checked again because the download can block for up to the 15 s connect and 30 s
            // read timeouts.
            if (gen != generation) return;
            if (!ok) { playing = false; emitState(); emit("window.onReciteError && window.onReciteError('محتاج نت أول مرة عشان السورة تشتغل. حمّلها وخلاص.');"); return; }
            // warm the next ayah in the background
            if (a < total) pool.execute(() -> { if (gen != generation) return; File nf = localFile(r, s, a + 1); if (!nf.exists() || nf.length() < 800) download(r, s, a + 1, nf); });
            // A third check covers a move made between posting and running, and the player is then
            // built on the main thread.
            main.post(() -> { if (gen != generation) return; startFile(f); });
        });
    }

    private void startFile(File f) {
        try {
            releasePlayer();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(f.getAbsolutePath());
            // Only advances when playing and not paused, so completing after stop() or pause()
            // does nothing.
            player.setOnCompletionListener(mp -> { if (playing && !paused) next(); });
            player.setOnErrorListener((mp, i, j) -> { emit("window.onReciteError && window.onReciteError('تعذر تشغيل التلاوة.');"); return true; });
            player.prepare();
            // A pause that came while the ayah was being fetched holds it until resume().
            if (!paused) player.start();
            // Both callbacks fire even when a pause holds the ayah unstarted. The duration is in
            // milliseconds.
            emit("window.onAyah && window.onAyah(" + surah + "," + ayah + ");");
            emit("window.onAyahStart && window.onAyahStart(" + surah + "," + ayah + "," + player.getDuration() + ");");
        } catch (Exception e) { emit("window.onReciteError && window.onReciteError('تعذر تشغيل التلاوة.');"); }
    }

    public void next() {
        // At the last ayah, playback ends and done is signalled. The generation is not bumped there;
        // moving on bumps it, so a slower fetch of an ayah passed over never starts.
        if (ayah >= total) { playing = false; paused = false; emitState(); emit("window.onReciteDone && window.onReciteDone();"); return; }
        ayah++; generation++; paused = false; playing = true; emitState(); playCurrent(generation);
    }
    public void prev() {
        // At the first ayah, prev replays the current ayah from its start instead of moving back.
        if (ayah <= 1) { if (player != null) try { player.seekTo(0); } catch (Exception ignore) {} return; }
        ayah--; generation++; paused = false; playing = true; emitState(); playCurrent(generation);
    }
    public boolean isPaused() { return paused; }
    public boolean isPlayingNow() { return playing && !paused; }
    public int surahNo() { return surah; }
    public int ayahNo() { return ayah; }
    public int totalAyahs() { return total; }
    /**
     * Pausing before the player exists still works, because startFile then skips start().
     */
    public void pause() { paused = true; if (player != null) try { player.pause(); } catch (Exception ignore) {} emitState(); }
    public void resume() {
        paused = false; playing = true;
        // If start throws, the same ayah is fetched again under the current generation, which is
        // left unchanged.
        if (player != null) { try { player.start(); } catch (Exception e) { playCurrent(generation); } }
        else playCurrent(generation);
        emitState();
    }
    /**
     * Raising the counter makes any pending fetch or posted start discard itself.
     */
    public void stop() { generation++; playing = false; paused = false; releasePlayer(); emitState(); }
    /**
     * Returns -1 when there is no player or the query throws.
     */
    public int positionMs() { try { return player != null ? player.getCurrentPosition() : -1; } catch (Throwable t) { return -1; } }
    /**
     * Seeking is a full restart at the given ayah, with a fresh fetch.
     */
    public void seek(String r, int s, int a, int tot) { start(r, s, a, tot); }

    private void releasePlayer() {
        // The separate try blocks make release() run even if stop() throws, and the field is
        // always cleared.
        if (player != null) { try { if (player.isPlaying()) player.stop(); } catch (Exception ignore) {} try { player.release(); } catch (Exception ignore) {} player = null; }
    }

    // ---- download ----
    private boolean download(String r, int s, int a, File dest) {
        HttpURLConnection c = null; InputStream in = null; FileOutputStream out = null;
        // Data is written to a .part file and renamed at the end, so the destination path never
        // holds a half-written download.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        try {
            c = (HttpURLConnection) new URL(remoteUrl(r, s, a)).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "BelmemexApp/1.2");
            // Any status other than 200 counts as failure, and no file is written.
            if (c.getResponseCode() != 200) return false;
            in = c.getInputStream(); out = new FileOutputStream(tmp);
            byte[] b = new byte[16384]; int n; long got = 0;
            while ((n = in.read(b)) > 0) { out.write(b, 0, n); got += n; }
            out.flush(); out.close(); out = null; in.close(); in = null;
            // Bodies under 800 bytes are rejected, which matches the size check on cached files.
            if (got < 800) { tmp.delete(); return false; }
            // The old file is deleted first because renameTo can fail when the target already
            // exists.
            if (dest.exists()) dest.delete();
            return tmp.renameTo(dest);
        } catch (Exception e) {
            try { if (tmp.exists()) tmp.delete(); } catch (Exception ignore) {}
            return false;
        } finally {
            // Streams closed on the success path were set to null, so they are not closed twice
            // here.
            try { if (out != null) out.close(); } catch (Exception ignore) {}
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            if (c != null) c.disconnect();
        }
    }

    // ---- offline download of a whole surah ----
    public void downloadSurah(String r, int s, int tot) {
        pool.execute(() -> {
            // Fetches the ayahs one after another and stops at the first failure. Ayahs already
            // saved stay on disk.
            for (int a = 1; a <= tot; a++) {
                File f = localFile(r, s, a);
                if (f.exists() && f.length() > 800) { emitProgress(r, s, a, tot, "progress"); continue; }
                if (download(r, s, a, f)) { emitProgress(r, s, a, tot, "progress"); }
                else { emitProgress(r, s, a, tot, "error"); return; }
            }
            // "done" reports done equal to tot.
            emitProgress(r, s, tot, tot, "done");
        });
    }
    /**
     * "done" is the ayah just handled. On "error" it is the ayah that failed, so a failure at ayah
     * 5 of 7 reports done 5.
     */
    private void emitProgress(String r, int s, int done, int tot, String state) {
        try { JSONObject o = new JSONObject(); o.put("reciter", r); o.put("surah", s); o.put("done", done); o.put("total", tot); o.put("state", state);
            emit("window.onDownload && window.onDownload(" + JSONObject.quote(o.toString()) + ");"); } catch (Exception ignore) {}
    }
    // How many ayahs of each surah of a reciter are cached, given ayah counts per surah. JSON {reciter, surahs:[{surah,have,total}]}.
    public String cachedJson(String r, int[] ayahCounts) {
        JSONArray arr = new JSONArray();
        // Entry s-1 of the array holds surah s's count. Surahs with no cached file are left out.
        for (int s = 1; s <= ayahCounts.length; s++) {
            int tot = ayahCounts[s - 1];
            File d = new File(ctx.getFilesDir(), "audio/" + r + "/" + s);
            int have = 0;
            // The path is built by hand here instead of calling localFile, so no empty folders are
            // created. It must stay in step with localFile's layout.
            if (d.exists()) for (int a = 1; a <= tot; a++) { File f = new File(d, pad3(a) + ".mp3"); if (f.exists() && f.length() > 800) have++; }
            if (have > 0) try { JSONObject o = new JSONObject(); o.put("surah", s); o.put("have", have); o.put("total", tot); arr.put(o); } catch (Exception ignore) {}
        }
        JSONObject out = new JSONObject(); try { out.put("reciter", r); out.put("surahs", arr); } catch (Exception ignore) {}
        return out.toString();
    }

    // ---- audio cache size ----
    public long cacheBytes() { return dirSize(new File(ctx.getFilesDir(), "audio")); }
    /**
     * Sums file sizes recursively. A listFiles result of null counts as zero.
     */
    private long dirSize(File d) { long s = 0; if (d == null || !d.exists()) return 0; if (d.isFile()) return d.length(); File[] fs = d.listFiles(); if (fs != null) for (File f : fs) s += dirSize(f); return s; }
}
