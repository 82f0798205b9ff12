/*
 * Polls the cabinet's session and notification endpoints with the WebView session cookie and posts
 * a local notice when a notification id newer than the saved cursor arrives while some are unread.
 * Enrollment state is kept in private shared preferences: a random generation, a hashed account
 * scope and the cursor. enroll writes this state and schedules a periodic job, accept advances the
 * cursor, and cancelVisible wipes the state together with the job and any shown notices. check
 * does blocking network reads and returns an Update, which accept applies only if the generation
 * and account still match the stored enrollment.
 */
package ru.talteto.cabinet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeNotices {
  private static final String PREFERENCES = "ladvi-native-notices";
  private static final String CHANNEL = "ladvi-cabinet-events";
  private static final String SESSION_COOKIE = "__Host-ladvi_session=";
  /**
   * Fifteen minutes; enroll raises it to the platform's minimum period when that is larger.
   */
  private static final long PERIOD = TimeUnit.MINUTES.toMillis(15);
  private static final int JOB_ID = 10603;
  private static final int NOTICE_ID = 10601;
  private static final int TEST_ID = 10602;
  /**
   * 131072 bytes, the most a response body may reach before read aborts.
   */
  private static final int MAX_RESPONSE = 128 * 1024;

  private NativeNotices() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Returns null unless both generation and account are stored; a missing cursor reads as 0, so
   * any positive id counts as newer.
   */
  static Enrollment enrollment(Context context) {
    SharedPreferences store = prefs(context);
    String generation = store.getString("generation", null);
    String account = store.getString("account", null);
    if (generation == null || account == null) {
      return null;
    }
    return new Enrollment(generation, account, store.getLong("cursor", 0));
  }

  /**
   * Returns the first cookie pair that carries the session name, has a non-empty value, is at most
   * 8192 characters and has no CR or LF, so it can be sent back verbatim as a Cookie header.
   * Returns null when none qualifies or CookieManager throws IllegalStateException.
   */
  static String sessionCookie() {
    try {
      String cookies = CookieManager.getInstance().getCookie(LaunchTargets.HOME);
      if (cookies == null) {
        return null;
      }
      for (String cookie : cookies.split(";")) {
        String value = cookie.trim();
        if (!value.startsWith(SESSION_COOKIE)
            || value.length() <= SESSION_COOKIE.length()
            || value.length() > 8192
            || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0) {
          continue;
        }
        return value;
      }
    } catch (IllegalStateException failure) {
      return null;
    }
    return null;
  }

  /**
   * Compares against a fresh read of the cookie jar, so a cookie that changed or vanished
   * meanwhile counts as a different session.
   */
  static boolean sameSession(String sessionCookie) {
    return sessionCookie != null && sessionCookie.equals(sessionCookie());
  }

  /**
   * Tenant comes from user.tenant, falling back to the top-level tenant.id. newestId is the
   * largest item id, or 0 for an empty list. With cursor 40, ids 38 and 42 and unread 1, hasNew is
   * true; with unread 0 it is false, but 42 is still returned so the cursor can advance.
   */
  static Update check(String sessionCookie, Enrollment enrollment) throws IOException, JSONException {
    if (sessionCookie == null) throw new SignedOut();
    JSONObject session = read("api/session", sessionCookie);
    JSONObject user = session.optJSONObject("user");
    if (user == null) throw new SignedOut();
    String subject = user.optString("id", "");
    String tenant = user.optString("tenant", "");
    if (tenant.isEmpty()) {
      JSONObject tenantView = session.optJSONObject("tenant");
      tenant = tenantView == null ? "" : tenantView.optString("id", "");
    }
    if (subject.isEmpty() || tenant.isEmpty()) throw new SignedOut();
    String account = accountScope(subject, tenant);
    // A different account behind the same enrollment is treated like a sign-out, so the caller
    // tears everything down.
    if (enrollment != null && !enrollment.account.equals(account)) throw new SignedOut();
    JSONObject notifications = read("api/notifications", sessionCookie);
    JSONArray items = notifications.getJSONArray("items");
    long newest = 0;
    for (int index = 0; index < items.length(); index += 1) {
      newest = Math.max(newest, items.getJSONObject(index).getLong("id"));
    }
    boolean hasNew = enrollment != null
      && newest > enrollment.cursor
      && notifications.getInt("unread") > 0;
    return new Update(account, newest, hasNew);
  }

  /**
   * Joins subject and tenant with a newline so that ("a","bc") and ("ab","c") hash differently,
   * then stores only the Base64 SHA-256 digest without line wrapping.
   */
  private static String accountScope(String subject, String tenant) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((subject + "\n" + tenant).getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(digest, Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException failure) {
      // Java platforms must provide SHA-256, so its absence is reported as an unrecoverable state.
      throw new IllegalStateException(failure);
    }
  }

  private static JSONObject read(String path, String sessionCookie) throws IOException, JSONException {
    // The cookie is only ever sent to these two fixed paths.
    if (!"api/session".equals(path) && !"api/notifications".equals(path)) {
      throw new IllegalArgumentException("Unexpected API endpoint");
    }
    HttpsURLConnection connection = (HttpsURLConnection) new URL(LaunchTargets.HOME + path).openConnection();
    try {
      // A redirect is not followed; it surfaces as a non-200 status and fails below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(6_000);
      connection.setReadTimeout(6_000);
      connection.setRequestProperty("Cookie", sessionCookie);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-cache");
      int status = connection.getResponseCode();
      // SignedOut extends IOException, so callers must catch it before the generic IOException to
      // tell sign-out from a retryable failure.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new SignedOut();
      }
      String type = connection.getContentType();
      // Any other status, or a content type that is not JSON, is a transient failure.
      if (status != HttpURLConnection.HTTP_OK
        || type == null
        || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        throw new IOException("Cabinet API response unavailable");
      }
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // Checked before writing, so the body never exceeds MAX_RESPONSE: with 129024 bytes
          // held, another 4096-byte read (133120 total) aborts. An interrupt from Future.cancel
          // also stops the loop.
          if (Thread.currentThread().isInterrupted() || output.size() + read > MAX_RESPONSE) {
            throw new IOException("Cabinet API response interrupted");
          }
          output.write(buffer, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      // Runs on every exit path, including SignedOut and JSON parse errors.
      connection.disconnect();
    }
  }

  /**
   * False when the Android 13+ runtime permission is missing, app notifications are off, or the
   * user set the channel to none. A channel not yet created counts as allowed because show creates
   * it.
   */
  static boolean allowed(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Saves the baseline's newestId as the cursor, so the first job notifies only about ids after
   * it. A fresh generation makes results from any earlier enrollment stale. If scheduling fails or
   * throws, cancelVisible clears the saved state again and false is returned.
   */
  static boolean enroll(Context context, Update baseline) {
    if (!allowed(context)) return false;
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null) return false;
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NoticeJobService.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(Math.max(PERIOD, JobInfo.getMinPeriodMillis()))
      .setPersisted(true)
      .build();
    prefs(context).edit()
      .putString("generation", UUID.randomUUID().toString())
      .putString("account", baseline.account)
      .putLong("cursor", baseline.newestId)
      .apply();
    try {
      if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) return true;
    } catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {
      // The clear local generation makes an abandoned platform job inert.
    }
    cancelVisible(context);
    return false;
  }

  /**
   * Only the generation is compared; each enroll draws a new random one.
   */
  static boolean isCurrent(Context context, Enrollment enrolled) {
    Enrollment current = enrollment(context);
    return current != null && enrolled.generation.equals(current.generation);
  }

  /**
   * The cursor only moves forward, so duplicate or older results change nothing. A notice is shown
   * only when the update also reports unread items.
   */
  static void accept(Context context, Enrollment enrolled, Update update) {
    Enrollment current = enrollment(context);
    if (current == null
      || !enrolled.generation.equals(current.generation)
      || !current.account.equals(update.account)
      || update.newestId <= current.cursor) {
      return;
    }
    prefs(context).edit().putLong("cursor", update.newestId).apply();
    if (update.hasNew) show(context, false);
  }

  /**
   * Shared teardown: clears every stored key, cancels the job and removes both notices.
   */
  static void cancelVisible(Context context) {
    prefs(context).edit().clear().apply();
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler != null) scheduler.cancel(JOB_ID);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.cancel(NOTICE_ID);
      manager.cancel(TEST_ID);
    }
  }

  /**
   * Test and event notices use separate ids, both as request code and as notification id, so
   * neither replaces the other's notice or PendingIntent. Returns false when not allowed or when
   * notify throws SecurityException.
   */
  static boolean show(Context context, boolean test) {
    if (!allowed(context)) return false;
    // Non-null here, because allowed returns true only after finding a manager.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Уведомления LADVI",
      NotificationManager.IMPORTANCE_DEFAULT);
    // Registering an existing channel id keeps any importance the user has changed.
    manager.createNotificationChannel(channel);
    PendingIntent opening = PendingIntent.getActivity(context, test
        ? TEST_ID
        : NOTICE_ID, new Intent(Intent.ACTION_VIEW, Uri.parse(LaunchTargets.NOTIFICATIONS),
        context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notice = new Notification.Builder(context, CHANNEL)
      .setContentTitle("LADVI")
      .setContentText(test
        ? "Пробное уведомление на этом телефоне"
        : "Новое событие в кабинете")
      .setSmallIcon(R.drawable.ic_notification)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(opening)
      .setAutoCancel(true)
      .build();
    try {
      manager.notify(test
        ? TEST_ID
        : NOTICE_ID, notice);
      return true;
    } catch (SecurityException permissionWasRevoked) {
      return false;
    }
  }

  static final class Enrollment {
    final String generation;
    final String account;
    final long cursor;

    Enrollment(String generation, String account, long cursor) {
      this.generation = generation;
      this.account = account;
      this.cursor = cursor;
    }
  }

  static final class Update {
    final String account;
    final long newestId;
    final boolean hasNew;

    Update(String account, long newestId, boolean hasNew) {
      this.account = account;
      this.newestId = newestId;
      this.hasNew = hasNew;
    }
  }

  /**
   * Marks failures that end the session, as distinct from retryable IOExceptions.
   */
  static final class SignedOut extends IOException {
  }
}
