/*
 * The jobs that need no cabinet server, run through MainActivity as Android starts it: opening
 * the cabinet, launch targets, links, the download picker, test notice, turning notices off and
 * the notice tap.
 */
package ru.talteto.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FILE = "https://cabinet.example/files/report.pdf";

    private static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static boolean follow(Activity activity, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(web(activity)).getWebViewClient()
                .shouldOverrideUrlLoading(web(activity), request);
    }

    private static void download(Activity activity, String mimeType) {
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(FILE, "Mozilla",
                "attachment; filename=\"report.pdf\"", mimeType, 12);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void allowNotices() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void launcherStartOpensTheCabinetWithScriptsAndStorage() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://cabinet.example/", loaded(activity));
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertTrue(web(activity).getSettings().getDomStorageEnabled());
    }

    @Test
    public void incomingLinkOpensOnlyAnAllowedTarget() {
        String conversation = "https://cabinet.example/#conversation=0123456789abcdef0123456789abcdef";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(conversation));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, view).setup();
        assertEquals(conversation, loaded(controller.get()));

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cabinet.example/admin#billing")));
        assertEquals("https://cabinet.example/", loaded(controller.get()));
    }

    @Test
    public void linksStayInsideGoToTheBrowserOrAreRefused() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        assertFalse(follow(activity, "https://cabinet.example/#billing"));
        assertNull(shadow.getNextStartedActivity());

        assertTrue(follow(activity, "https://docs.example/help"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://docs.example/help", browser.getDataString());

        assertTrue(follow(activity, "http://cabinet.example/"));
        assertTrue(follow(activity, "intent://scan#Intent;end"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void downloadAsksForOneDocumentAndKeepsItsPickAcrossRecreation() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        download(controller.get(), "application/pdf");
        ShadowActivity.IntentForResult picker =
                shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The pick outlives a recreation, and until it ends no second picker opens.
        controller.recreate();
        download(controller.get(), "application/pdf");
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // A cancelled pick frees the next download; a type with parameters falls back.
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        download(controller.get(), "text/html; charset=utf-8");
        picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("application/octet-stream", picker.intent.getType());
    }

    @Test
    public void launchTargetsFallBackHomeAndRefuseWhatIsNotHttps() {
        String[] refused = {null, "not a uri %", "https://evil.example/#billing",
            "https://cabinet.example:8443/#billing", "https://user@cabinet.example/#billing",
            "https://cabinet.example/?next=1#billing", "https://cabinet.example/admin#billing",
            "https://cabinet.example/#conversation=0123", "https://cabinet.example/#settings"};
        for (String target : refused) {
            assertEquals(target, "https://cabinet.example/", LaunchTargets.fromIncoming(target));
        }
        assertEquals("https://cabinet.example/#bot-control",
                LaunchTargets.fromIncoming("https://CABINET.example:443/#bot-control"));
        assertFalse(LaunchTargets.isCabinetPage(null));
        assertFalse(LaunchTargets.isCabinetPage("not a uri %"));
        assertFalse(LaunchTargets.isExternalHttps(null));
        assertFalse(LaunchTargets.isExternalHttps("http://docs.example/"));
        assertFalse(LaunchTargets.isExternalHttps("https://user@docs.example/"));
    }

    @Test
    public void testNoticeShowsOnlyWhenAllowed() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(2);
        assertEquals("Уведомления запрещены на этом телефоне", ShadowToast.getTextOfLatestToast());

        allowNotices();
        shadowOf(activity).clickMenuItem(2);
        Notification notice = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Пробное уведомление на этом телефоне",
                notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void turningNoticesOffRemovesJobNoticesAndEnrollment() {
        allowNotices();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(NativeNotices.enroll(activity, new NativeNotices.Update("account", 5, false)));
        shadowOf(activity).clickMenuItem(2);

        shadowOf(activity).clickMenuItem(3);
        assertTrue(activity.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
        assertTrue(activity.getSharedPreferences("ladvi-native-notices", Context.MODE_PRIVATE)
                .getAll().isEmpty());
    }

    @Test
    public void noticeTapOpensNotificationsInTheRunningCabinet() {
        allowNotices();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(NativeNotices.show(context(), false));
        Notification notice = shadowOf(context().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        controller.newIntent(tap);
        assertEquals("https://cabinet.example/#notifications", loaded(controller.get()));
    }
}
