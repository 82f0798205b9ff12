/*
 * Runs the periodic enrollment check. onStartJob validates state, hands the network check to a
 * single worker thread and posts the result back to the main thread, where finish ends the job and
 * applies the result. current and running tie each result to the job that started it. onStopJob
 * and onDestroy clear them and interrupt the worker, so a late result is dropped.
 */
package ru.talteto.cabinet;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public final class NoticeJobService extends JobService {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private JobParameters current;
  private Future<?> running;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    NativeNotices.Enrollment enrollment = NativeNotices.enrollment(this);
    // Returning false tells the scheduler there is no work, so the job ends at once.
    if (enrollment == null || !NativeNotices.allowed(this)) return false;
    String sessionCookie = NativeNotices.sessionCookie();
    // A missing cookie means the user signed out, so the enrollment is removed.
    if (sessionCookie == null) {
      NativeNotices.cancelVisible(this);
      return false;
    }
    current = parameters;
    running = worker.submit(() -> {
      NativeNotices.Update update = null;
      boolean signedOut = false;
      try {
        update = NativeNotices.check(sessionCookie, enrollment);
      } catch (NativeNotices.SignedOut stop) {
        signedOut = true;
      } catch (IOException | JSONException retry) {
        // Keep the generation and its saved account scope for the next periodic job.
      }
      // Effectively final copies the main-thread lambda can capture.
      NativeNotices.Update finishedUpdate = update;
      boolean finishedSignedOut = signedOut;
      main.post(() -> finish(parameters, enrollment, sessionCookie, finishedUpdate, finishedSignedOut));
    });
    return true;
  }

  private void finish(JobParameters parameters, NativeNotices.Enrollment enrollment, String sessionCookie,
                      NativeNotices.Update update, boolean signedOut) {
    // Results from a stopped or superseded job are discarded.
    if (current != parameters) return;
    current = null;
    running = null;
    // No early retry; the periodic schedule runs the job again.
    jobFinished(parameters, false);
    // A re-enrollment or cookie change during the check makes this result stale.
    if (!NativeNotices.isCurrent(this, enrollment) || !NativeNotices.sameSession(sessionCookie)) return;
    if (signedOut) {
      NativeNotices.cancelVisible(this);
      return;
    }
    if (update != null && NativeNotices.allowed(this)) NativeNotices.accept(this, enrollment, update);
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    if (current == parameters) stopWorker();
    // False: the periodic schedule alone brings the next run.
    return false;
  }

  private void stopWorker() {
    current = null;
    if (running != null) running.cancel(true);
    running = null;
  }

  @Override
  public void onDestroy() {
    stopWorker();
    worker.shutdownNow();
    super.onDestroy();
  }
}
