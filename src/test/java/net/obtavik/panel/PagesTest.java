/*
 * Exercises the pages MainActivity shows when a load goes wrong, along with its in-page helpers:
 * the offline and SSL pages with their retry and change calls through the AWPanelApp bridge,
 * pull-to-refresh, the progress line, Back, and the info JSON. Each activity test starts at PANEL
 * through Shell and reads the outcome from the WebView's current URL. Start.settle follows each
 * bridge call so that work on panel- threads and posts to the main looper have finished before the
 * check. Net.Composite is tested on its own with stub trust managers.
 */
package net.obtavik.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 6, 13 and 14: offline and SSL pages, pull and progress, Back, info. */
public class PagesTest extends Shell {
  @Test public void offlinePageRetriesOrChangesTheAddress() throws Exception {
    startAt(PANEL);
    // An error on a main-frame request to another origin, or on a sub-frame of the panel, does not
    // replace the page, so the URL stays at the panel root.
    client().onReceivedError(web, request("https://other.example.com/x", true), null);
    client().onReceivedError(web, request(PANEL + "/frame", false), null);
    assertEquals(PANEL + "/", url());
    fail(PANEL + "/reports");
    // The offline page carries the panel address in u; retry reloads the page that failed, not the
    // root.
    assertEquals(LOCAL + "offline&u=" + Uri.encode(PANEL), url());
    bridge().retry();
    Start.settle();
    assertEquals(PANEL + "/reports", url());
    fail(PANEL + "/cards");
    // Dragging the PullRefresh that wraps the WebView also reloads the failed page.
    ShimTest.drag((PullRefresh) web.getParent());
    assertEquals(PANEL + "/cards", url());
    fail(PANEL + "/cards");
    // change leaves the offline page for setup, with the current address filled in.
    bridge().change();
    Start.settle();
    assertEquals(LOCAL + "setup&u=" + Uri.encode(PANEL), url());
  }

  @Test public void sslErrorsOnThePanelShowTheSslPage() throws Exception {
    startAt(PANEL);
    open(PANEL + "/reports");
    int[] cancelled = {0};
    SslErrorHandler handler = new SslErrorHandler() {
      @Override public void cancel() { cancelled[0]++; }
      @Override public void proceed() { throw new AssertionError("proceeded"); }
    };
    SslCertificate certificate = new SslCertificate("x", "x", new Date(), new Date());
    // proceed() throws, so the test fails if the app ever proceeds. An SSL error from another
    // origin is cancelled and the page stays; one on the panel is cancelled too and shows the ssl
    // page.
    client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://other.example.com/"));
    assertEquals(PANEL + "/reports", url());
    client().onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, PANEL + "/x"));
    assertEquals(2, cancelled[0]);
    assertEquals(LOCAL + "ssl&u=" + Uri.encode(PANEL), url());
    bridge().retry();
    Start.settle();
    assertEquals(PANEL + "/reports", url());
  }

  @Test public void bundledCertificatesBackThePlatformStore() throws Exception {
    X509Certificate[] chain = new X509Certificate[0];
    CertificateException platform = new CertificateException("platform");
    X509TrustManager no = trusting(platform), yes = trusting(null), otherNo = trusting(new CertificateException("bundled"));
    // Composite asks the first manager and falls back to the second when it refuses, so trust from
    // either one passes.
    new Net.Composite(no, yes).checkServerTrusted(chain, "RSA");
    new Net.Composite(yes, otherNo).checkServerTrusted(chain, "RSA");
    // When both refuse, or the second is null, the first manager's exception is rethrown; the
    // check compares by identity.
    for (Net.Composite both : new Net.Composite[] {new Net.Composite(no, otherNo), new Net.Composite(no, null)}) {
      try { both.checkServerTrusted(chain, "RSA"); throw new AssertionError("trusted"); }
      catch (CertificateException e) { assertSame(platform, e); }
    }
  }

  @Test public void progressLineFollowsTheLoad() throws Exception {
    startAt(PANEL);
    View bar = ReflectionHelpers.getField(activity, "bar");
    int width = ((View) bar.getParent()).getWidth();
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // Bar width is the parent width times progress over 100, so 50 gives half; progress 2 is drawn
    // as 5, and at 100 the bar becomes INVISIBLE.
    assertEquals(width / 2, bar.getLayoutParams().width);
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 2);
    assertEquals(width * 5 / 100, bar.getLayoutParams().width);
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    assertEquals(View.INVISIBLE, bar.getVisibility());
  }

  @Test public void backWalksHistoryThenLeavesOnTheSecondPress() throws Exception {
    startAt(PANEL);
    shadowOf(web).pushEntryToHistory(PANEL + "/");
    shadowOf(web).pushEntryToHistory(PANEL + "/reports");
    activity.onBackPressed();
    // One press goes back in history. Once the page has failed, Back does not go back but shows
    // the press-again toast. After the sleep that window has passed, so the next press does not
    // finish the activity and only the press after it does.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    fail(PANEL + "/reports");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertEquals("دوس رجوع تاني عشان تقفل التطبيق", ShadowToast.getTextOfLatestToast());
    Thread.sleep(2600); // goBack() reads the wall clock
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void pageAsksTheAppAboutItself() throws Exception {
    startAt(PANEL);
    // info returns JSON holding the version name and code, the saved server, and the SDK level
    // that Robolectric runs.
    JSONObject info = new JSONObject(bridge().info());
    assertEquals("1.0", info.getString("version"));
    assertEquals(1, info.getInt("code"));
    assertEquals(PANEL, info.getString("server"));
    assertEquals(35, info.getInt("sdk"));
  }

  /** The panel page at this URL fails to load. */
  void fail(String url) throws Exception {
    // Loading url first makes it the page that retry and refresh return to; the main-frame error
    // is then reported on it.
    open(url);
    client().onReceivedError(web, request(url, true), (WebResourceError) null);
  }

  /**
   * Accepts every chain when refusal is null, and otherwise throws that same exception object so
   * that callers can compare it by identity.
   */
  static X509TrustManager trusting(CertificateException refusal) {
    return new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        if (refusal != null) throw refusal;
      }
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
  }
}
