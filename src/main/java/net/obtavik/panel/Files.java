/*
 * Puts files into the system's Downloads area by two routes: download() queues a URL with the
 * platform DownloadManager, carrying the WebView cookies and the given user agent. save() writes
 * bytes already in memory, through MediaStore from API 29 or through a plain file registered with
 * DownloadManager before that. Both name the file through Panel.fileName and report the outcome
 * with toast(), and save() then tries to open what it wrote.
 */
package net.obtavik.panel;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class Files {

    private Files() {
    }

    /**
     * 40 MiB in bytes: 40 × 1024 × 1024 = 41,943,040.
     */
    static final long MAX_PAGE_FILE = 40L * 1024L * 1024L;

    /**
     * Every failure lands in the single catch and shows the failure toast; success only means the
     * request was queued, not that the transfer finished.
     */
    static void download(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, boolean publicFolder) {
        try {
            String fileName = Panel.fileName(URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, System.currentTimeMillis());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The transfer runs outside the WebView, so this URL's session cookies are copied in
            // by hand; a null or empty cookie adds no header.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && cookie.length() > 0) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && mimeType.length() > 0) {
                request.setMimeType(mimeType);
            }
            request.setTitle(fileName);
            request.setDescription("ONLINE WIFI");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (publicFolder) {
                request.setDestinationInExternalPublicDir("Download", fileName);
            } else {
                // The app-specific external Download folder needs no storage permission and is
                // removed together with the app.
                request.setDestinationInExternalFilesDir(activity, "Download", fileName);
            }
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            toast(activity, "بيتنزّل: " + fileName);
        } catch (Exception ignored) {
            toast(activity, "ما قدرناش ننزّل الملف ده");
        }
    }

    /**
     * A null or empty mime becomes application/octet-stream, which is also the type handed to the
     * viewer. Any exception while writing shows the failure toast and returns before any viewer is
     * tried.
     */
    static void save(Activity activity, String name, String mime, byte[] data, boolean publicFolder) {
        String type = mime == null || mime.length() == 0 ? "application/octet-stream" : mime;
        String title = Panel.fileName(name, type, System.currentTimeMillis());
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, title);
                values.put(MediaStore.Downloads.MIME_TYPE, type);
                // IS_PENDING = 1 hides the new row from other apps until the bytes are written;
                // the update below clears it to publish the file.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("no uri");
                }
                OutputStream stream = resolver.openOutputStream(uri);
                try {
                    stream.write(data);
                } finally {
                    stream.close();
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File folder = publicFolder
                        ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        : activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (folder == null) {
                    throw new IllegalStateException("no storage");
                }
                if (!folder.exists() && !folder.mkdirs()) {
                    throw new IllegalStateException("no folder");
                }
                // On this path the code creates the file itself, so a collision is resolved with
                // unique() and title is refreshed from the name actually used.
                File file = unique(folder, title);
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(data);
                } catch (IOException e) {
                    // A partly written file is not left behind in the folder.
                    file.delete();
                    throw e;
                } finally {
                    stream.close();
                }
                title = file.getName();
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // Lists the written file in the system Downloads view with a completion
                // notification; the URI it yields is the one opened below.
                long id = manager.addCompletedDownload(title, "ONLINE WIFI", true, type, file.getAbsolutePath(), file.length(), true);
                uri = manager.getUriForDownloadedFile(id);
            }
        } catch (Exception ignored) {
            // A pending row inserted before the failure is removed, so no hidden partial entry
            // stays in Downloads.
            if (Build.VERSION.SDK_INT >= 29 && uri != null) {
                try {
                    activity.getContentResolver().delete(uri, null, null);
                } catch (Exception alsoIgnored) {
                    // The failure toast below is all that is left to do.
                }
            }
            toast(activity, "ما قدرناش نحفظ الملف");
            return;
        }
        toast(activity, "اتحفظ في التنزيلات: " + title);
        if (uri != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // Saved is enough; there is no viewer installed for this file type.
            } catch (Exception ignored) {
                // Saved is enough.
            }
        }
    }

    /**
     * Returns the plain name if free, else tries " (n)" before the extension for n from 1 to 999:
     * with report.pdf and report (1).pdf taken, the result is report (2).pdf. A leading dot is not
     * treated as an extension, so .config becomes .config (1); after 999 collisions a millisecond
     * timestamp is appended instead.
     */
    private static File unique(File folder, String name) {
        File target = new File(folder, name);
        if (!target.exists()) {
            return target;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            target = new File(folder, base + " (" + i + ")" + ext);
            if (!target.exists()) {
                return target;
            }
        }
        return new File(folder, base + "-" + System.currentTimeMillis() + ext);
    }

    /**
     * Uses the application context so the toast holds no reference to an activity that may be
     * finishing.
     */
    static void toast(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
