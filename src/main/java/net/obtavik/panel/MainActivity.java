/*
 * Hosts the configured panel in a single full-screen WebView and decides where every navigation
 * goes. Pages on the panel's origin load in place and get the injected shim. Other links go to the
 * browser, to other apps or back through this activity's own deep-link handling. Bundled local
 * pages cover setup, offline and SSL failures. Those pages and panel pages call back through the
 * AWPanelApp bridge, whose handlers post to the main thread and re-check the shown page before
 * acting. Lifecycle callbacks start and stop notice polling and the once-a-day update check.
 */
package net.obtavik.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Full-screen WebView shell that loads the panel's own pages.
 *
 *  - Pages on the panel's origin stay inside the WebView; the print app page can be
 *    handed to the dedicated print app instead.
 *  - Geolocation and media-capture requests are denied; other sites open in the
 *    user's browser.
 */
public class MainActivity extends Activity {
    static final String SETUP = "file:///android_asset/app/setup.html";
    /**
     * Prefix shared by every bundled page; reload() and onPageStarted() test against it, while
     * onLocalPage() narrows it to setup.html.
     */
    static final String LOCAL = "file:///android_asset/app/";
    /**
     * Intent extra holding a URL to open; handle() follows it only when it is on the current
     * server's origin.
     */
    static final String EXTRA_OPEN = "open";

    /**
     * REQ_FILES is matched in onActivityResult and REQ_STORAGE in onRequestPermissionsResult.
     */
    static final int REQ_FILES = 51;
    static final int REQ_STORAGE = 52;
    static final int REQ_NOTIFY = 53;

    /** True while the panel is on screen. The background poll stops when it is. */
    static volatile boolean visible;

    /**
     * JavascriptInterface methods run off the UI thread, so every bridge call that touches the
     * WebView or the activity posts through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private WebView web;
    private View bar;
    private PullRefresh pull;
    private Prefs prefs;

    private String server = "";
    private String agent = "";
    /** Injection shim, read once from the assets. */
    private String shim;

    /** Which local page is being shown. */
    private String localState = "";
    /**
     * Set by usePanel(); consumed by the first finished page on the new origin, so Back cannot
     * return to the setup page or the old panel.
     */
    private boolean clearHistory;
    /**
     * Last panel URL that failed to load; reload() and retry() load it again instead of the root.
     */
    private String failedUrl;
    /**
     * Time of the last lone Back press, for the double-press exit in goBack().
     */
    private long backAt;

    /**
     * Pending file-chooser callback; it is answered once and then cleared.
     */
    private ValueCallback<Uri[]> chooser;
    private Runnable backgroundPoll;

    interface StorageTask { void run(boolean granted); }
    /**
     * Only one storage task waits at a time; a second request before the permission result
     * replaces the first.
     */
    private StorageTask pendingStorage;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The saved address wins; the stamped one is read only when none is saved, and it is then
        // persisted so the next start uses prefs.
        prefs = new Prefs(this);
        server = prefs.server();
        if (server.length() == 0) {
            // No saved address: fall back to the one stamped into the installed APK.
            String stamped = Stamp.read(getApplicationInfo().sourceDir);
            if (stamped != null) { prefs.server(stamped); server = stamped; }
        }
        Notices.channel(this);
        // Null when the asset cannot be read, in which case inject() does nothing.
        shim = asset("app/inject.txt");

        web = new WebView(this);
        web.setBackgroundColor(0xFF0C2236);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDefaultTextEncodingName("utf-8");
        // Keep the page's own text size regardless of the system font scale.
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are off, and pages cannot open new windows.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        // The app version is appended to the default agent; the same string is later passed to
        // Files.download so downloads identify alike.
        agent = s.getUserAgentString() + " " + Panel.UA_TAG + Net.version(this);
        s.setUserAgentString(agent);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Only first-party cookies are kept for the panel's own session.
        cookies.setAcceptThirdPartyCookies(web, false);

        // The bridge is exposed to every page the WebView loads; its handlers gate themselves with
        // onPanelPage() or onLocalPage().
        web.addJavascriptInterface(new Bridge(), "AWPanelApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, disposition, mime, length) ->
                onDownload(url, disposition, mime));

        float dp = getResources().getDisplayMetrics().density;
        pull = new PullRefresh(this, web);
        // A pull gesture calls reload(), which must eventually call pull.done() or let
        // onPageFinished do it.
        pull.listener = this::reload;

