/*
 * Hands each scheduled job to a named thread that calls Notices.poll with true when MainActivity
 * is not visible. It then calls jobFinished without rescheduling, even if polling throws.
 */
package net.obtavik.panel;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the notice poll on a background thread. */
public class PollJob extends JobService {
  @Override public boolean onStartJob(final JobParameters params) {
    new Thread(new Runnable() {
      @Override public void run() {
        try { Notices.poll(getApplicationContext(), !MainActivity.visible); }
        finally { jobFinished(params, false); }
      }
    }, "panel-notices").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { return true; }
}
