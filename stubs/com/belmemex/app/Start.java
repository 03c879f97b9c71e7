/*
 * The app's start under Robolectric (start.sh): reads one thing a user does a line from standard
 * input and prints every string that the page received, then the notification. A line is a page
 * call with its arguments ("quoted" when they hold spaces), "tap <action's label>" or
 * "wait <seconds>".
 */
package com.belmemex.app;

import android.app.Notification;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    Host host = new Host(new File(System.getProperty("mp3s")));
    show(host, out);
    for (String line; (line = in.readLine()) != null; ) {
      List<String> words = new ArrayList<>();
      Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
      while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
      if (words.isEmpty()) continue;
      out.println("> " + line.trim());
      try {
        String cmd = words.remove(0);
        if (cmd.equals("tap")) host.tap(String.join(" ", words));
        else if (cmd.equals("wait")) host.waitFor(Double.parseDouble(words.get(0)));
        else {
          Object result = host.call(cmd, words.toArray(new String[0]));
          if (result != null) out.println("returned: " + result);
        }
      } catch (Exception e) {
        out.println("error: " + (e.getCause() != null ? e.getCause() : e));
      }
      show(host, out);
    }
    host.close();
  }

  private static void show(Host host, PrintStream out) {
    for (String js : host.received) out.println("page: " + js);
    host.received.clear();
    Notification n = host.notification();
    if (n == null) { out.println("notification: none"); return; }
    StringBuilder actions = new StringBuilder();
    for (Notification.Action a : n.actions) actions.append(actions.length() > 0 ? " | " : "").append(a.title);
    out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + actions);
  }
}
