/*
 * Runs recitation playback as a started Android service. Static helpers turn calls into Intents,
 * and onStartCommand dispatches each action to a RecitePlayer. After each change, refresh()
 * mirrors the player's state into a foreground notification and a MediaSession, or stops the
 * service once the player is neither playing nor paused. The player's callback passes each script
 * string to the static Bridge and then refreshes, while MediaSession callbacks and notification
 * buttons both loop back into onStartCommand as Intents. The static instance lets static methods
 * reach the live service between onCreate and onDestroy.
 */
package com.belmemex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that plays the recitation audio outside the Activity. */
public class ReciteService extends Service {
  /**
   * Receives script strings produced by the player; emit swallows anything it throws, so a failing
   * bridge never interrupts playback.
   */
  public interface Bridge { void run(String js); }
  /**
   * Set in onCreate and cleared in onDestroy; static readers copy it to a local first so a clear
   * between the null check and the use cannot throw.
   */
  private static ReciteService instance;

  // Notification commands are plain ASCII.
  public static final String ACTION_START = "com.belmemex.app.RECITE_START";
  public static final String ACTION_PAUSE = "com.belmemex.app.RECITE_PAUSE";
  public static final String ACTION_RESUME = "com.belmemex.app.RECITE_RESUME";
  /**
   * Sent by the notification's single play/pause button, which must both pause and resume.
   */
  public static final String ACTION_TOGGLE = "com.belmemex.app.RECITE_TOGGLE";
  public static final String ACTION_NEXT = "com.belmemex.app.RECITE_NEXT";
  public static final String ACTION_PREV = "com.belmemex.app.RECITE_PREV";
  public static final String ACTION_STOP = "com.belmemex.app.RECITE_STOP";

  /**
   * Shared by startForeground and notify, so each update replaces the foreground notification
   * instead of adding a second one.
   */
  private static final int NOTIF_ID = 7411;
  /**
   * ensureChannel returns early if this channel already exists, so edits to its settings below do
   * not reach devices that already created it.
   */
  private static final String CHANNEL = "recite_playback_v1";

  /**
   * Prevents repeated startForeground calls and skips stopForeground when the service never
   * reached the foreground.
   */
  private boolean inForeground = false;
  private static Bridge bridge;
  /**
   * Static, so the bridge outlives any single service instance; passing null silences emit.
   */
  public static void setBridge(Bridge b) { bridge = b; }

  static void emit(String js) {
    if (bridge != null) { try { bridge.run(js); } catch (Throwable ignored) {} }
  }

  /** Re-emit the current player state. */
  public static void emitStateToWeb() {
    ReciteService s = instance;
    // Does nothing when the service is not running.
    if (s != null && s.player != null) s.player.emitState();
  }

  public static int positionMs() {
    ReciteService s = instance;
    // Returns -1 when there is no service or player; updateSession clamps negative positions to 0.
    return (s == null || s.player == null) ? -1 : s.player.positionMs();
  }

  private RecitePlayer player;
  private MediaSession session;
  /**
   * Starts empty and only changes when a START carries a non-empty name, so a start without names
   * keeps the previous ones.
   */
  private String surahName = "";
  private String reciterName = "";
  // حفظ كائن واحد للصورة: يُعاد رسمها فقط عند تغيّر رقم السورة أو اسم القارئ،
  // فيمنع إعادة رسمها عند كل تحديث.
  private Bitmap cover;
  private int coverSurah = -1;
  private String coverReciter = "";

  public static void start(Context ctx, String reciter, int surah, int ayah, int total) {
    // Passes empty names, so onStartCommand keeps whatever names an earlier start set.
    startMeta(ctx, reciter, surah, ayah, total, "", "");
  }

