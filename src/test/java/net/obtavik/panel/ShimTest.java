/*
 * Robolectric tests that drive the activity set up by Shell through its page client, download
 * listener and bridge. One checks that only pages under PANEL get the app/inject.txt asset. One
 * checks that a blob download is passed back to the page as a grab call, that a Base64 payload
 * sent to bridge().save lands in MediaStore Downloads and is opened, and that a malformed payload
 * shows the failure toast. One checks that a drag reloads the WebView only after the bridge has
 * reported the page at the top.
 */
package net.obtavik.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 8: the shim on panel pages, pull to refresh, files the page made. */
public class ShimTest extends Shell {
  @Test public void panelPagesGetTheShim() throws Exception {
    startAt(PANEL);
    // A finished page on another host must leave js() null, so the injection depends on the
    // address and not on every page load.
    client().onPageFinished(web, "https://other.example.com/reports");
    assertNull(js());
    client().onPageFinished(web, PANEL + "/reports");
    assertEquals(Net.read(activity.getAssets().open("app/inject.txt"), 1 << 20), js());
  }

  @Test public void pageMadeFilesAreFetchedFromThePageAndSaved() throws Exception {
    startAt(PANEL);
    // The listener is expected to answer a blob URL with a window.__awPanelGrab call, guarded by
    // && so nothing runs if the page lacks that function, with the URL JSON-quoted and an empty
    // second argument.
    shadowOf(web).getDownloadListener().onDownloadStart("blob:" + PANEL + "/f1", "", "", "text/csv", 0);
    assertEquals("window.__awPanelGrab&&window.__awPanelGrab(" + JSONObject.quote("blob:" + PANEL + "/f1") + ",'')", js());

    byte[] bytes = "رقم,كارت\n1,2\n".getBytes(StandardCharsets.UTF_8);
    // NO_WRAP keeps the Base64 payload on one line; with no name given, the toast must report a
    // generated ONLINE-WIFI-<8 digits>-<6 digits>.csv name.
    bridge().save("", "text/csv", Base64.encodeToString(bytes, Base64.NO_WRAP));
    Start.settle();
    Uri file = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
    // Stripping the row id from the opened URI must leave the Downloads collection, so the file is
    // a row there.
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentUris.removeId(file));
    assertTrue(ShadowToast.getTextOfLatestToast().matches("اتحفظ في التنزيلات: ONLINE-WIFI-\\d{8}-\\d{6}\\.csv"));
    // The CSV is 20 UTF-8 bytes (14 for the Arabic letters, 6 for the rest), so a 100-byte read
    // gets all of it and proves the text round-trips.
    assertEquals(new String(bytes, StandardCharsets.UTF_8), Net.read(store.openInputStream(file), 100));

    // A lone trailing R cannot form a Base64 group, so this save must fail.
    bridge().save("x.csv", "text/csv", "QUJD\nR");
    Start.settle();
    assertEquals("ما قدرناش نحفظ الملف", ShadowToast.getTextOfLatestToast());
  }

  @Test public void pullStartsOnlyWhileThePageIsAtTheTop() throws Exception {
    startAt(PANEL);
    PullRefresh pull = (PullRefresh) web.getParent();
    bridge().top(false);
    drag(pull);
    assertEquals(0, shadowOf(web).getReloadInvocations());
    bridge().top(true);
    drag(pull);
    // Exactly one reload, from the second drag, once top(true) was reported.
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  /**
   * A one-finger drag down from near the top, handed out as Android does while the WebView holds
   * the touch: the frame may intercept it, and then gets the rest.
   */
  static void drag(PullRefresh pull) {
    pull.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
    // A refused intercept leaves the gesture with the WebView, so the drag stops here; otherwise
    // it goes from y 10 to 410, a 400 px pull.
    if (!pull.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 50))) return;
    pull.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 410));
    pull.onTouchEvent(touch(MotionEvent.ACTION_UP, 410));
  }

  static MotionEvent touch(int action, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are both now, x is fixed at 100 and the meta state is 0.
    return MotionEvent.obtain(t, t, action, 100, y, 0);
  }
}
