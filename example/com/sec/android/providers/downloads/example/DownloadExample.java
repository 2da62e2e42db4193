/*
 * Starts the download provider in its host and asks it for one download, as a browser would.
 * Robolectric creates the app from its manifest. This program plays the phone (SD card mounted,
 * network connected, no media scanner, services run when they are asked to start) and the
 * client (a request row for the URL in download.url, with the MIME type in download.type when
 * given). It prints the row each time it changes until the download ends (state 9 or 10), and
 * last the notifications posted. The README shows how to run it.
 */
package com.sec.android.providers.downloads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sec.android.providers.downloads.Downloads;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    public static void main(String[] args) {
        // Running with no download.url stops with exit code 2 before Robolectric starts; otherwise
        // the exit code is 0 when download() passes and 1 when it fails, with each failure's stack
        // trace on standard error.
        if (System.getProperty("download.url", "").isEmpty()) {
            System.err.println("usage: mvn -q test-compile exec:exec@start -Ddownload.url=URL [-Ddownload.type=MIME]");
            System.exit(2);
        }
        Result result = JUnitCore.runClasses(DownloadExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void download() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SD card is reported mounted so a download to storage type 0 can find its storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A connected Wi-Fi network is made the active one, so SecHelpers.isNetworkAvailable sees
        // a connected network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric refuses any bind to this component, so a bind to the media scanner service
        // fails.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.android.providers.media",
                "com.android.providers.media.MediaScannerService"));

        ContentValues request = new ContentValues();
        request.put("uri", System.getProperty("download.url"));
        request.put("visibility", 1);
        String type = System.getProperty("download.type", "");
        if (!type.isEmpty()) {
            request.put("mimetype", type);
        }
        // The provider fills in lastmod and asks for SecDownloadService to start; Robolectric only
        // records that start, and the loop below delivers it.
        Uri row = app.getContentResolver().insert(Downloads.Impl.CONTENT_CDURI, request);

        // Built once, from the class named in the first start intent, and reused for every later
        // start intent, so all of them reach the same service instance.
        ServiceController<? extends Service> service = null;
        String last = null;
        int state = 0;
        // There is no time limit: the loop runs until the row's state becomes 9 or 10.
        while (state != 9 && state != 10) {
            // Runs the work posted to the main looper so far, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Start intents come back in the order they were sent; each one is delivered as
            // onStartCommand with flags 0 and start id 1.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(
                            Class.forName(start.getComponent().getClassName()).asSubclass(Service.class),
                            start).create();
                }
                service.withIntent(start).startCommand(0, 1);
            }
            // The row URI makes the provider narrow the query to this row's _id.
            try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
                c.moveToFirst();
                state = c.getInt(c.getColumnIndexOrThrow("state"));
                String line = "status=" + c.getInt(c.getColumnIndexOrThrow("status"))
                        + " state=" + state
                        + " _data=" + c.getString(c.getColumnIndexOrThrow("_data"))
                        + " title=" + c.getString(c.getColumnIndexOrThrow("title"))
                        + " current_bytes=" + c.getLong(c.getColumnIndexOrThrow("current_bytes"))
                        + " total_bytes=" + c.getLong(c.getColumnIndexOrThrow("total_bytes"));
                // A line is printed only when one of these six columns differs from the last line
                // printed, so polls that see no change print nothing.
                if (!line.equals(last)) {
                    System.out.println(line);
                    last = line;
                }
            }
            // The 10 ms pause between polls gives the download threads time to work.
            Thread.sleep(10);
        }
        // The service posts the completion notification on its next pass.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification id is the row id cast to int; if the completion notification does not
        // appear within 10 seconds, whatever notifications exist are printed anyway.
        int id = (int) ContentUris.parseId(row);
        long deadline = System.currentTimeMillis() + 10000;
        while (completed(notifications, id) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Prints every notification posted, not only the completion one, each as its title and
        // text.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Returns the notification with this id only once it is no longer ongoing, so an ongoing
     * notification for the same id does not count as completed.
     */
    private static Notification completed(NotificationManager notifications, int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        return (n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0) ? n : null;
    }
}
