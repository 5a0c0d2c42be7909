/*
 * Checks which address the app loads at launch: the setup page with an empty u parameter when none
 * is known, the root of a saved address, and an address stamped into the APK's zip comment, which
 * must be normalised and saved. apk() writes a temporary one-entry zip with the given comment to
 * feed Stamp.read.
 */
package net.obtavik.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start. */
public class StartTest extends Shell {
  @Test public void noAddressShowsTheSetupPage() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    assertEquals(LOCAL + "setup&u=", url());
  }

  @Test public void savedAddressLoadsItsRoot() throws Exception {
    startAt(PANEL);
    assertEquals(PANEL + "/", url());
  }

  @Test public void stampedAddressIsAdoptedAndSaved() throws Exception {
    // Surrounding spaces, upper case and the /x path are dropped, https is added and the port is
    // kept.
    assertEquals("https://panel.example.com:8443", Stamp.read(apk(" Panel.Example.com:8443/x ")));
    assertNull(Stamp.read(apk(null)));
    assertNull(Stamp.read(apk("not an address")));
    assertNull(Stamp.read("/no/such.apk"));
    assertNull(Stamp.read(null));

    // The launch reads the stamp from sourceDir, so it must then save it and load its root.
    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk("panel.example.com");
    start(new Intent(Intent.ACTION_MAIN));
    assertEquals(PANEL, prefs().server());
    assertEquals(PANEL + "/", url());
  }

  static String apk(String comment) throws Exception {
    File file = File.createTempFile("panel", ".apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      // The comment is written to the zip's end record when the stream closes at the end of the
      // try.
      zip.setComment(comment);
    }
    return file.getPath();
  }
}
