/*
 * Simulates a phone restart over download rows left by an earlier run, then checks what the boot
 * broadcast and the download service do with them. setUp turns the host network off and creates
 * the temp download folder. row inserts provider rows with scanned set, and boot clears recorded
 * service starts before delivering BOOT_COMPLETED. Host.runServices and awaitStopped let the
 * started service finish before the files and rows are checked. The tests cover how boot rewrites
 * status, state and _data, which temp files the service deletes, and how it trims finished rows
 * past 1000 by lastmod.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    private File mTemp;

    @Before
    public void setUp() {
        // With no network the service fetches nothing, so row and file changes come only from boot
        // handling and cleanup.
        Host.setNetwork(false);
        mTemp = new File(SecHelpers.GetDownloadTempPath(Host.app(), 0));
        mTemp.mkdirs();
    }

    /** A row as an earlier run of the phone left it; a finished file was scanned then. */
    private static Uri row(int status, int state, String data) {
        ContentValues values = new ContentValues();
        values.put("scanned", 1);
        values.put("uri", "http://127.0.0.1/files/report%20v2.pdf");
        values.put("status", status);
        values.put("state", state);
        values.put("_data", data);
        return Host.insert(values);
    }

    private File tempFile(String name) throws Exception {
        File file = new File(mTemp, name);
        assertTrue(file.createNewFile());
        return file;
    }

    /** The phone starts: the rows were written while it ran, and no service runs now. */
    private static void boot() {
        // The inserts in row already asked for a service start, so clearing the recorded starts
        // makes the peeked intent the one caused by boot.
        shadowOf(Host.app()).clearStartedServices();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRow(Uri row, int status, int state, String data) {
        ContentValues values = Host.row(row);
        assertEquals(status, (int) values.getAsInteger("status"));
        assertEquals(state, (int) values.getAsInteger("state"));
        assertEquals(data, values.getAsString("_data"));
    }

    @Test
    public void bootFailsUnfinishedRowsThenTheServiceClearsTheTempFolder() throws Exception {
        File partial = tempFile("paused.pdf");
        File orphan = tempFile("orphan.bin");
        String saved = new File(SecHelpers.GetSavePath(Host.app(), 0), "c.pdf").getPath();
        // Traced outcomes after boot: rows inserted with status 192, 193 and 201 become 490 with
        // state 9. The 406 row keeps its status but gets state 9. The 202/10 and 495/9 rows are
        // left as they were.
        Uri running = row(192, 0, null);
        Uri paused = row(193, 0, partial.getPath());
        Uri handled = row(201, 3, saved);
        Uri refused = row(406, 0, null);
        Uri done = row(202, 10, null);
        Uri failed = row(495, 9, null);

        boot();

        Intent started = shadowOf(Host.app()).peekNextStartedService();
        assertNotNull("boot starts no service", started);
        assertEquals(SecDownloadService.class.getName(), started.getComponent().getClassName());
        // A row with no _data gets the file name decoded from its URI, so report%20v2.pdf becomes
        // report v2.pdf.
        assertRow(running, 490, 9, "report v2.pdf");
        assertRow(paused, 490, 9, partial.getPath());
        assertRow(handled, 490, 9, saved);
        assertRow(refused, 406, 9, "report v2.pdf");
        assertRow(done, 202, 10, null);
        assertRow(failed, 495, 9, null);

        // Running the service empties the temp folder, removing both the file no row names and the
        // partial file of the row that boot failed.
        Host.runServices();
        Host.awaitStopped(SecDownloadService.class);
        assertFalse(orphan.exists());
        assertFalse("a row failed at boot claims no temp file", partial.exists());
        assertArrayEquals(new String[0], mTemp.list());
    }

    @Test
    public void serviceTrimsFinishedRowsPast1000OldestFirst() {
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1/files/a.txt");
        values.put("status", 200);
        values.put("state", 10);
        values.put("scanned", 1);
        // 1000 finished rows with lastmod 10000 through 10999 reach the limit on their own.
        for (int i = 0; i < 1000; i++) {
            values.put("lastmod", 10000L + i);
            Host.insert(values);
        }
        // Older by lastmod though newer by id; the unfinished one is failed by the boot first.
        Uri[] oldest = new Uri[3];
        for (int i = 0; i < 2; i++) {
            values.put("lastmod", 2L + i);
            oldest[i] = Host.insert(values);
        }
        values.put("lastmod", 1L);
        // The same ContentValues is reused, so this row keeps uri and scanned and overrides only
        // lastmod, status and state.
        values.put("status", 192);
        values.put("state", 0);
        oldest[2] = Host.insert(values);

        boot();
        Host.runServices();
        Host.awaitStopped(SecDownloadService.class);

        for (Uri row : oldest) {
            assertNull(row + " kept", Host.row(row));
        }
        // 1003 rows minus the three oldest leaves exactly 1000, and ordering by lastmod shows that
        // the smallest value kept is 10000, from the first bulk row.
        try (Cursor c = Host.app().getContentResolver().query(Downloads.Impl.CONTENT_CDURI,
                new String[] {"lastmod"}, null, null, "lastmod")) {
            assertEquals(1000, c.getCount());
            c.moveToFirst();
            assertEquals(10000L, c.getLong(0));
        }
    }

    @Test
    public void serviceKeepsOnlyTempFilesOfRowsWaitingToRun() throws Exception {
        File waiting = tempFile("waiting.txt");
        File pending = tempFile("pending.txt");
        File running = tempFile("running.txt");
        File orphan = tempFile("orphan.txt");
        // After insert, the waiting.txt row also gets numfailed 1; with status 193, its temp file
        // is among those the service keeps.
        ContentValues retry = new ContentValues();
        retry.put("numfailed", 1);
        Host.app().getContentResolver().update(row(193, 0, waiting.getPath()), retry, null, null);
        row(190, 0, pending.getPath());
        row(192, 0, running.getPath());

        // The service, asked to start by the inserts, starts with no network: none is fetched.
        Host.runServices();
        Host.awaitStopped(SecDownloadService.class);

        // Files of the 193 row with numfailed 1 and of the 190 row survive, while the file of the
        // 192 row and the file no row names are deleted.
        assertTrue(waiting.exists());
        assertTrue(pending.exists());
        assertFalse(running.exists());
        assertFalse(orphan.exists());
        String[] left = mTemp.list();
        // File.list returns names in no set order, so sorting makes the array comparison stable.
        Arrays.sort(left);
        assertArrayEquals(new String[] {"pending.txt", "waiting.txt"}, left);
    }
}
