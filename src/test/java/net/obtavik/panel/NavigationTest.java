/*
 * Drives MainActivity through Shell to check where each way of opening a page ends up: the
 * EXTRA_OPEN extra, awpanel: links delivered by newIntent, the dynamic launcher shortcut, and
 * main-frame navigations the WebViewClient is asked about. The first two tests carry state from
 * step to step. The server saved in Prefs decides whether a link opens the panel or the setup
 * page, and the WebView's URL stays as it was between newIntent calls, so a refused link shows up
 * as an unchanged URL. panelRules calls Panel's static helpers directly, with no activity.
 */
package net.obtavik.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: deep links, the launcher shortcut, and where each navigation goes. */
public class NavigationTest extends Shell {
  /**
   * Setup page state with an empty u parameter; the tests append Uri.encode of an address, plus
   * &linked=1 when the address came from an open link naming another panel.
   */
  static final String SETUP = LOCAL + "setup&u=";

  @Test public void deepLinksAndTheShortcut() throws Exception {
    // No server is saved yet, so the extra is not followed and setup opens with an empty address.
    start(new Intent().putExtra(MainActivity.EXTRA_OPEN, PANEL + "/reports"));
    assertEquals(SETUP, url());
    prefs().server(PANEL);
    start(new Intent().putExtra(MainActivity.EXTRA_OPEN, PANEL + "/reports"));
    assertEquals(PANEL + "/reports", url());

    controller.newIntent(link("awpanel://setup"));
    assertEquals(SETUP + Uri.encode(PANEL), url());
    // A different host is normalized (lowercased, https added) and put on the setup page with
    // linked=1, not opened, because it is not the saved panel.
    controller.newIntent(link("awpanel://open?u=Other.example.com"));
    assertEquals(SETUP + Uri.encode("https://other.example.com") + "&linked=1", url());
    // The saved panel's own address opens its root, with a trailing slash.
    controller.newIntent(link("awpanel://open?u=" + PANEL));
    assertEquals(PANEL + "/", url());
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN, PANEL + "/cards?x=1"));
    assertEquals(PANEL + "/cards?x=1", url());
    // An extra for another origin and a link whose address does not parse are both dropped, so the
    // URL stays on the previous page.
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN, "https://other.example.com/cards"));
    controller.newIntent(link("awpanel://open?u=bad%20address"));
    assertEquals(PANEL + "/cards?x=1", url());

    // The shortcut's intent names MainActivity, and delivering it shows setup with the saved
    // address filled in.
    ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
    Intent open = shortcut.getIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    controller.newIntent(open);
    assertEquals(SETUP + Uri.encode(PANEL), url());
  }

  @Test public void navigationGoesToThePanelTheBrowserOrOtherApps() throws Exception {
    startAt(PANEL);
    // https and mailto get handlers and tel does not; handles also turns on activity checking, so
    // starting tel fails and the no-app toast is shown instead.
    handles("https");
    handles("mailto");
    // false means the WebView loads the URL itself: same-origin pages and sub-frame requests stay
    // inside.
    assertFalse(go(PANEL + "/reports"));
    assertFalse(client().shouldOverrideUrlLoading(web, request("https://ads.example.com/frame", false)));
    assertNull(started());
    assertTrue(go("https://other.example.com/help"));
    assertEquals(Uri.parse("https://other.example.com/help"), started().getData());
    assertTrue(go("mailto:help@example.com"));
    assertEquals("mailto:help@example.com", started().getDataString());
    assertTrue(go("tel:0100"));
    assertNull(started());
    assertEquals("مفيش برنامج على الموبايل يفتح اللينك ده", ShadowToast.getTextOfLatestToast());

    // An intent: URL falls back to its browser_fallback_url; an outside fallback starts an
    // activity, while a fallback on the panel is loaded in the WebView.
    assertTrue(go("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url="
        + Uri.encode("https://other.example.com/app") + ";end"));
    assertEquals("https://other.example.com/app", started().getDataString());
    assertTrue(go("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=" + Uri.encode(PANEL + "/scan") + ";end"));
    assertNull(started());
    assertEquals(PANEL + "/scan", url());

    // javascript:, file: and awpanel: are all taken (true) but start nothing; the awpanel link is
    // handled in the app and shows setup.
    assertTrue(go("javascript:alert(1)"));
    assertTrue(go("file:///sdcard/x"));
    assertTrue(go("awpanel://setup"));
    assertNull(started());
    assertEquals(SETUP + Uri.encode(PANEL), url());

    // Before any awprint handler is installed, the path without a slash stays in the WebView; once
    // the handler exists, the slash form opens awprint with the panel address encoded in u.
    assertFalse(go(PANEL + "/card-print/app"));
    handles("awprint");
    assertTrue(go(PANEL + "/card-print/app/"));
    assertEquals("awprint://open?u=" + Uri.encode(PANEL), started().getDataString());
  }

  @Test public void panelRules() {
    // normalize trims spaces and the direction mark, lowercases the host, adds https and drops the
    // path, leaving only the origin.
    assertEquals(PANEL, Panel.normalize(" \u200fPanel.Example.com/login "));
    assertEquals("http://10.0.0.1:8080", Panel.normalize("http://10.0.0.1:8080/x"));
    // The default port 443 is dropped from an https origin.
    assertEquals(PANEL, Panel.normalize("https://panel.example.com:443"));
    // Only http and https are accepted; a space, user info or a trailing dot in the host gives
    // null.
    assertNull(Panel.normalize("ftp://panel.example.com"));
    assertNull(Panel.normalize("panel example.com"));
    assertNull(Panel.normalize("https://user@panel.example.com"));
    assertNull(Panel.normalize("https://panel.example.com."));
    // Origins differ on scheme or port, and a null panel matches nothing.
    assertFalse(Panel.sameOrigin(PANEL, "http://panel.example.com/"));
    assertFalse(Panel.sameOrigin(PANEL, "https://panel.example.com:8443/"));
    assertFalse(Panel.sameOrigin(null, PANEL));

    // about:blank and blob: URLs on the panel stay inside, other about: pages and malformed
    // schemes (one with a space, or an empty one) are blocked, and a well-formed unknown scheme
    // goes to another app.
    assertEquals(Panel.INSIDE, Panel.route(PANEL, "about:blank"));
    assertEquals(Panel.INSIDE, Panel.route(PANEL, "blob:" + PANEL + "/1"));
    assertEquals(Panel.BLOCK, Panel.route(PANEL, "about:config"));
    assertEquals(Panel.BLOCK, Panel.route(PANEL, "my app:x"));
    assertEquals(Panel.BLOCK, Panel.route(PANEL, ":x"));
    assertEquals(Panel.OTHER_APP, Panel.route(PANEL, "whatsapp://send?text=1"));

    assertFalse(Panel.isPrintAppPage(PANEL, PANEL + "/card-print/app/x"));
    assertFalse(Panel.isPrintAppPage(PANEL, "https://other.example.com/card-print/app"));
    assertFalse(Panel.isSignedInPage(PANEL, PANEL + "/staffing/x"));
    assertTrue(Panel.isSignedInPage(PANEL, PANEL + "/dashboard"));
    assertFalse(Panel.isSignedInPage(PANEL, PANEL + "/"));

    // insideUrl resolves a relative path with a leading space against the panel and keeps a
    // same-origin absolute URL; protocol-relative, backslash-led and null input fall back to
    // /dashboard.
    assertEquals(PANEL + "/reports?x=1", Panel.insideUrl(PANEL, " /reports?x=1"));
    assertEquals(PANEL + "/a", Panel.insideUrl(PANEL, PANEL + "/a"));
    assertEquals(PANEL + "/dashboard", Panel.insideUrl(PANEL, "//evil.example.com/a"));
    assertEquals(PANEL + "/dashboard", Panel.insideUrl(PANEL, "/\\evil.example.com"));
    assertEquals(PANEL + "/dashboard", Panel.insideUrl(PANEL, null));
  }

  static Intent link(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }
}
