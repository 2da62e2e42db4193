/*
 * Follows a download from insert to completion, and a pass that gets no cursor. The first test
 * releases the latch given to serveHeld only after the ongoing notification is seen. It also
 * places a hello.txt in the save folder beforehand, so the saved file must take the name
 * hello-1.txt. The second test makes the first pass's query come back without a cursor. It then
 * checks that a later change still brings the row to 202.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainDownloadTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    private static Notification notification(Uri row) {
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification((int) ContentUris.parseId(row));
    }

    @Test
    public void insertedRequestIsFetchedSavedUnderUniqueNameAndNotified() throws Exception {
        byte[] body = new byte[40000];
        Arrays.fill(body, (byte) 'd');
        CountDownLatch seen = new CountDownLatch(1);
        mServer.serveHeld("/files/hello.txt", "text/plain", body, seen);
        // A file already named hello.txt forces the download to take the next free name,
        // hello-1.txt.
        new File(SecHelpers.GetSavePath(Host.app(), 0), "hello.txt").createNewFile();

        Uri row = Host.insert(Host.request(mServer.url("/files/hello.txt")));
        Host.await(row, v -> notification(row) != null);
        assertTrue((notification(row).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification is checked while the row is still running, and only after that does the
        // test let the latch go.
        seen.countDown();
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(202, (int) done.getAsInteger("status"));
        File saved = new File(done.getAsString("_data"));
        assertEquals(new File(SecHelpers.GetSavePath(Host.app(), 0), "hello-1.txt"), saved);
        assertEquals("hello-1.txt", done.getAsString("title"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // After completion the temp folder must hold nothing left over from the transfer.
        assertEquals(0, new File(SecHelpers.GetDownloadTempPath(Host.app(), 0)).list().length);

        Host.await(row, v -> notification(row) != null
                && (notification(row).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        Notification complete = notification(row);
        assertEquals("hello-1.txt", complete.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Download complete", complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void passThatGetsNoCursorLeavesLaterPassesToRun() {
        mServer.serve("/later.txt", 200, "text/plain", "later".getBytes());
        Host.answerNextPassWithoutCursor();
        Uri row = Host.insert(Host.request(mServer.url("/later.txt")));
        // The first pass hits the missing cursor. awaitPasses lets that pass end before the row is
        // touched.
        Host.runServices();
        Host.awaitPasses();

        // Touching the row asks for a new pass, which gets a real cursor and fetches the file.
        Host.touch(row);
        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
    }
}
