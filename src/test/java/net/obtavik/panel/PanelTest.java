/*
 * Runs MainActivity, Notices and PollJob against the stubs/PanelServer process that Shell.stub
 * starts. Each stub call rewrites the data file the server reads, so later requests see the new
 * lines. In the assertions, an event= line gives an id, a title, a text and a path, app= gives a
 * version code and a name, and name= gives the panel's display name. The tests cover the setup
 * check and adopting a server, polling events into notifications, and the permission request and
 * update offer on signed-in pages.
 */
package net.obtavik.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2, 11 and 12, against the panel stand-in: the setup check, notifications, the update offer. */
public class PanelTest extends Shell {
  /**
   * The Robolectric application, used by scheduler(), notices() and the Notices calls.
   */
  final Application app = RuntimeEnvironment.getApplication();

  @Test public void setupChecksTheAddressAndAdoptsIt() throws Exception {
    String server = stub("name=لوحة التجربة");
    start(new Intent(Intent.ACTION_MAIN));
    // check answers ok with the panel name and normalized server. Blank input gives address, an
    // unused port gives connect, a 404 gives old, and any other status gives notpanel along with
    // that status.
    JSONObject ok = check(server);
    assertTrue(ok.getBoolean("ok"));
    assertEquals("لوحة التجربة", ok.getString("name"));
    assertEquals(server, ok.getString("server"));
    assertEquals("address", check("  ").getString("error"));
    assertEquals("connect", check("http://127.0.0.1:" + freePort()).getString("error"));
    assertEquals("old", check(answering(404)).getString("error"));
    JSONObject other = check(answering(500));
    assertEquals("notpanel", other.getString("error"));
    assertEquals(500, other.getInt("status"));

    // use refuses an address that has a path, so nothing is saved; the bare origin is saved,
    // opened at its root, and gets the poll job scheduled.
    bridge().use(server + "/dashboard");
    Start.settle();
    assertEquals("", prefs().server());
    bridge().use(server);
    Start.settle();
    assertEquals(server, prefs().server());
    assertEquals(server + "/", url());
    assertNotNull(scheduler().getPendingJob(Notices.JOB_ID));
  }

  @Test public void newPanelEventsBecomeNotificationsOnce() throws Exception {
    String server = stub("event=1|قديم|قديم|/old");
    Notices.schedule(app);
    JobInfo job = scheduler().getPendingJob(Notices.JOB_ID);
    // The job repeats every 15 minutes and runs PollJob.
    assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
    assertEquals(PollJob.class.getName(), job.getService().getClassName());
    prefs().server(server);
    // No events come back before login, and the first poll after login also yields 0, so event 1,
    // already present then, is never shown.
    assertEquals(0, Notices.poll(app, true));
    Net.get(app, server + "/login?account=ahmed");
    assertEquals(0, Notices.poll(app, true));

    StringBuilder events = new StringBuilder("event=1|قديم|قديم|/old");
    for (int id = 2; id <= 11; id++) events.append("\nevent=").append(id).append("|طلب ").append(id).append("|كارت|/orders/").append(id);
    stub(events.toString());
    // Ten new events give eight notifications, and id 2 is among them.
    assertEquals(8, Notices.poll(app, true));
    Notification first = notice(2);
    assertEquals("طلب 2", first.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("كارت", first.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(first.contentIntent).getSavedIntent();
    // Tapping the notification opens MainActivity with EXTRA_OPEN set to the event path on the
    // server.
    assertEquals(server + "/orders/2", tap.getStringExtra(MainActivity.EXTRA_OPEN));
    // A repeated poll finds nothing new and the eight stay shown.
    assertEquals(0, Notices.poll(app, true));
    assertEquals(8, notices().size());

    stub(events + "\nevent=12|رسالة|جديدة|/messages/12");
    // With the activity marked hidden, the job posts the new event 12, bringing the count to nine.
    MainActivity.visible = false;
    Robolectric.setupService(PollJob.class).onStartJob(null);
    Start.settle();
    assertEquals(9, notices().size());

    startAt(server);
    // Delivering the saved tap intent to a running activity opens that page.
    controller.newIntent(tap);
    assertEquals(server + "/orders/2", url());
  }

  @Test public void hiddenAppPollsEveryMinute() throws Exception {
    String server = stub("event=1|أول|أ|/a");
    startAt(server);
    Net.get(app, server + "/login?account=ahmed");
    Notices.poll(app, true);
    // Event 2 is present when the activity stops and never becomes a notification; event 3 is
    // added afterwards and shows only after a minute of main looper time.
    stub("event=1|أول|أ|/a", "event=2|شافه|ب|/b");
    controller.pause().stop();
    Start.settle();
    stub("event=1|أول|أ|/a", "event=2|شافه|ب|/b", "event=3|تالت|ج|/c");
    assertEquals(0, notices().size());
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    Start.settle();
    assertEquals(1, notices().size());
    assertEquals("تالت", notice(3).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void signedInPageAsksForNoticesAndOffersANewerApp() throws Exception {
    String server = stub("app=7|2.0");
    startAt(server);
    // A finished /dashboard page requests POST_NOTIFICATIONS, and the stub's code 7 is above the
    // app's code 1, so an offer appears whose positive button opens /panel-app.
    client().onPageFinished(web, server + "/dashboard");
    Start.settle();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(offer.isShowing());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertEquals(server + "/panel-app", url());
  }

  @Test public void olderOrMissingAppCodeOffersNothing() throws Exception {
    String server = stub("app=1|1.0");
    startAt(server);
    // No permission is requested after /login; after /reports no offer appears for code 1, yet the
    // asked_notify flag is set.
    client().onPageFinished(web, server + "/login");
    Start.settle();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    client().onPageFinished(web, server + "/reports");
    Start.settle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(prefs().flag("asked_notify"));
  }

  /** What verify() answered, as the setup page receives it through AWSetup.done. */
  JSONObject check(String address) throws Exception {
    // A fresh nonce lets this answer be told apart from earlier ones. The reply is read from the
    // last evaluated JavaScript: the text between done( and the final character is parsed as a
    // JSON array of the nonce and the result text.
    String nonce = "n" + System.nanoTime();
    bridge().check(nonce, address);
    Start.settle();
    String call = js();
    JSONArray args = new JSONArray("[" + call.substring(call.indexOf("done(") + 5, call.length() - 1) + "]");
    assertEquals(nonce, args.getString(0));
    return new JSONObject(args.getString(1));
  }

  /** A server that gives this status to every request. */
  static String answering(int status) throws Exception {
    // Port 0 on loopback lets the system choose a free port; a length of -1 sends the status with
    // no body.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> { exchange.sendResponseHeaders(status, -1); exchange.close(); });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  JobScheduler scheduler() { return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); }

  List<StatusBarNotification> notices() {
    // The notifications the app currently has showing.
    return Arrays.asList(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
  }

  Notification notice(int id) {
    // null when no shown notification has this id.
    for (StatusBarNotification shown : notices()) if (shown.getId() == id) return shown.getNotification();
    return null;
  }
}
