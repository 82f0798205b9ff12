/*
 * The jobs that reach the cabinet, against the stand-in of stubs/ that the hosts file and trust
 * store in surefire's argLine put behind https://cabinet.example/: saving a file, the session
 * check, turning notices on and the periodic NoticeJobService run.
 */
package ru.talteto.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cabinet.CabinetServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CabinetServerTest {
    private static CabinetServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CabinetServer.start(System.getProperty("cabinet.keystore"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the worker threads' results have arrived. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in at the stand-in and stores the cookie as the WebView would. */
    private static String signIn(String user) {
        String session = server.signIn(user, "tenant-" + user);
        CookieManager.getInstance().setCookie("https://cabinet.example/",
                "__Host-ladvi_session=" + session + "; Secure; Path=/");
        return session;
    }

    private static void allowNotices() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static List<JobInfo> jobs() {
        return context().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private static List<Notification> notices() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String saveFile(String url) throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla", null, "text/plain", 5);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri document = Uri.parse("content://documents/document/7");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return saved.toString(StandardCharsets.UTF_8);
    }

    /** Starts NoticeJobService as the scheduler does and waits for it to finish the job. */
    private static void runNoticeJob() throws Exception {
        ServiceController<NoticeJobService> controller = Robolectric.buildService(NoticeJobService.class);
        NoticeJobService service = controller.create().get();
        JobParameters parameters = JobParameters.class.getConstructor(IBinder.class, String.class,
                int.class, PersistableBundle.class, Bundle.class, ClipData.class, int.class,
                boolean.class, boolean.class, boolean.class, Uri[].class, String[].class,
                Network.class).newInstance(null, null, 10603, new PersistableBundle(), null, null,
                0, false, false, false, null, null, null);
        if (service.onStartJob(parameters)) await(() -> shadowOf(service).getIsJobFinished());
        controller.destroy();
    }

    @Test
    public void downloadSavesTheCabinetFileIntoThePickedDocument() throws Exception {
        signIn("anna");
        server.addFile("anna", "/files/report.txt", "text/plain", "отчёт".getBytes(StandardCharsets.UTF_8));
        assertEquals("отчёт", saveFile("https://cabinet.example/files/report.txt"));
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        assertEquals("", saveFile("https://cabinet.example/files/missing.txt"));
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkReadsTheAccountAndNewestIdOrReportsSignOut() throws Exception {
        String cookie = "__Host-ladvi_session=" + server.signIn("boris", "north");
        server.addNotification("boris");
        long newest = server.addNotification("boris");
        NativeNotices.Update baseline = NativeNotices.check(cookie, null);
        assertEquals(newest, baseline.newestId);
        assertFalse(baseline.hasNew);

        String other = "__Host-ladvi_session=" + server.signIn("boris", "south");
        NativeNotices.Enrollment enrolled = new NativeNotices.Enrollment("g", baseline.account, 0);
        for (String signedOut : new String[] {null, "__Host-ladvi_session=unknown", other}) {
            try {
                NativeNotices.check(signedOut, enrolled);
                fail(signedOut);
            } catch (NativeNotices.SignedOut expected) {
                // The stand-in refused the session, or it belongs to another account.
            }
        }
    }

    @Test
    public void turningNoticesOnSchedulesTheJobAtTheNewestId() throws Exception {
        allowNotices();
        signIn("vera");
        long newest = server.addNotification("vera");
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(1);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Уведомления включены", ShadowToast.getTextOfLatestToast());
        JobInfo job = jobs().get(0);
        assertEquals(10603, job.getId());
        assertEquals(NoticeJobService.class.getName(), job.getService().getClassName());
        assertEquals(newest, NativeNotices.enrollment(context()).cursor);
    }

    @Test
    public void turningNoticesOnFailsWhenSignedOutOrRefused() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(1);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(33, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Не удалось включить уведомления", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        allowNotices();
        shadowOf(activity).clickMenuItem(1);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось включить уведомления", ShadowToast.getTextOfLatestToast());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void noticeJobTellsOfNewEventsAndEndsWithTheSession() throws Exception {
        allowNotices();
        signIn("gleb");
        String cookie = NativeNotices.sessionCookie();
        assertTrue(NativeNotices.enroll(context(), NativeNotices.check(cookie, null)));

        long fresh = server.addNotification("gleb");
        runNoticeJob();
        Notification notice = notices().get(0);
        assertEquals("Новое событие в кабинете", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://cabinet.example/#notifications", tap.getDataString());
        assertEquals(fresh, NativeNotices.enrollment(context()).cursor);

        // An item read already moves the cursor but tells nothing.
        context().getSystemService(NotificationManager.class).cancelAll();
        long read = server.addNotification("gleb");
        server.readAll("gleb");
        runNoticeJob();
        assertTrue(notices().isEmpty());
        assertEquals(read, NativeNotices.enrollment(context()).cursor);

        // A server that can't be reached leaves the enrollment for the next run.
        server.stop();
        try {
            runNoticeJob();
        } finally {
            server = CabinetServer.start(System.getProperty("cabinet.keystore"));
        }
        assertNotNull(NativeNotices.enrollment(context()));
        assertEquals(1, jobs().size());

        // The stand-in lost its sessions; signed in again and then out, the job ends enrollment.
        server.signOut(signIn("gleb"));
        runNoticeJob();
        assertNull(NativeNotices.enrollment(context()));
        assertTrue(jobs().isEmpty());
    }
}
