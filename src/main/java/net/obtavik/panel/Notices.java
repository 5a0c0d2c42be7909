/*
 * Turns server-side panel events into system notifications. schedule() runs PollJob every 15
 * minutes; poll() reads the logged-in account and newest event id from the hello endpoint,
 * compares them with the id and owner stored in Prefs, fetches the feed after the stored id and
 * passes each new event to show(). On API 26 and later channel() must have run first or nothing is
 * displayed.
 */
package net.obtavik.panel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {

    static final String CHANNEL = "panel";
    static final int SMALL_ICON = R.drawable.notify;
    /**
     * A fixed id lets schedule() find its own pending job and leave it running.
     */
    static final int JOB_ID = 4201;

    private Notices() {
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL, "إشعارات اللوحة", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("الطلبات والرسائل والتنبيهات اللي بتظهر في جرس اللوحة");
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * On API 24 and later a pending job is kept; below 24 it is scheduled again, replacing the job
     * with the same id. Failures are swallowed.
     */
    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (Build.VERSION.SDK_INT >= 24 && scheduler.getPendingJob(JOB_ID) != null) {
                return;
            }
            JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context, PollJob.class))
                    .setPeriodic(15 * 60 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            scheduler.schedule(info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so two polls cannot read the same stored id and post the same events twice.
     * Returns how many notifications were posted, 0 on any failure.
     */
    static synchronized int poll(Context context, boolean allowInitialBacklog) {
        Prefs prefs = new Prefs(context);
        String server = prefs.server();
        if (server.length() == 0) {
            return 0;
        }
        try {
            Net.Resp hello = Net.get(context, server + "/api/panel-app/hello");
            if (hello.status != 200) {
                return 0;
            }
            JSONObject info = new JSONObject(hello.body);
            if (!info.optBoolean("logged_in", false)) {
                return 0;
            }
            String account = info.optString("account", "");
            long latest = info.optLong("last_event_id", -1L);
            if (latest < 0 || account.length() == 0) {
                return 0;
            }
            long seen = prefs.eventId();
            String owner = prefs.eventOwner();
            // Resets the baseline silently when the account changed, nothing is stored yet (seen <
            // 0) or the stored id is ahead of the server, so old events are never shown to a new
            // account.
            if (!account.equals(owner) || seen < 0 || seen > latest) {
                prefs.events(account, latest);
                return 0;
            }
            if (latest == seen) {
                return 0;
            }
            // Without a backlog allowance the stored id jumps to latest, skipping the events in
            // between.
            if (!allowInitialBacklog) {
                prefs.events(account, latest);
                return 0;
            }

            Net.Resp feedResp = Net.get(context, server + "/api/notifications/v1190/feed?limit=20&after_id=" + seen);
            if (feedResp.status != 200) {
                return 0;
            }
            JSONObject feed = new JSONObject(feedResp.body);
            int shown = 0;
            long newest = seen;
            JSONArray events = feed.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject item = events.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                long id = item.optLong("event_id", 0L);
                if (id <= seen) {
                    continue;
                }
                newest = Math.max(newest, id);
                // At most 8 notifications per poll; later events still advance newest, so they
                // count as seen without being shown.
                if (shown >= 8) {
                    continue;
                }
                show(context, server, id,
                    item.optString("title", "ONLINE WIFI"),
                    item.optString("body", ""),
                    item.optString("url", "/dashboard"));
                shown++;
            }
            // Fewer than 20 events means the feed is exhausted and the stored id may jump to
            // latest; a full page stores only newest. Example: seen 10, latest 40, events 11 to 30
            // returned: 8 shown, 30 stored, and the next poll fetches after 30.
            boolean complete = events == null || events.length() < 20;
            prefs.events(account, complete ? Math.max(newest, latest) : newest);
            return shown;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static void show(Context context, String server, long id, String title, String body, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        // A per-event action keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT never
        // retargets another event's notification.
        intent.setAction("net.obtavik.panel.OPEN." + id);
        intent.putExtra(MainActivity.EXTRA_OPEN, Panel.insideUrl(server, url));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The id is masked to a non-negative int for the request code and notification id:
        // 0x80000005 becomes 5, so ids 2^31 apart share a slot.
        PendingIntent content = PendingIntent.getActivity(context, (int) (id & 0x7fffffff), intent, flags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(SMALL_ICON)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setColor(0xFF0D7D63)
                .setAutoCancel(true)
                .setContentIntent(content)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // Below API 26 there are no channels, so sound, vibration and priority go on the
        // notification itself.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify("event", (int) (id & 0x7fffffff), builder.build());
    }
}
