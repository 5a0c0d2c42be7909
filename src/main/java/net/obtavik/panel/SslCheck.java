/*
 * Rejections and cache hits call done directly on the calling thread. Otherwise a worker thread
 * repeats the handshake and posts the result through a main-looper Handler. Accepted keys, made of
 * the origin plus the leaf's SHA-256, go into a process-wide set, so the same certificate on the
 * same origin is accepted later without a new connection. Failures are never cached.
 */
package net.obtavik.panel;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Accepts an SSL_UNTRUSTED error only for the panel's own https origin, and only when a fresh
 * connection through Net.factory completes its handshake, passes the default hostname verifier
 * and presents the same leaf certificate (DER bytes) that WebView reported. Any other SslError
 * is rejected.
 */
final class SslCheck {
  private static final Set<String> accepted = new HashSet<String>();
  private SslCheck() {}

  interface Done { void result(boolean ok); }

  static void check(final Context context, final String server, SslError error, final Done done) {
    final Handler main = new Handler(Looper.getMainLooper());
    final byte[] leaf = der(error.getCertificate());
    final String url = error.getUrl();
    // The explicit https test matters when the stored server is an http origin, where sameOrigin
    // alone would pass an http URL.
    if (leaf == null || error.getPrimaryError() != SslError.SSL_UNTRUSTED ||
        !Panel.sameOrigin(server, url) || !url.toLowerCase(Locale.ROOT).startsWith("https://")) {
      done.result(false); return;
    }
    final String key = Panel.origin(url) + "#" + sha256(leaf);
    synchronized (accepted) { if (accepted.contains(key)) { done.result(true); return; } }
    new Thread(new Runnable() {
      @Override public void run() {
        boolean ok = false;
        SSLSocket socket = null;
        try {
          URI uri = new URI(url);
          String host = uri.getHost();
          // A URL without a port uses 443.
          int port = uri.getPort() > 0 ? uri.getPort() : 443;
          Socket raw = new Socket();
          raw.connect(new InetSocketAddress(host, port), 15000);
          raw.setSoTimeout(15000);
          // Connecting and reading each wait at most 15 seconds. autoClose is true, so closing the
          // SSL socket also closes raw.
          socket = (SSLSocket) Net.factory(context).createSocket(raw, host, port, true);
          socket.startHandshake();
          SSLSession session = socket.getSession();
          HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
          Certificate[] chain = session.getPeerCertificates();
          // The leaf is compared byte for byte. Any exception, including a failed handshake,
          // leaves ok false.
          ok = verifier.verify(host, session) && chain.length > 0 &&
              MessageDigest.isEqual(chain[0].getEncoded(), leaf);
        } catch (Exception ignore) {
        } finally {
          if (socket != null) try { socket.close(); } catch (Exception ignore) {}
        }
        if (ok) synchronized (accepted) { accepted.add(key); }
        final boolean result = ok;
        main.post(new Runnable() { @Override public void run() { done.result(result); } });
      }
    }, "panel-ssl-check").start();
  }

  /**
   * From API 29 the X509Certificate is read directly; older versions take the DER bytes from the
   * certificate's saved-state bundle. Any failure gives null, which check treats as a rejection.
   */
  static byte[] der(SslCertificate certificate) {
    try {
      if (certificate == null) return null;
      if (Build.VERSION.SDK_INT >= 29) {
        X509Certificate x = certificate.getX509Certificate();
        return x == null ? null : x.getEncoded();
      }
      Bundle bundle = SslCertificate.saveState(certificate);
      return bundle == null ? null : bundle.getByteArray("x509-certificate");
    } catch (Exception e) { return null; }
  }

  /**
   * Returns the digest as 64 lowercase hex characters.
   */
  static String sha256(byte[] data) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
      StringBuilder out = new StringBuilder();
      for (byte b : hash) out.append(String.format("%02x", b & 0xff));
      return out.toString();
    } catch (Exception e) { return ""; }
  }
}
