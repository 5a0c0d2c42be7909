package net.obtavik.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 9 and 10: downloads, printing, choosing files to upload. */
public class FilesTest extends Shell {
  @Test public void webDownloadsAreQueuedWithTheSession() throws Exception {
    startAt(PANEL);
    CookieManager.getInstance().setCookie(PANEL, "session=s1");
    ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    shadowOf(web).getDownloadListener().onDownloadStart("ftp://panel.example.com/x.csv", "", "", "text/csv", 1);
    assertEquals(0, downloads.getRequestCount());
    shadowOf(web).getDownloadListener().onDownloadStart(PANEL + "/export?id=3", "",
        "attachment; filename=\"../cards<1>.csv\"", "text/csv", 10);
    assertEquals(1, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    assertEquals(Uri.parse(PANEL + "/export?id=3"), request.getUri());
    assertEquals("cards1.csv", request.getTitle().toString());
    List<String> headers = new ArrayList<>();
    for (Pair<String, String> header : request.getRequestHeaders()) headers.add(header.first + ": " + header.second);
    assertTrue(headers.contains("Cookie: session=s1"));
    assertTrue(headers.contains("User-Agent: " + web.getSettings().getUserAgentString()));
    assertTrue(web.getSettings().getUserAgentString().endsWith(" ObtaVikPanel/1.0"));
    assertEquals("بيتنزّل: cards1.csv", ShadowToast.getTextOfLatestToast());
  }

  @Test public void fileNameRules() {
    assertEquals("report.csv", Panel.fileName("../x/report", "text/csv", 0));
    assertEquals("report.csv", Panel.fileName("..\\report", "Text/CSV; charset=utf-8", 0));
    assertEquals("config", Panel.fileName("...config", null, 0));
    assertEquals("v1.2 report", Panel.fileName("v1.2 report", "application/pdf", 0));
    assertEquals("evil.pdf", Panel.fileName("e\u202evil\u0007.pdf", "application/pdf", 0));
    assertTrue(Panel.fileName(" / ", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 0)
        .matches("ONLINE-WIFI-\\d{8}-\\d{6}\\.xlsx"));
    assertTrue(Panel.fileName(null, "application/x-unknown", 0).matches("ONLINE-WIFI-\\d{8}-\\d{6}"));
    String longName = "a".repeat(125) + ".xlsx";
    assertEquals("a".repeat(115) + ".xlsx", Panel.fileName(longName, null, 0));
    assertEquals("b".repeat(120), Panel.fileName("b".repeat(130) + ".toolongext", null, 0));
  }

  @Test public void panelPagesPrintThroughThePrintService() throws Exception {
    startAt(PANEL);
    open(LOCAL + "offline&u=");
    bridge().print("كروت");
    Start.settle();
    assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    open(PANEL + "/cards");
    bridge().print("كروت");
    Start.settle();
    // Robolectric has no print service; PrintManager.print() says so when it is reached.
    assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
  }

  @Test public void fileChooserAnswersOnce() throws Exception {
    startAt(PANEL);
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> first = answers::add, second = answers::add;
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, first, chooser(FileChooserParams.MODE_OPEN)));
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, second, chooser(FileChooserParams.MODE_OPEN_MULTIPLE)));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));

    ShadowActivity shown = shadowOf(activity);
    ShadowActivity.IntentForResult started = shown.getNextStartedActivityForResult();
    assertEquals(MainActivity.REQ_FILES, started.requestCode);
    Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri file = Uri.parse("content://files/1");
    // The WebView's own parser of chooser results lives in the device's WebView package, which
    // Robolectric does not have; this stand-in reads a picked file the same way.
    Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
    Object provider = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    try {
      shown.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
      shown.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
    } finally {
      ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }
    assertEquals(2, answers.size());
    assertArrayEquals(new Uri[] {file}, answers.get(1));
  }

  static FileChooserParams chooser(int mode) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }
}