        bar = new View(this);
        bar.setBackgroundColor(0xFF18A07E);
        bar.setVisibility(View.INVISIBLE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0C2236);
        root.addView(pull, new FrameLayout.LayoutParams(-1, -1));
        // The bar starts at zero width and 3dp tall; progress() sets its width.
        FrameLayout.LayoutParams line = new FrameLayout.LayoutParams(0, (int) (3 * dp));
        line.gravity = Gravity.START | Gravity.TOP;
        root.addView(bar, line);
        setContentView(root);

        // goBack is handed over as a callback so the same Back logic runs from there as from
        // onBackPressed.
        Insets.setup(this, root, this::goBack);

        // Shortcuts25 is only touched on API 25 and up, where ShortcutManager exists.
        if (Build.VERSION.SDK_INT >= 25) Shortcuts25.install(this);
        // Notices are scheduled only once a server is known; usePanel() schedules them later
        // otherwise.
        if (server.length() > 0) Notices.schedule(this);

        handle(getIntent(), true);
    }

    // ── Navigation ──────────────────────────────────────────────────────────

    private void handle(Intent intent, boolean cold) {
        Uri deep = intent == null ? null : intent.getData();
        if (deep != null && "awpanel".equals(deep.getScheme())) {
            if ("setup".equals(deep.getHost())) {
                showLocal("setup", server, false);
                return;
            }
            // A link naming a different panel goes to the setup page to be confirmed.
            String adopt = Panel.normalize(deep.getQueryParameter("u"));
            if (adopt != null && !adopt.equals(server)) {
                showLocal("setup", adopt, true);
                return;
            }
            // A link naming the current panel simply reloads its root; a missing or invalid "u"
            // falls through to the extra check.
            if (adopt != null) { load(server + "/"); return; }
        }
        // An "open" extra is followed only when it is on the panel's own origin.
        String route = intent == null ? null : intent.getStringExtra(EXTRA_OPEN);
        if (route != null && Panel.sameOrigin(server, route)) { load(route); return; }
        // On a warm intent with nothing usable, the current page is left as it is.
        if (cold) {
            if (server.length() > 0) load(server + "/");
            else showLocal("setup", "", false);
        }
    }

    private void load(String url) {
        web.loadUrl(url);
    }

    // ── Pull to refresh ─────────────────────────────────────────────────────

    private void reload() {
        // On any local page (setup, offline, ssl) a refresh retries failedUrl or the root. With no
        // server there is nothing to load, so only the spinner is stopped.
        String at = web.getUrl();
        if (at != null && at.startsWith(LOCAL)) {
            if (server.length() > 0) load(failedUrl != null ? failedUrl : server + "/");
            else pull.done();
        } else {
            web.reload();
        }
    }

    // ── Local pages (served from the APK, never the network) ────────────────

    private void showLocal(String page, String origin, boolean linked) {
        // localState is set before the load so onPageStarted and goBack see the new state. Every
        // state loads setup.html with s=<state>, u=<Uri.encode(origin)> and linked=1 when asked,
        // with a null origin sent as an empty value.
        localState = page;
        web.loadUrl(SETUP + "?s=" + page + "&u=" + Uri.encode(origin == null ? "" : origin)
                + (linked ? "&linked=1" : ""));
    }

    private boolean onLocalPage() {
        String at = web.getUrl();
        // All local states share setup.html, so this is true on the setup, offline and ssl pages
        // alike.
        return at != null && at.startsWith(SETUP);
    }

    private boolean onPanelPage() {
        return Panel.sameOrigin(server, web.getUrl());
    }

    // ── Address ─────────────────────────────────────────────────────────────

    /** Adopt a new panel address and load it. */
    private void usePanel(String origin) {
        // Prefs are written only when the address changes, but history clearing, notice scheduling
        // and the root load happen every time.
        boolean changed = !origin.equals(server);
        if (changed) prefs.server(origin);
        server = origin;
        failedUrl = null;
        clearHistory = true;
        Notices.schedule(this);
        load(server + "/");
    }

    // ── Injection ───────────────────────────────────────────────────────────

    /** Runs the injection shim on pages of the panel's origin only. */
    private void inject(WebView view, String url) {
        // Called from both onPageCommitVisible and onPageFinished, so the shim runs twice on a
        // normal panel page load.
        if (shim == null || !Panel.sameOrigin(server, url)) return;
        view.evaluateJavascript(shim, null);
    }

    // ── Progress line ───────────────────────────────────────────────────────

    private void progress(int value) {
        // A bar not yet attached or a page at 100 hides the line. Otherwise width = parent width ×
        // max(5, value) / 100, e.g. 1080 px at value 3 gives 1080×5/100 = 54 px, and at 50 gives
        // 540 px.
        View holder = (View) bar.getParent();
        if (value >= 100 || holder == null) { bar.setVisibility(View.INVISIBLE); return; }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        lp.width = holder.getWidth() * Math.max(5, value) / 100;
        bar.setLayoutParams(lp);
        bar.setVisibility(View.VISIBLE);
    }

    // ── Files ───────────────────────────────────────────────────────────────

    private void onDownload(String url, String disposition, String mime) {
        // Lower-cased only for the scheme tests; the original url is what gets passed on.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        // The WebView's own bytes for a blob:/data: URL are unreachable; the page
        // holds them and hands them over through the bridge.
        if (lower.startsWith("blob:") || lower.startsWith("data:")) {
            // The URL is JSON-quoted into the call, and it runs only if the page defines
            // window.__awPanelGrab; the page then answers through save() or failed().
            web.evaluateJavascript("window.__awPanelGrab&&window.__awPanelGrab("
                    + JSONObject.quote(url) + ",'')", null);
            return;
        }
        // Any other scheme is ignored without a message.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return;
        // The download runs once storage is settled, told whether write permission was granted.
        withStorage(granted -> Files.download(MainActivity.this, url, agent, disposition, mime, granted));
    }

    private void withStorage(StorageTask task) {
        // Scoped storage under 29+; the classic write permission only up to Android 9.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingStorage = task;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
        } else {
            task.run(true);
        }
    }

    private void printPage(String title) {
        try {
            // A null or blank title falls back to the fixed job name.
            String jobName = title == null || title.trim().isEmpty()
                    ? "ONLINE WIFI" : title.trim();
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            pm.print(jobName, web.createPrintDocumentAdapter(jobName),
                                                new PrintAttributes.Builder().build());
        } catch (Exception e) {
            // Any failure to reach the print service only shows a toast.
            Files.toast(this, "الطباعة مش متاحة على الموبايل ده");
        }
    }

    private boolean openPrintApp() {
        try {
            // The server origin is passed encoded as "u". False when no app handles the link,
            // which lets the caller keep the page in the WebView.
            Uri link = Uri.parse("awprint://open?u=" + Uri.encode(server));
            Intent open = new Intent(Intent.ACTION_VIEW, link);
            open.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(open);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ── Outside hands ───────────────────────────────────────────────────────

    private void openOutside(String url) {
        try {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            open.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(open);
        } catch (Exception e) {
            Files.toast(this, "مفيش برنامج على الموبايل يفتح اللينك ده");
        }
    }

    /** Hands a non-web link to this app's own deep-link handling or to another app. */
    private void openOther(String url) {
        try {
            // awpanel: links re-enter handle() with cold = false, so they never fall back to the
            // default page.
            if (url.toLowerCase(Locale.ROOT).startsWith("awpanel:")) {
                // Our own deep link: handled like one arriving from outside.
                handle(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), false);
                return;
            }
            if (url.toLowerCase(Locale.ROOT).startsWith("intent:")) {
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Component and selector are cleared and BROWSABLE is added, so the parsed intent
                // resolves only by action, data and category among browsable activities.
                parsed.setComponent(null);
                parsed.setSelector(null);
                String fallback = parsed.getStringExtra("browser_fallback_url");
                parsed.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(parsed);
                } catch (ActivityNotFoundException e) {
                    // No handler: load a fallback on the panel's origin here, open
                    // any other web fallback outside, otherwise tell the user.
                    if (fallback != null && Panel.route(server, fallback) == Panel.INSIDE) load(fallback);
                    else if (fallback != null && Panel.route(server, fallback) == Panel.BROWSER) openOutside(fallback);
                    else Files.toast(this, "مفيش برنامج على الموبايل يفتح اللينك ده");
                }
                return;
            }
            // Remaining schemes such as mailto: or tel: go to whatever app accepts a browsable
            // view intent.
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            open.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(open);
        } catch (Exception e) {
            Files.toast(this, "مفيش برنامج على الموبايل يفتح اللينك ده");
        }
    }

    // ── Signed in ───────────────────────────────────────────────────────────

    private void signedIn() {
        // The notification permission is asked at most once: the flag is set before the request,
        // whatever the user answers.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.flag("asked_notify")
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            prefs.flag("asked_notify", true);
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQ_NOTIFY);
        }
        // Once a day: poll notices and ask the panel whether a newer app exists.
        long today = System.currentTimeMillis() / 86400000L;
        if (prefs.number("hello_day") == today) return;
        prefs.number("hello_day", today);
        // Network work runs on its own thread; only the dialog is posted back to the main thread.
        new Thread(() -> {
            Notices.poll(getApplicationContext(), false);
            Net.Resp r = Net.get(getApplicationContext(), server + "/api/panel-app/hello");
            try {
                // A null or non-JSON body throws here and is swallowed, like a missing "app"
                // object.
                JSONObject app = new JSONObject(r.body).optJSONObject("app");
                if (app == null) return;
                int current = Net.versionCode(getApplicationContext());
                int offered = app.optInt("code", 0);
                // Only a strictly higher version code is offered; a missing code counts as 0 and
                // never triggers.
                if (offered > current) {
                    String name = app.optString("name", "");
                    main.post(() -> offerUpdate(name));
                }
            } catch (Exception ignored) { /* A bad answer gets no opinion. */ }
        }, "panel-hello").start();
    }

    /** Offers to download the newer version from the panel's app page. */
    private void offerUpdate(String name) {
        // The dialog is posted from a background thread and may arrive after the activity started
        // finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("فيه نسخة أحدث من التطبيق")
                .setMessage("نسخة " + name + " موجودة على اللوحة. نزّلها وسطّبها فوق النسخة دي، وبياناتك هتفضل زي ما هي.")
                .setPositiveButton("نزّلها", (d, w) -> load(server + "/panel-app"))
                .setNegativeButton("بعدين", null)
                .show();
    }

    // ── Back ────────────────────────────────────────────────────────────────

    void goBack() {
        // On the offline or ssl page, history is never walked, so Back cannot return to the
        // failing page. On the setup page and on other pages, Back walks history first.
        if (!(onLocalPage() && !"setup".equals(localState)) && web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Two presses within 2500 ms exit, e.g. presses at 0 ms and 2000 ms finish, while at 0 ms
        // and 3000 ms the second only restarts the window.
        if (now - backAt < 2500) finish();
        else { backAt = now; Files.toast(this, "دوس رجوع تاني عشان تقفل التطبيق"); }
    }

    @Override
    @SuppressWarnings("MissingSuperCall") // goBack() walks web history, not the stack.
    public void onBackPressed() {
        goBack();
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest intent.
        setIntent(intent);
        handle(intent, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // visible is read by the background runnable, which stops rescheduling once the activity
        // is shown again.
        visible = true;
        // Foreground covers it; the background poll has nothing left to do here.
        if (backgroundPoll != null) main.removeCallbacks(backgroundPoll);
        backgroundPoll = null;
    }

    @Override
    protected void onResume() { super.onResume(); web.onResume(); }

    @Override
    protected void onPause() {
        // Sign-in cookies must land on disk before the process can be reclaimed.
        web.onPause();
        // Flushing after web.onPause() and before super.onPause() writes the session cookies out
        // before the activity can be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // While hidden, poll notices once now and then every minute.
        visible = false;
        if (server.length() > 0) {
            background(false);
            backgroundPoll = new Runnable() {
                @Override public void run() {
                    if (visible) return;
                    background(true);
                    main.postDelayed(this, 60_000);
                }
            };
            main.postDelayed(backgroundPoll, 60_000);
        }
        super.onStop();
    }

    private void background(boolean post) {
        // Each poll gets a fresh thread so network work stays off the main thread.
        new Thread(() -> Notices.poll(getApplicationContext(), post), "panel-notices").start();
    }

    @Override
    protected void onDestroy() {
        // Pending polls are cancelled before the WebView is destroyed.
        if (backgroundPoll != null) main.removeCallbacks(backgroundPoll);
        web.removeAllViews();
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The chooser is answered with the parsed result, or null on cancel, then cleared so it is
        // never answered twice.
        if (code == REQ_FILES && chooser != null) {
            chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            chooser = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        // The task is cleared before it runs so it runs exactly once; an empty results array
        // counts as denied.
        if (code == REQ_STORAGE && pendingStorage != null) {
            StorageTask task = pendingStorage;
            pendingStorage = null;
            task.run(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private String asset(String path) {
        // Reads at most 512 KiB of the asset; any failure returns null.
        try { return Net.read(getAssets().open(path), 512 * 1024); }
        catch (Exception e) { return null; }
    }

    // ── JavaScript bridge ───────────────────────────────────────────────────
    //
    // Deliberately small; handlers that act re-check which page is shown first.

    final class Bridge {
        /**
         * Returns a JSON string with app version, version code, server and SDK level; "{}" if
         * building it fails.
         */
        @JavascriptInterface public String info() {
            try {
                return new JSONObject()
                        .put("version", Net.version(MainActivity.this))
                        .put("code", Net.versionCode(MainActivity.this))
                        .put("server", server)
                        .put("sdk", Build.VERSION.SDK_INT)
                        .toString();
            } catch (Exception e) { return "{}"; }
        }

        /**
         * The page reports whether it is scrolled to the top; PullRefresh reads this to decide if
         * a pull may start.
         */
        @JavascriptInterface public void top(boolean top) { pull.pageAtTop = top; }

        @JavascriptInterface public void print(String title) {
            // The page check runs on the main thread at the moment of printing, not when the call
            // arrived.
            main.post(() -> { if (onPanelPage()) printPage(title); });
        }

        @JavascriptInterface public void save(String name, String mime, String base64) {
            // Refuse oversized payloads so a page cannot make us allocate without bound.
            if (base64 == null || base64.length() > Files.MAX_PAGE_FILE * 4 / 3 + 4) { failed(); return; }
            byte[] data;
            try { data = Base64.decode(base64, Base64.DEFAULT); }
            catch (Exception e) { failed(); return; }
            // Decoding happens on the bridge thread; saving happens on the main thread only if a
            // panel page is still shown.
            main.post(() -> {
                if (!onPanelPage()) return;
                withStorage(granted -> Files.save(MainActivity.this, name, mime, data, granted));
            });
        }

        @JavascriptInterface public void failed() {
            main.post(() -> Files.toast(MainActivity.this, "ما قدرناش نحفظ الملف"));
        }

        /**
         * verify() does network work on its own thread. The result returns to AWSetup.done with
         * the caller's nonce so the page can match the reply, and only while a local page is still
         * shown.
         */
        @JavascriptInterface public void check(String nonce, String url) {
            new Thread(() -> {
                String result = verify(url);
                main.post(() -> {
                    if (!onLocalPage()) return;
                    web.evaluateJavascript("window.AWSetup&&AWSetup.done("
                            + JSONObject.quote(nonce) + "," + JSONObject.quote(result) + ")", null);
                });
            }, "panel-check").start();
        }

        @JavascriptInterface public void use(String url) {
            main.post(() -> {
                // Only an address already in normalized form is adopted, so the page must pass
                // exactly what Panel.normalize returns.
                String clean = Panel.normalize(url);
                if (onLocalPage() && clean != null && clean.equals(url)) usePanel(clean);
            });
        }

        @JavascriptInterface public void retry() {
            main.post(() -> {
                // failedUrl is reused only when it is on the current server's origin; otherwise
                // the root loads.
                if (onLocalPage() && server.length() > 0)
                    load(failedUrl != null && Panel.sameOrigin(server, failedUrl) ? failedUrl : server + "/");
            });
        }

        @JavascriptInterface public void change() {
            // Returns from an offline or ssl page to the setup page, prefilled with the current
            // server.
            main.post(() -> { if (onLocalPage()) showLocal("setup", server, false); });
        }
    }

    /** Checks an entered address against the panel's /hello endpoint. */
    String verify(String entered) {
        JSONObject out = new JSONObject();
        try {
            String origin = Panel.normalize(entered);
            if (origin == null) return out.put("ok", false).put("error", "address").toString();
            out.put("server", origin);
            Net.Resp r = Net.get(getApplicationContext(), origin + "/api/panel-app/hello");
            if (r.error.length() > 0) return out.put("ok", false).put("error", r.error).toString();
            JSONObject body = null;
            try { body = new JSONObject(r.body); } catch (Exception ignored) { /* not JSON */ }
            if (r.status == 200 && body != null && "ONLINE WIFI".equals(body.optString("product")))
                return out.put("ok", true).put("name", body.optString("name", "")).toString();
            if (r.status == 404)
                return out.put("ok", false).put("error", "old").toString();
            return out.put("ok", false).put("error", "notpanel").put("status", r.status).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"net\"}";
        }
    }

    // ── WebViewClient ───────────────────────────────────────────────────────

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are never intercepted.
            if (!request.isForMainFrame()) return false;
            String url = request.getUrl().toString();
            // INSIDE stays in the WebView, BROWSER opens in the browser and OTHER_APP goes to
            // openOther; any other value blocks the navigation.
            switch (Panel.route(server, url)) {
                case Panel.INSIDE:
                    // The print app page is handed off only when the print app opened; otherwise
                    // it loads here.
                    if (Panel.isPrintAppPage(server, url) && openPrintApp()) return true;
                    return false;
                case Panel.BROWSER: openOutside(url); return true;
                case Panel.OTHER_APP: openOther(url); return true;
                default: return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Assume top-of-page until the new page reports otherwise through top().
            pull.pageAtTop = true;
            // A local page reached through history brings its own state back with it.
            boolean local = url != null && url.startsWith(LOCAL);
            if (local) localState = Uri.parse(url).getQueryParameter("s");
            // No pull-to-refresh on the local page asking for an address.
            pull.enabled = !(local && "setup".equals(localState));
            progress(10);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            inject(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress(100);
            pull.done();
            inject(view, url);
            // History is cleared only once the new panel's first page finishes, so the setup page
            // is gone from the back stack.
            if (clearHistory && Panel.sameOrigin(server, url)) {
                clearHistory = false;
                view.clearHistory();
            }
            if (Panel.sameOrigin(server, url)) {
                // Only panel pages are remembered, and a signed-in page triggers the permission
                // ask and daily check.
                prefs.lastUrl(url);
                if (Panel.isSignedInPage(server, url)) signedIn();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String url = request.getUrl().toString();
            // Errors in subframes or on other origins are left to the WebView's own error display.
            if (!request.isForMainFrame() || !Panel.sameOrigin(server, url)) return;
            failedUrl = url;
            showLocal("offline", server, false);
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SslCheck decides whether to trust; the handler must get exactly one of proceed or
            // cancel.
            SslCheck.check(MainActivity.this, server, error, trust -> {
                if (trust) { handler.proceed(); return; }
                // A failure on the panel's origin lands on the local SSL page.
                handler.cancel();
                // Failures off the panel's origin, or while a local page is already up, are just
                // cancelled without leaving the page.
                if (!Panel.sameOrigin(server, error.getUrl()) || onLocalPage()) return;
                // If a panel page is showing it becomes the retry target; otherwise the root is.
                failedUrl = onPanelPage() ? web.getUrl() : server + "/";
                showLocal("ssl", server, false);
            });
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Rebuild into a clean WebView rather than propagating the crash.
            recreate();
            return true;
        }
    }

    // ── WebChromeClient ─────────────────────────────────────────────────────

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            progress(value);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // A chooser still waiting is answered with null before being replaced, so no callback
            // is left unanswered.
            if (chooser != null) chooser.onReceiveValue(null);
            chooser = callback;
            try {
                Intent intent = params.createIntent();
                // Multiple selection is requested only when the page's input allows it.
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "اختار ملف"), REQ_FILES);
                return true;
            } catch (Exception e) {
                // Cleared on failure and false returned, so the WebView treats the chooser as not
                // shown.
                chooser = null;
                Files.toast(MainActivity.this, "مفيش برنامج على الموبايل يختار الملفات");
                return false;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            request.deny(); // camera, mic and other capture requests are refused
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback perm) {
            // Denies the origin and does not retain the decision, so each request is denied again.
            perm.invoke(origin, false, false);
        }
    }

    // ── Launcher shortcuts (Android 7.1+) ───────────────────────────────────
    //
    // Kept in its own class so the API 25 types are only touched where they exist.

    static final class Shortcuts25 {
        private Shortcuts25() { }

        static void install(Activity activity) {
            try {
                ShortcutManager manager =
                        activity.getSystemService(ShortcutManager.class);
                Intent open = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("awpanel://setup"), activity, MainActivity.class);
                ShortcutInfo shortcut =
                        new ShortcutInfo.Builder(activity, "setup")
                        .setShortLabel("عنوان اللوحة")
                        .setLongLabel("تغيير عنوان اللوحة")
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(open)
                        .build();
                manager.setDynamicShortcuts(Collections.singletonList(shortcut));
            } catch (Exception ignored) { /* shortcuts are optional */ }
        }
    }
}
