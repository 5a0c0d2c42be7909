/*
 * Performs the app's JSON GET requests with HttpURLConnection while sharing cookies with the
 * WebView's CookieManager in both directions. HTTPS connections use a socket factory built once,
 * whose trust manager accepts a server chain if either the platform CA store or the certificates
 * under assets/certs validates it. get() never throws: it returns a Resp holding the status, a
 * body capped at 2 MiB and a short error code, and agent() builds the User-Agent it sends.
 */
package net.obtavik.panel;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class Net {

    /**
     * status stays 0 when the request failed before a response code was read; error stays empty
     * unless an exception occurred, and then holds ssl, dns, timeout, connect or net.
     */
    static final class Resp {
        int status;
        String body = "";
        String error = "";
    }

    /**
     * Tries the platform store first and falls back to the bundled one, which is null when no
     * certificate asset could be loaded.
     */
    static final class Composite implements X509TrustManager {
        final X509TrustManager system;
        final X509TrustManager bundled;

        Composite(X509TrustManager system, X509TrustManager bundled) {
            this.system = system;
            this.bundled = bundled;
        }

        public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
            throw new CertificateException("client certificates are not used");
        }

        /**
         * If both reject the chain, the platform's exception is rethrown, so the reported reason
         * comes from the system check.
         */
        public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
            try {
                system.checkServerTrusted(chain, type);
                return;
            } catch (CertificateException first) {
                if (bundled == null) {
                    throw first;
                }
                try {
                    bundled.checkServerTrusted(chain, type);
                    return;
                } catch (CertificateException second) {
                    throw first;
                }
            }
        }

        /**
         * Union of both stores' issuers, system first; duplicates are kept.
         */
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<X509Certificate>(Arrays.asList(system.getAcceptedIssuers()));
            if (bundled != null) {
                issuers.addAll(Arrays.asList(bundled.getAcceptedIssuers()));
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }

    /**
     * Built once on first use and reused for the life of the process; reach them only through the
     * synchronized getters.
     */
    private static X509TrustManager trust;
    private static SSLSocketFactory factory;

    private Net() {
    }

    static synchronized X509TrustManager trust(Context context) throws Exception {
        if (trust == null) {
            trust = new Composite(system(), bundled(context));
        }
        return trust;
    }

    /**
     * Calls trust(context), so the first call builds both objects; later calls ignore context.
     */
    static synchronized SSLSocketFactory factory(Context context) throws Exception {
        if (factory == null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{trust(context)}, null);
            factory = ssl.getSocketFactory();
        }
        return factory;
    }

    /**
     * Prefers the WebView default user agent, falling back to the http.agent property and then the
     * literal Android, and appends ObtaVikPanel/ with the versionName from version().
     */
    static String agent(Context context) {
        String base;
        try {
            base = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable ignored) {
            base = System.getProperty("http.agent", "Android");
        }
        return base + " " + Panel.UA_TAG + version(context);
    }

    /**
     * Falls back to "1" when the package lookup fails; versionCode falls back to 0.
     */
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "1";
        }
    }

    static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static Resp get(Context context, String url) {
        Resp out = new Resp();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(factory(context));
            }
            // Redirects are not followed, so a 3xx reaches the caller as its own status and body.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Requested-With", "ObtaVikPanelApp");
            conn.setRequestProperty("User-Agent", agent(context));
            CookieManager manager = CookieManager.getInstance();
            String cookie = manager.getCookie(url);
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            out.status = conn.getResponseCode();
            Map<String, List<String>> headers = conn.getHeaderFields();
            // Every Set-Cookie value is stored back under the request URL and flush() persists it,
            // so a refreshed session also reaches the WebView pages.
            for (Map.Entry<String, List<String>> item : headers.entrySet()) {
                if (item.getKey() != null && "set-cookie".equalsIgnoreCase(item.getKey())) {
                    for (String value : item.getValue()) {
                        manager.setCookie(url, value);
                    }
                }
            }
            manager.flush();
            // From status 400 up, the body comes from the error stream, which may be null.
            InputStream input = out.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A body over 2,097,152 bytes makes read() throw, giving error net while status keeps
            // the code already read.
            out.body = input == null ? "" : read(input, 2 * 1024 * 1024);
        } catch (SSLException ignored) {
            out.error = "ssl";
        } catch (UnknownHostException ignored) {
            out.error = "dns";
        } catch (SocketTimeoutException ignored) {
            out.error = "timeout";
        } catch (ConnectException ignored) {
            out.error = "connect";
        } catch (Exception ignored) {
            out.error = "net";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return out;
    }

    /**
     * Collects chunks of up to 8 KiB and checks the size after each, so up to limit + 8191 bytes
     * may be buffered before the throw; the stream is always closed and the result decoded as
     * UTF-8.
     */
    static String read(InputStream stream, int limit) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > limit) {
                    throw new IOException("too large");
                }
            }
            return bytes.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    private static X509TrustManager system() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return first(factory.getTrustManagers());
    }

    /**
     * Puts every certificate from every file under assets/certs into an empty in-memory keystore
     * as aw-root-0, aw-root-1 and so on; one file may hold several. An unreadable file is skipped;
     * if nothing loaded or any other step fails it returns null, leaving Composite with the system
     * store only.
     */
    private static X509TrustManager bundled(Context context) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int count = 0;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            String[] names = context.getAssets().list("certs");
            if (names != null) {
                for (String name : names) {
                    InputStream input = context.getAssets().open("certs/" + name);
                    try {
                        for (Certificate cert : factory.generateCertificates(input)) {
                            store.setCertificateEntry("aw-root-" + count++, cert);
                        }
                    } catch (Exception ignored) {
                        // An unreadable certificate file is skipped.
                    } finally {
                        input.close();
                    }
                }
            }
            if (count == 0) {
                return null;
            }
            TrustManagerFactory manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            manager.init(store);
            return first(manager.getTrustManagers());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first X509 manager; a factory without one is treated as a setup failure.
     */
    private static X509TrustManager first(TrustManager[] items) {
        for (TrustManager item : items) {
            if (item instanceof X509TrustManager) {
                return (X509TrustManager) item;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
