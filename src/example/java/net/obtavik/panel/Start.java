/*
 * The start. A phone app is started by its host; here the host is Robolectric, so this does the
 * launcher's part and nothing more. With no argument it sends ACTION_MAIN, as the launcher icon
 * does; with one it sends ACTION_VIEW on that URI, as a tapped awpanel: link does. MainActivity is
 * run to resumed, the main looper and the app's own threads are let finish, and the URL that the
 * WebView shows is printed with any toast, notification and started activity. Not a test: main()
 * runs it once through JUnit, because Robolectric only starts inside a runner.
 */
package net.obtavik.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    // The runner loads this class again in its own sandbox, so the link travels as a property.
    System.setProperty("start.link", args.length > 0 ? args[0] : "");
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    String link = System.getProperty("start.link", "");
    Intent intent = link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    settle();
    WebView web = ReflectionHelpers.getField(activity, "web");
    System.out.println("page: " + web.getUrl());
    Application app = RuntimeEnvironment.getApplication();
    for (Toast toast : shadowOf(app).getShownToasts())
      System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
    NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(notices).getAllNotifications())
      System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE));
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
      System.out.println("started: " + started);
  }

  /** Runs the main looper until the app's own threads (all named panel-…) have ended. */
  static void settle() throws InterruptedException {
    do {
      for (Thread thread : threads()) thread.join();
      shadowOf(Looper.getMainLooper()).idle();
    } while (!threads().isEmpty());
  }

  static List<Thread> threads() {
    List<Thread> out = new ArrayList<>();
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().startsWith("panel-") && thread.isAlive()) out.add(thread);
    return out;
  }
}
