/*
 * Tests how the receiver handles the open, list and hide actions of a download notification. row
 * builds each row directly, with a notification already posted under the row's id and no service
 * running. send delivers one broadcast to the receiver class and idles the main looper, so the
 * receiver has run before the test asserts anything. The outcome is read from four places: the
 * started activity, the row's visibility, whether the notification is still posted, and the click
 * broadcasts forwarded to the requesting app's class.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    private static final String CLIENT_PACKAGE = "com.example.browser";
    private static final String CLIENT_CLASS = "com.example.browser.DownloadReceiver";

    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mNotifications = Host.app().getSystemService(NotificationManager.class);
    }

    /** A row as the service leaves it, its completion notification posted; no service runs. */
    private Uri row(int state, int visibility) {
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1/files/a.txt");
        values.put("_data", new File(SecHelpers.GetSavePath(Host.app(), 0), "a.txt").getPath());
        values.put("mimetype", "text/plain");
        // Each row gets a status that matches its state. State 10 gets 202, state 9 gets 495, and
        // any other state gets 192, so row(4, 1) is a row at status 192.
        values.put("status", state == 10 ? 202 : state == 9 ? 495 : 192);
        values.put("state", state);
        values.put("visibility", visibility);
        values.put("notificationpackage", CLIENT_PACKAGE);
        values.put("notificationclass", CLIENT_CLASS);
        Uri row = Host.insert(values);
        // The insert leaves a start request for the service. Clearing it means no start request is
        // waiting, since these tests never run services.
        shadowOf(Host.app()).clearStartedServices();
        // The notification id is the row id cast to int, the same id that posted looks up.
        mNotifications.notify((int) ContentUris.parseId(row),
                new Notification.Builder(Host.app()).setContentTitle("a.txt").build());
        return row;
    }

    private static void send(String action, Uri row, Boolean multiple) {
        Intent intent = new Intent(action, row);
        intent.setClassName(Host.app(), SecDownloadReceiver.class.getName());
        // A null leaves the extra out altogether, so the receiver gets no "multiple" value at all
        // rather than false.
        if (multiple != null) {
            intent.putExtra("multiple", (boolean) multiple);
        }
        Host.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean posted(Uri row) {
        return shadowOf(mNotifications).getNotification((int) ContentUris.parseId(row)) != null;
    }

    private static int visibility(Uri row) {
        return Host.row(row).getAsInteger("visibility");
    }

    /** The clicks forwarded to the requesting app's class. */
    private static List<Intent> clicks() {
        List<Intent> clicks = new ArrayList<>();
        // The recorded broadcasts also include the ones send itself sent to the receiver, so only
        // those with the click action are kept.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (Downloads.Impl.ACTION_DOWNLOAD_NOTIFICATION_CLICKED.equals(sent.getAction())) {
                clicks.add(sent);
            }
        }
        return clicks;
    }

    @Test
    public void openViewsTheFileHidesTheRowAndCancelsItsNotification() {
        Uri row = row(10, 1);

        send("android.intent.action.DOWNLOAD_OPEN", row, null);

        // No viewer was added, and activities are not checked here, so the started viewer intent
        // is still recorded.
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull("no viewer started", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(SecHelpers.GetSavePath(Host.app(), 0), "a.txt")),
                view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The open finished the row, so it is hidden and its notification cancelled, and no click
        // reaches the client.
        assertEquals(0, visibility(row));
        assertTrue("notification left", !posted(row));
        assertTrue(clicks().isEmpty());
    }

    @Test
    public void openWithNoViewerShowsAToastAndStillCancels() {
        Uri row = row(10, 1);
        // With activity checks on and no viewer added, starting the view activity fails, and the
        // receiver must fall back to the toast.
        shadowOf(Host.app()).checkActivities(true);

        send("android.intent.action.DOWNLOAD_OPEN", row, null);

        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Host.app().getString(R.string.download_no_application_title),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, visibility(row));
        assertTrue("notification left", !posted(row));
    }

    @Test
    public void listForwardsTheClickWithTheRowOrTheCollection() {
        Uri single = row(10, 1);
        Uri running = row(4, 1);

        // The finished row is sent with "multiple" false and the running row with "multiple" true.
        // The second click must carry the collection URI instead of its row.
        send("android.intent.action.DOWNLOAD_LIST", single, false);
        send("android.intent.action.DOWNLOAD_LIST", running, true);

        List<Intent> clicks = clicks();
        assertEquals(2, clicks.size());
        for (Intent click : clicks) {
            assertEquals(CLIENT_PACKAGE, click.getComponent().getPackageName());
            assertEquals(CLIENT_CLASS, click.getComponent().getClassName());
        }
        assertEquals(single, clicks.get(0).getData());
        assertEquals(Downloads.Impl.CONTENT_CDURI, clicks.get(1).getData());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // Only a finished row loses visibility 1; both notifications are cancelled.
        assertEquals(0, visibility(single));
        assertEquals(1, visibility(running));
        assertTrue("notification left", !posted(single));
        assertTrue("notification left", !posted(running));
    }

    @Test
    public void hideClearsVisibilityOfAFinishedRowAndKeepsTheNotification() {
        Uri finished = row(10, 1);
        Uri failed = row(9, 1);
        Uri running = row(4, 1);
        Uri shown = row(10, 2);

        for (Uri row : new Uri[] {finished, failed, running, shown}) {
            // Each row gets its own hide broadcast: a finished row, a failed row, a running row
            // (state 4), and a finished row whose visibility is 2.
            send("android.intent.action.DOWNLOAD_HIDE", row, null);
        }

        assertEquals(0, visibility(finished));
        assertEquals(0, visibility(failed));
        // Only rows in state 9 or 10 with visibility 1 lose it. The running row and the row with
        // visibility 2 keep theirs.
        assertEquals(1, visibility(running));
        assertEquals(2, visibility(shown));
        for (Uri row : new Uri[] {finished, failed, running, shown}) {
            // Unlike open and list, hide leaves every notification posted.
            assertTrue("notification cancelled", posted(row));
        }
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(clicks().isEmpty());
    }
}
