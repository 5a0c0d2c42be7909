package net.obtavik.panel;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Panel {
  /**
   * Results of route.
   */
  static final int INSIDE = 0;
  static final int BROWSER = 1;
  static final int OTHER_APP = 2;
  static final int BLOCK = 3;
  static final String UA_TAG = "ObtaVikPanel/";
  private Panel() {}

  static String normalize(String input) {
    if (input == null) return null;
    String s = input.trim().replace("\u200f", "").replace("\u200e", "");
    if (s.isEmpty() || s.indexOf(' ') >= 0) return null;
    String lower = s.toLowerCase(Locale.ROOT);
    if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
      if (lower.contains("://")) return null;
      s = "https://" + s;
    }
    return origin(s);
  }
  static String origin(String url) {
    if (url == null) return null;
    URI u; try { u = new URI(url.trim()); } catch (Exception e) { return null; }
    String scheme = u.getScheme();
    if (scheme == null) return null;
    scheme = scheme.toLowerCase(Locale.ROOT);
    if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
    if (u.getRawUserInfo() != null) return null;
    String host = u.getHost();
    if (host == null || host.isEmpty() || host.startsWith(".") || host.endsWith(".")) return null;
    host = host.toLowerCase(Locale.ROOT);
    int port = u.getPort();
    boolean defaultPort = port == -1 || ("https".equals(scheme) && port == 443) || ("http".equals(scheme) && port == 80);
    return scheme + "://" + host + (defaultPort ? "" : ":" + port);
  }
  /**
   * server must already be in origin form, as normalize returns it, because it is compared as a
   * plain string with the origin of url. A null on either side gives false.
   */
  static boolean sameOrigin(String server, String url) {
    String target = origin(url);
    return server != null && target != null && target.equals(server);
  }
  /**
   * The order of the tests matters. http(s) is split by origin first, then a few inner schemes are
   * kept, then listed schemes are blocked. Anything else whose scheme has only letters, digits, +,
   * - or . goes to OTHER_APP, so "tel:123" gives OTHER_APP and "my app:x" gives BLOCK.
   */
  static int route(String server, String url) {
    if (url == null || url.isEmpty()) return BLOCK;
    String lower = url.trim().toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://") || lower.startsWith("https://")) return sameOrigin(server, url) ? INSIDE : BROWSER;
    // about:blank must be tested here, before the general about: block on the next line catches
    // it.
    if (lower.startsWith("about:blank") || lower.startsWith("blob:") || lower.startsWith("data:")) return INSIDE;
    if (lower.startsWith("file:") || lower.startsWith("javascript:") || lower.startsWith("content:") ||
        lower.startsWith("chrome:") || lower.startsWith("about:") || lower.startsWith("android-app:")) return BLOCK;
    // A leading colon, or no colon at all, falls through to BLOCK.
    int colon = lower.indexOf(':');
    if (colon > 0) {
      for (int i = 0; i < colon; i++) {
        char c = lower.charAt(i);
        if (!(c >= 'a' && c <= 'z') && !(c >= '0' && c <= '9') && c != '+' && c != '-' && c != '.') return BLOCK;
      }
      return OTHER_APP;
    }
    return BLOCK;
  }
  /**
   * True only for the exact /card-print/app path, with or without a trailing slash, on the
   * server's origin.
   */
  static boolean isPrintAppPage(String server, String url) {
    if (!sameOrigin(server, url)) return false;
    try { String path = new URI(url).getPath(); return "/card-print/app".equals(path) || "/card-print/app/".equals(path); }
    catch (Exception e) { return false; }
  }
  /**
   * A server-relative path such as "/reports?x=1" is appended to server. A full URL is kept only
   * when it is same-origin. Anything else, including null, goes to server + "/dashboard". Inputs
   * starting with // or containing a backslash are not treated as paths and must pass the origin
   * test instead.
   */
  static String insideUrl(String server, String incoming) {
    if (server == null) return null;
    String destination = null;
    if (incoming != null) destination = incoming.trim();
    if (destination != null && destination.startsWith("/") && !destination.startsWith("//") && destination.indexOf('\\') < 0) {
      return server + destination;
    }
    if (sameOrigin(server, destination)) return destination;
    return server + "/dashboard";
  }
  static String path(String url) { try { String p = new URI(url).getPath(); return p == null || p.isEmpty() ? "/" : p; } catch (Exception e) { return ""; } }
  /**
   * Any same-origin page counts except the root, /login and the listed prefixes. Prefix tests also
   * match longer paths, such as /staffing.
   */
  static boolean isSignedInPage(String server, String url) {
    if (!sameOrigin(server, url)) return false;
    String p = path(url);
    return !"/".equals(p) && !"/login".equals(p) && !p.startsWith("/card-print/login") && !p.startsWith("/staff") &&
        !p.startsWith("/panel-app") && !p.startsWith("/forgot") && !p.startsWith("/register");
  }
  /**
   * Keeps only the last path segment and drops control characters, the characters Windows forbids
   * in names and bidi override marks. Leading dots are then stripped. For example, "../x/report"
   * with text/csv becomes "report.csv".
   */
  static String fileName(String serverName, String mime, long modified) {
    String name = serverName == null ? "" : serverName.trim();
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (slash >= 0) name = name.substring(slash + 1);
    StringBuilder kept = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c >= 32 && c != 127 && "<>:\"|?*".indexOf(c) < 0 && c != '\u202e' && c != '\u202d') kept.append(c);
    }
    name = kept.toString().trim();
    while (name.startsWith(".")) name = name.substring(1);
    String ext = extension(mime);
    // An empty result is named from modified in yyyyMMdd-HHmmss form, using the device's default
    // time zone.
    if (name.isEmpty()) name = "ONLINE-WIFI-" + stamp(modified);
    // Names are cut to 120 characters, keeping an extension of up to 7 characters after the dot. A
    // 130-character name ending in ".xlsx" keeps its first 115 characters plus ".xlsx".
    if (name.length() > 120) {
      int dot = name.lastIndexOf('.');
      String suffix = dot > 0 && name.length() - dot <= 8 ? name.substring(dot) : "";
      name = name.substring(0, 120 - suffix.length()) + suffix;
    }
    // The MIME extension is added only when the name has no dot anywhere, so "v1.2 report" gets
    // none.
    if (name.indexOf('.') < 0 && ext != null) name += "." + ext;
    return name;
  }
  /**
   * Parameters after ';' are dropped and the type is compared in lowercase. An unknown type gives
   * null, so fileName adds no extension.
   */
  static String extension(String mime) {
    if (mime == null) return null; mime = mime.toLowerCase(Locale.ROOT);
    int semi = mime.indexOf(';'); if (semi >= 0) mime = mime.substring(0, semi).trim();
    if (mime.equals("text/csv")) return "csv";
    if (mime.equals("application/pdf")) return "pdf";
    if (mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return "xlsx";
    if (mime.equals("application/vnd.ms-excel")) return "xls";
    if (mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) return "docx";
    if (mime.equals("image/png")) return "png";
    if (mime.equals("image/jpeg")) return "jpg";
    if (mime.equals("image/webp")) return "webp";
    if (mime.equals("image/svg+xml")) return "svg";
    if (mime.equals("application/json")) return "json";
    if (mime.equals("text/plain")) return "txt";
    if (mime.equals("text/html")) return "html";
    if (mime.equals("application/zip")) return "zip";
    if (mime.equals("application/sql")) return "sql";
    if (mime.equals("application/vnd.android.package-archive")) return "apk";
    return null;
  }
  private static String stamp(long time) { return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(time)); }
}