  /** يبدأ التلاوة مع أسماء عربية للعنوان ولوحة Android. */
  public static void startMeta(Context ctx, String reciter, int surah, int ayah,
      int total, String surahName, String reciterName) {
    // Null names become empty extras, which onStartCommand then ignores.
    Intent i = new Intent(ctx, ReciteService.class).setAction(ACTION_START)
      .putExtra("reciter", reciter).putExtra("surah", surah)
      .putExtra("ayah", ayah).putExtra("total", total)
      .putExtra("surah_name", surahName == null ? "" : surahName)
      .putExtra("reciter_name", reciterName == null ? "" : reciterName);
    // On API 26+ a service started this way must call startForeground soon; the START branch does
    // this through goForeground before playback begins.
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
    else ctx.startService(i);
  }
  public static void send(Context ctx, String action) {
    Intent i = new Intent(ctx, ReciteService.class).setAction(action);
    // Any exception from startService is swallowed, so the command is simply dropped.
    try { ctx.startService(i); } catch (Throwable ignored) {}
  }

  /**
   * Started only, never bound.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    ensureChannel();
    // Each player event reaches the web side first, then updates or tears down the notification
    // and session.
    player = new RecitePlayer(this, js -> { emit(js); refresh(); });
    session = new MediaSession(this, "BelmemexRecite");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                     MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setSessionActivity(openApp());
    // Callbacks re-send Intents instead of driving the player, so system media controls share the
    // same dispatch as the notification buttons. Seeking is ignored and never advertised in
    // updateSession.
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { send(ReciteService.this, ACTION_RESUME); }
      @Override public void onPause() { send(ReciteService.this, ACTION_PAUSE); }
      @Override public void onSkipToNext() { send(ReciteService.this, ACTION_NEXT); }
      @Override public void onSkipToPrevious() { send(ReciteService.this, ACTION_PREV); }
      @Override public void onStop() { send(ReciteService.this, ACTION_STOP); }
      @Override public void onSeekTo(long pos) { /* no seek */ }
    });
    session.setActive(true);
  }

  /**
   * Cleared first so static helpers stop reaching this instance during teardown.
   */
  @Override public void onDestroy() {
    instance = null;
    if (player != null) { try { player.stop(); } catch (Throwable ignored) {} }
    player = null;
    if (session != null) {
      try { session.setActive(false); session.release(); } catch (Throwable ignored) {}
      session = null;
    }
    inForeground = false;
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Guarantees the dispatch below never sees a null player.
    if (player == null) player = new RecitePlayer(this, js -> { emit(js); refresh(); });
    // A null Intent gives a null action, which matches no branch, so the call only returns.
    String a = intent != null ? intent.getAction() : null;
    if (ACTION_START.equals(a)) {
      String r = intent.getStringExtra("reciter");
      // Missing extras default to 1.
      int s = intent.getIntExtra("surah", 1);
      int ay = intent.getIntExtra("ayah", 1);
      int t = intent.getIntExtra("total", 1);
      String sn = intent.getStringExtra("surah_name");
      String rn = intent.getStringExtra("reciter_name");
      if (sn != null && !sn.isEmpty()) surahName = sn;
      if (rn != null && !rn.isEmpty()) reciterName = rn;
      // Promotes to the foreground before starting, so a player callback that calls refresh finds
      // the service already foreground.
      goForeground();
      player.start(r == null ? "" : r, s, ay, t);
      refresh();
    } else if (ACTION_PAUSE.equals(a)) {
      player.pause(); refresh();
    } else if (ACTION_RESUME.equals(a)) {
      player.resume(); refresh();
    } else if (ACTION_TOGGLE.equals(a)) {
      // Decided only by isPaused: a player that is neither playing nor paused receives pause.
      if (player.isPaused()) player.resume(); else player.pause();
      refresh();
    } else if (ACTION_NEXT.equals(a)) {
      // goForeground is a no-op when inForeground is true, so it only matters after an earlier
      // stopPlayback or failed promotion.
      goForeground(); player.next(); refresh();
    } else if (ACTION_PREV.equals(a)) {
      goForeground(); player.prev(); refresh();
    } else if (ACTION_STOP.equals(a)) {
      // Tears down directly instead of going through refresh.
      player.stop(); stopPlayback();
    }
    // The system will not restart the service with a null Intent after killing it.
    return START_NOT_STICKY;
  }

  /** Update notification/MediaSession while playing or paused; otherwise stop. */
  private void refresh() {
    if (player == null) return;
    // Any state other than playing or paused ends the service, including before the player has
    // started.
    if (!player.isPlayingNow() && !player.isPaused()) { stopPlayback(); return; }
    // Foreground comes first so the later notify updates the notification that startForeground
    // posted.
    goForeground(); updateSession(); updateNotification();
  }

  private void stopPlayback() {
    if (session != null) {
      try {
        session.setActive(false);
        // Leaves the session showing a stopped state that offers only STOP.
        session.setPlaybackState(new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_STOP)
          .setState(PlaybackState.STATE_STOPPED, 0, 0f)
          .build());
      } catch (Throwable ignored) {}
    }
    // Passing true also removes the notification.
    try { if (inForeground) stopForeground(true); } catch (Throwable ignored) {}
    inForeground = false;
    stopSelf();
  }

  private void goForeground() {
    if (inForeground) return;
    Notification n = buildNotification();
    try {
      // API 29+ uses the overload that declares the media-playback service type.
      if (Build.VERSION.SDK_INT >= 29) {
        // Android 10+ takes the media playback service type.
        startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(NOTIF_ID, n);
      }
      // Set only on success, so a failed promotion is retried on the next call.
      inForeground = true;
    } catch (Throwable ignored) {}
  }

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL,
      "تشغيل التلاوة", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("إشعار تشغيل المصحف في الخلفية");
    ch.setShowBadge(false);
    // Together with IMPORTANCE_LOW, this keeps playback updates silent.
    ch.setSound(null, null);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  private PendingIntent openApp() {
    Intent ai = new Intent(this, MainActivity.class);
    ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 11 is separate from the 12–15 used by the button PendingIntents. FLAG_IMMUTABLE
    // is required for PendingIntents on newer Android versions.
    return PendingIntent.getActivity(this, 11, ai,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent actionPi(String act, int code) {
    Intent i = new Intent(this, ReciteService.class).setAction(act);
    // Each button passes its own code and action, so FLAG_UPDATE_CURRENT never overwrites another
    // button's Intent.
    return PendingIntent.getService(this, code, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private String title() {
    int n = player != null ? player.surahNo() : 0;
    String name = surahName == null ? "" : surahName.trim();
    // With no surah name and surah 2, the title becomes the prefix followed by 2; with a name, the
    // name replaces the number.
    return name.isEmpty() ? ("سورة " + n) : ("سورة " + name);
  }

  private String subtitle() {
    String reciter = reciterName == null ? "" : reciterName.trim();
    // A reciter name wins; otherwise a paused label or a generic label is shown.
    if (!reciter.isEmpty()) return reciter;
    if (player != null && player.isPaused()) return "متوقفة مؤقتًا";
    return "التلاوة";
  }

  /** ينشئ صورة غلاف داكنة بلا اعتماد شبكي. */
  private Bitmap coverBitmap() {
    // Falls back to 0 when there is no player.
    int sura = player != null ? player.surahNo() : 0;
    // The cache is keyed by surah number and reciter name, and is reused only when surahName is
    // non-empty.
    if (cover != null && coverSurah == sura && reciterName.equals(coverReciter)
        && surahName != null && !surahName.isEmpty()) return cover;

    // The cover is a 512×512 square.
    int s = 512;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setShader(new LinearGradient(
      0f, 0f, s, s, 0xFF0B3D2E, 0xFF1A7A5B, Shader.TileMode.CLAMP));
    c.drawRect(0f, 0f, s, s, p);
    p.setShader(null);

    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(6f);
    p.setColor(0x88E6BB4D);
    // A translucent gold frame inset 18 px from each edge.
    c.drawRect(18f, 18f, s - 18f, s - 18f, p);

    p.setStyle(Paint.Style.FILL);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    p.setTextSize(30f);
    p.setColor(0xB3FFFFFF);
    c.drawText("ديني", s / 2f, 96f, p);

    String title = title();
    p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    p.setColor(Color.WHITE);
    // Shrinks the title in 4 px steps until it fits within 416 px, or the size reaches 30. For
    // example, a title 500 px wide at size 76 is about 421 px at 64, which is still too wide, and
    // about 395 px at 60, where the loop stops.
    float size = 76f;
    while (size > 30f) {
      p.setTextSize(size);
      if (p.measureText(title) <= s - 96f) break;
      size -= 4f;
    }
    // Moving the baseline down by 0.35 × size roughly centres the glyphs vertically.
    c.drawText(title, s / 2f, s / 2f + size * 0.35f, p);

    p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    p.setTextSize(26f);
    p.setColor(0xCCE6BB4D);
    String reciter = reciterName == null ? "" : reciterName.trim();
    if (!reciter.isEmpty()) c.drawText(reciter, s / 2f, s - 84f, p);

    // Stores the key so the next call can reuse this bitmap.
    cover = b;
    coverSurah = sura;
    coverReciter = reciterName;
    return b;
  }

  private void updateSession() {
    if (session == null || player == null) return;
    boolean playing = player.isPlayingNow();
    boolean paused = player.isPaused();
    // Clamps the -1 "no position" value to 0.
    long pos = Math.max(0, player.positionMs());
    int state = playing ? PlaybackState.STATE_PLAYING
      : (paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED);
    try {
      session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
          | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_PAUSE)
        .setState(state, pos, playing ? 1f : 0f)
        .build());
      MediaMetadata.Builder md = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title())
        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title())
        .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle())
        .putString(MediaMetadata.METADATA_KEY_ALBUM, "ديني")
        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, player.surahNo());
      Bitmap art = coverBitmap();
      if (art != null) {
        md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
          .putBitmap(MediaMetadata.METADATA_KEY_ART, art);
      }
      session.setMetadata(md.build());
      // Reactivates the session, because stopPlayback deactivates it.
      session.setActive(true);
    } catch (Throwable ignored) {}
  }

  @SuppressWarnings("deprecation")
  private Notification buildNotification() {
    boolean playing = player != null && player.isPlayingNow();
    // Ayah counts show 0 when there is no player.
    int a = player != null ? player.ayahNo() : 0, t = player != null ? player.totalAyahs() : 0;
    Bitmap art = coverBitmap();

    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CHANNEL);
    else b = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    b.setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title())
      .setContentText(subtitle() + " · آية " + a + " من " + t)
      .setContentIntent(openApp())
      .setOngoing(playing)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setColor(0xFF0B3D2E);
    if (art != null) b.setLargeIcon(art);

    Notification.Action prev = new Notification.Action.Builder(
      Icon.createWithResource(this, R.drawable.ic_skip_prev), "السابق", actionPi(ACTION_PREV, 13)).build();
    Notification.Action play = new Notification.Action.Builder(
      Icon.createWithResource(this, playing ? R.drawable.ic_pause : R.drawable.ic_play),
      playing ? "إيقاف مؤقت" : "تشغيل",
      actionPi(ACTION_TOGGLE, 12)).build();
    Notification.Action next = new Notification.Action.Builder(
      Icon.createWithResource(this, R.drawable.ic_skip_next), "التالي", actionPi(ACTION_NEXT, 14)).build();
    Notification.Action stop = new Notification.Action.Builder(
      Icon.createWithResource(this, R.drawable.ic_stop), "إنهاء", actionPi(ACTION_STOP, 15)).build();

    // Order matters: compact-view indices 0, 1 and 2 select previous, play/pause and next, so
    // reordering these calls changes which buttons appear in the compact view.
    b.addAction(prev).addAction(play).addAction(next).addAction(stop);
    if (session != null) {
      b.setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2));
    }
    return b.build();
  }

  private void updateNotification() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Reusing NOTIF_ID replaces the foreground notification in place.
      nm.notify(NOTIF_ID, buildNotification());
    } catch (Throwable ignored) {}
  }
}
