/*
 * Stand-in for Android, the app's host, doing the host's part under Robolectric and no more, for the
 * start and the tests: it starts the audio host's stand-in on a folder of MP3 files and points the
 * app at it, launches MainActivity, delivers each service intent that the app starts to one
 * ReciteService (created once, destroyed when it stops itself), runs the main looper while
 * RecitePlayer's threads work, and gives each MP3 a duration from its size at 128 kbit/s, since
 * Robolectric's MediaPlayer decodes nothing.
 */
package com.belmemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class Host {
  /** Every string that the page received, in order. */
  public final List<String> received = new ArrayList<>();
  private final AudioHost audio;
  public final WebView web;
  private final Object page;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLooper looper = ShadowLooper.shadowMainLooper();
  private ReciteService service;
  private String lastJs;
  private int startId;

  public Host(File mp3s) throws Exception {
    audio = new AudioHost(0, "/data", mp3s);
    System.setProperty("belmemex.audioHost", "http://127.0.0.1:" + audio.port() + "/data");
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        (int) (new File((String) ReflectionHelpers.getField(source, "dataSource")).length() / 16), 0));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(web).getJavascriptInterface("Recite");
    settle();
  }

  /** Calls the page's interface by name, each argument given as text; returns what it returns. */
  public Object call(String name, String... args) throws Exception {
    for (Method m : page.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
      }
      Object result = m.invoke(page, values);
      settle();
      return result;
    }
    throw new IllegalArgumentException("no page call " + name + " with " + args.length + " arguments");
  }

  /** Sends the PendingIntent of the current notification's action with that label, as a tap does. */
  public void tap(String label) throws Exception {
    Notification n = notification();
    if (n != null) for (Notification.Action a : n.actions) {
      if (a.title.toString().equals(label)) { a.actionIntent.send(); settle(); return; }
    }
    throw new IllegalArgumentException("no action " + label);
  }

  /** Lets that much playback time pass, running each task as its time comes. */
  public void waitFor(double seconds) throws Exception {
    long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
    long next;
    while ((next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
      looper.runOneTask();
      record();
      settle();
    }
    SystemClock.setCurrentTimeMillis(end);
    settle();
  }

  public Notification notification() {
    List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    return all.isEmpty() ? null : all.get(0);
  }

  public ReciteService service() { return service; }

  /** Ends the app as its process ends. */
  public void close() {
    if (service != null) service.onDestroy();
    audio.stop();
  }

  /** Runs what is due on the main looper and delivers started services until quiet for 200 ms. */
  private void settle() throws Exception {
    for (int quiet = 0; quiet < 10; ) {
      boolean busy = false;
      Intent i;
      while ((i = shadowOf(app).getNextStartedService()) != null) {
        // Called directly: the controller's own calls run the looper past record().
        if (service == null) service = Robolectric.buildService(ReciteService.class, i).create().get();
        service.onStartCommand(i, 0, ++startId);
        busy = true;
      }
      while (!looper.isIdle()) { looper.runOneTask(); record(); busy = true; }
      if (service != null && shadowOf(service).isStoppedBySelf()) { service.onDestroy(); service = null; busy = true; }
      if (busy) quiet = 0; else { quiet++; Thread.sleep(20); }
    }
  }

  // Each string is built anew, so a new one is told from the last by identity, even when equal.
  private void record() {
    String js = shadowOf(web).getLastEvaluatedJavascript();
    if (js != null && js != lastJs) received.add(js);
    lastJs = js;
  }
}
