/*
 * Reads the panel address that the panel stamps into the APK it hands out, as the ZIP archive
 * comment. read() returns it in the origin form Panel.normalize gives, or null when there is no
 * path, the file cannot be read or the comment is not an address.
 */
package net.obtavik.panel;

import java.util.zip.ZipFile;

final class Stamp {
  private Stamp() {}

  static String read(String apk) {
    if (apk == null) return null;
    try (ZipFile zip = new ZipFile(apk)) { return Panel.normalize(zip.getComment()); }
    catch (Exception e) { return null; }
  }
}
