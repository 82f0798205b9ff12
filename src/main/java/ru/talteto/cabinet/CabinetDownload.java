/*
 * Saves a file linked from a cabinet page into a document the user picks, in two steps that must
 * come in order: choose records the URL and opens the system create-document picker, and finish
 * receives that picker's result. The pending URL is the only shared state; saveState and the
 * constructor carry it across activity recreation, and while it is set no new download can start.
 * After a valid pick, a worker thread fetches the file over HTTPS with the home page cookies,
 * stages it in the cache, copies it into the document and posts a toast on the main thread.
 */
package ru.talteto.cabinet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class CabinetDownload {
    /**
     * Request code that lets finish recognise this picker's result.
     */
    private static final int PICK_DESTINATION = 32;
    /**
     * 100 MiB, that is 104,857,600 bytes, checked against the declared length and again while
     * copying.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    private static final String STATE_URL = "cabinetDownloadUrl";

    private final Activity activity;
    /**
     * URL waiting for the picker result; while non-null, choose ignores further requests.
     */
    private String pendingUrl;

    CabinetDownload(Activity activity, Bundle state) {
        this.activity = activity;
        pendingUrl = state == null ? null : state.getString(STATE_URL);
    }

    void choose(String url, String contentDisposition, String mimeType) {
        // Only one pick may be outstanding, and only cabinet-origin URLs are downloaded.
        if (pendingUrl != null || !LaunchTargets.isCabinetPage(url)) return;
        pendingUrl = url;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts only a bare type/subtype, so "application/pdf" passes, while "text/html;
        // charset=utf-8" fails on the space and semicolon and becomes application/octet-stream.
        create.setType(mimeType != null && mimeType.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
                ? mimeType : "application/octet-stream");
        create.putExtra(Intent.EXTRA_TITLE,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
        try {
            activity.startActivityForResult(create, PICK_DESTINATION);
        } catch (ActivityNotFoundException ignored) {
            // Cleared so that a missing picker does not block every later download.
            pendingUrl = null;
            Toast.makeText(activity, "Не удалось выбрать место для файла",
                    Toast.LENGTH_LONG).show();
        }
    }

    void saveState(Bundle out) {
        out.putString(STATE_URL, pendingUrl);
    }

    void finish(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_DESTINATION) return;
        String url = pendingUrl;
        // Cleared before any check, so a cancelled or rejected pick also frees choose.
        pendingUrl = null;
        Uri destination = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || destination == null
                || !LaunchTargets.isCabinetPage(url)
                || !"content".equals(destination.getScheme())) return;
        Context appContext = activity.getApplicationContext();
        // Cookies and the application context are taken here, so the worker thread never touches
        // the activity.
        String cookies = CookieManager.getInstance().getCookie(LaunchTargets.HOME);
        new Thread(() -> save(appContext, url, destination, cookies),
                "cabinet-file-download").start();
    }

    private static void save(Context context, String source, Uri destination,
                             String cookies) {
        File temporary = null;
        HttpsURLConnection connection = null;
        String status;
        try {
            connection = (HttpsURLConnection) new URL(source).openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);

            // An unknown length is reported as -1 and passes, which leaves the size cap to copy.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("Download unavailable");
            }
            // Stage the download in the cache before writing the chosen document.
            temporary = File.createTempFile("cabinet-download-", ".part",
                    context.getCacheDir());
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                copy(input, output);
            }
            // The document is opened only after the whole download succeeded, so a failed fetch
            // never truncates it; "wt" truncates the document before writing.
            try (InputStream input = new FileInputStream(temporary);
                 OutputStream output = context.getContentResolver()
                         .openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("No document stream");
                copy(input, output);
            }
            status = "Файл сохранён";
        } catch (IOException | RuntimeException error) {
            status = "Не удалось сохранить файл";
        } finally {
            if (connection != null) connection.disconnect();
            // The staged file is removed on every outcome.
            if (temporary != null) temporary.delete();
        }
        String message = status;
        // save runs on the worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    private static void copy(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        // The count is checked before writing, so the chunk that crosses 104,857,600 bytes is
        // never written.
        for (int read; (read = input.read(buffer)) != -1; ) {
            copied += read;
            if (copied > MAX_BYTES) throw new IOException("Download too large");
            output.write(buffer, 0, read);
        }
    }
}
