package com.belmemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the app, run as its user runs them, with Host doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static final String RECITER = "Alafasy_128kbps";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File mp3s;
  private Host host;

  // Surah 112 has 4 ayahs of 1000 ms each on the host; of surah 1 only ayah 1 is there.
  @Before public void open() throws Exception {
    mp3s = tmp.newFolder(RECITER);
    for (String f : new String[] { "112001", "112002", "112003", "112004", "001001" }) {
      Files.write(new File(mp3s, f + ".mp3").toPath(), new byte[16000]);
    }
    host = new Host(tmp.getRoot());
  }

  @After public void close() { host.close(); }

  private void play() throws Exception { host.call("play", RECITER, "112", "1", "الإخلاص", "مشاري العفاسي"); }

  private boolean received(String call, String args) {
    return host.received.contains("window." + call + " && window." + call + "(" + args + ");");
  }

  /** The argument of the last such call that the page received, parsed as the page does. */
  private JSONObject last(String call) throws Exception {
    for (int i = host.received.size() - 1; ; i--) {
      String js = host.received.get(i);
      if (js.startsWith("window." + call)) {
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf("(\"") + 1, js.length() - 2) + "]").getString(0));
      }
    }
  }

  private JSONObject state() throws Exception { return last("onReciteState"); }

  private String button() { return host.notification().actions[1].title.toString(); }

  @Test public void opensItsPageWhichAsksForTheState() throws Exception {
    assertEquals("com.belmemex.app", host.web.getContext().getPackageName());
    assertEquals("file:///android_asset/index.html", shadowOf(host.web).getLastLoadedUrl());
    String page = new String(host.web.getContext().getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(page.contains("window.onload = function () { Recite.state(); };"));
    play();
    host.received.clear();
    host.call("state");
    assertTrue(state().getBoolean("playing"));
  }

  @Test public void playsASurahToItsEndThenStops() throws Exception {
    play();
    Notification n = host.notification();
    assertEquals("سورة الإخلاص", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("مشاري العفاسي · آية 1 من 4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
    assertNotNull(n.getLargeIcon());
    assertTrue(received("onAyah", "112,1") && received("onAyahStart", "112,1,1000"));
    host.waitFor(4.5);
    assertTrue(received("onAyahStart", "112,4,1000") && received("onReciteDone", ""));
    assertNull(host.service());
    assertNull(host.notification());
  }

  @Test public void playsCachedAndWarmedAyahsWithoutTheHost() throws Exception {
    play();
    host.call("stop");
    new File(mp3s, "112001.mp3").delete();
    new File(mp3s, "112002.mp3").delete();
    play();
    host.call("next");
    assertTrue(received("onAyahStart", "112,2,1000"));
    assertTrue(state().getBoolean("playing"));
  }

  @Test public void anAyahNeitherCachedNorOnTheHostIsAnError() throws Exception {
    host.call("play", RECITER, "2", "1", "البقرة", "");
    assertTrue(received("onReciteError", "'محتاج نت أول مرة عشان السورة تشتغل. حمّلها وخلاص.'"));
    assertNull(host.service());
  }

  @Test public void pausesResumesAndTogglesFromPageAndNotification() throws Exception {
    play();
    host.call("pause");
    assertTrue(state().getBoolean("paused"));
    assertEquals("تشغيل", button());
    host.tap("تشغيل");
    assertTrue(state().getBoolean("playing"));
    assertEquals("إيقاف مؤقت", button());
    host.call("toggle");
    assertTrue(state().getBoolean("paused"));
    host.call("resume");
    assertTrue(state().getBoolean("playing"));
  }

  @Test public void pauseWhileTheAyahDownloadsKeepsItPaused() throws Exception {
    ReciteService.startMeta(host.web.getContext(), RECITER, 112, 1, 4, "الإخلاص", "");
    ReciteService.send(host.web.getContext(), ReciteService.ACTION_PAUSE);
    host.call("state");
    host.waitFor(0.25);
    assertTrue(state().getBoolean("paused"));
    assertEquals(0, host.call("position"));
    host.call("resume");
    host.waitFor(0.25);
    assertEquals(250, host.call("position"));
  }

  @Test public void nextAfterPausePlaysOn() throws Exception {
    play();
    host.call("pause");
    host.tap("التالي");
    assertTrue(state().getBoolean("playing"));
    assertEquals("إيقاف مؤقت", button());
    host.waitFor(1.1);
    assertEquals(3, state().getInt("ayah"));
  }

  @Test public void prevAtTheFirstAyahRestartsItAndNextAtTheLastEnds() throws Exception {
    play();
    host.waitFor(0.5);
    host.call("prev");
    assertEquals(0, host.call("position"));
    host.call("next");
    host.tap("السابق");
    assertEquals(1, state().getInt("ayah"));
    host.tap("التالي");
    host.tap("التالي");
    host.call("next");
    assertEquals(4, state().getInt("ayah"));
    host.call("next");
    assertTrue(received("onReciteDone", ""));
    assertNull(host.service());
  }

  // Ayah 2 is fetched from the host while ayah 3 is already cached, so ayah 3 is ready first.
  @Test public void nextTwiceQuicklyStartsOnlyTheLaterAyah() throws Exception {
    File two = new File(mp3s, "112002.mp3");
    two.renameTo(new File(mp3s, "later"));
    host.call("play", RECITER, "112", "3", "الإخلاص", "");
    play();
    new File(mp3s, "later").renameTo(two);
    host.received.clear();
    ReciteService.send(host.web.getContext(), ReciteService.ACTION_NEXT);
    ReciteService.send(host.web.getContext(), ReciteService.ACTION_NEXT);
    host.call("state");
    assertEquals(1, host.received.stream().filter(js -> js.equals("window.onAyah && window.onAyah(112,3);")).count());
  }

  @Test public void stopsFromPageAndNotification() throws Exception {
    play();
    host.call("stop");
    assertNull(host.service());
    assertNull(host.notification());
    play();
    host.tap("إنهاء");
    assertNull(host.service());
    assertNull(host.notification());
  }

  @Test public void mediaButtonsSendTheSameCommands() throws Exception {
    play();
    MediaSession session = ReflectionHelpers.getField(host.service(), "session");
    MediaSession.Callback buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
    host.call("state");
    assertEquals(2, state().getInt("ayah"));
    buttons.onPause();
    host.call("state");
    assertTrue(state().getBoolean("paused"));
  }

  @Test public void downloadsASurahAyahByAyahAndStopsAtAMissingOne() throws Exception {
    host.call("download", RECITER, "112");
    assertEquals(5, host.received.size());
    assertEquals("done", last("onDownload").getString("state"));
    assertEquals(4, last("onDownload").getInt("done"));
    host.received.clear();
    host.call("download", RECITER, "1");
    assertEquals(2, host.received.size());
    assertEquals("error", last("onDownload").getString("state"));
    assertEquals(2, last("onDownload").getInt("done"));
  }

  @Test public void listsTheCachedSurahsAndTheCacheSize() throws Exception {
    assertEquals("{\"reciter\":\"" + RECITER + "\",\"surahs\":[]}", host.call("cached", RECITER));
    host.call("download", RECITER, "1");
    host.call("download", RECITER, "112");
    assertEquals("{\"reciter\":\"" + RECITER + "\",\"surahs\":[{\"surah\":1,\"have\":1,\"total\":7},{\"surah\":112,\"have\":4,\"total\":4}]}",
        host.call("cached", RECITER));
    assertEquals(5 * 16000L, host.call("size"));
  }

  @Test public void positionIsMsIntoTheAyahOrMinusOne() throws Exception {
    assertEquals(-1, host.call("position"));
    play();
    host.waitFor(0.25);
    assertEquals(250, host.call("position"));
  }
}
