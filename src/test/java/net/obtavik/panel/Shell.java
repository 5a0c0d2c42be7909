/*
 * Test helper: starts MainActivity under Robolectric as the launcher does and reaches the WebView
 * parts that Android would call, plus the panel stand-in from stubs/ run as its own process.
 */
package net.obtavik.panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public abstract class Shell {
  static final String PANEL = "https://panel.example.com";
  /** The bundled page, up to the state it shows. */
  static final String LOCAL = "file:///android_asset/app/setup.html?s=";
  static Process stub;
  static Path data;
  static String stubServer;

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;

  MainActivity start(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = ReflectionHelpers.getField(activity, "web");
    Start.settle();
    return activity;
  }

  /** Starts the launcher's way with this address already saved. */
  MainActivity startAt(String server) throws Exception {
    prefs().server(server);
    return start(new Intent(Intent.ACTION_MAIN));
  }

  Prefs prefs() { return new Prefs(RuntimeEnvironment.getApplication()); }
  String url() { return web.getUrl(); }
  String js() { return shadowOf(web).getLastEvaluatedJavascript(); }
  WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AWPanelApp"); }

  /** The WebView asks where a main-frame navigation to this URL goes: true when the app takes it. */
  boolean go(String url) { return client().shouldOverrideUrlLoading(web, request(url, true)); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** Installs an app that opens VIEW links of this scheme, and makes unhandled links fail. */
  static void handles(String scheme) {
    ComponentName app = new ComponentName("app." + scheme, "app." + scheme + ".Open");
    ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    apps.addActivityIfNotPresent(app);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme(scheme);
    apps.addIntentFilterForActivity(app, filter);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  }

  /** The next activity the app started, or null. */
  static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

  /** Loads a URL as the WebView would, its page callbacks and all. */
  void open(String url) throws Exception {
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    web.loadUrl(url);
    Start.settle();
  }

  /** Runs stubs/PanelServer.java on a free port with this data, once per test class. */
  static String stub(String... lines) throws Exception {
    if (stub == null) {
      data = Files.createTempFile("panel", ".txt");
      int port = freePort();
      stub = new ProcessBuilder("java", "stubs/PanelServer.java", "" + port, data.toString())
          .redirectErrorStream(true).start();
      new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
      stubServer = "http://127.0.0.1:" + port;
    }
    Files.write(data, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    return stubServer;
  }

  /** A local port that nothing listens on. */
  static int freePort() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) { return free.getLocalPort(); }
  }

  @AfterClass public static void stopStub() {
    if (stub != null) stub.destroy();
    stub = null;
  }
}
