package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The save-as step, with the device's save-as feature on; the test plays the save-as screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveAsTest {
    private static final String FEATURE = "CscFeature_Web_SupportDownloadSaveAs";

    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty(FEATURE, "true");
        mServer.serve("/report.txt", 200, "text/plain", "quarterly".getBytes());
    }

    @After
    public void tearDown() {
        System.clearProperty(FEATURE);
    }

    /** Waits for the save-as row of the download to ask, then answers it as the screen would. */
    private static void answer(Uri row, int status, String name) {
        Uri saveAs = ContentUris.withAppendedId(SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI,
                ContentUris.parseId(row));
        Host.await(saveAs, v -> v.getAsInteger("status") == 191);
        ContentValues answer = new ContentValues();
        answer.put("status", status);
        answer.put("hint", name);
        Host.app().getContentResolver().update(saveAs, answer, null, null);
    }

    @Test
    public void confirmedNameIsTheSavedFile() throws Exception {
        Uri row = Host.insert(Host.request(mServer.url("/report.txt")));
        File chosen = new File(Host.app().getFilesDir(), "chosen/renamed.txt");
        answer(row, 192, chosen.getPath());

        ContentValues done = Host.await(row, Host.state(9, 10));
        // The screen is started after the save-as row is written, so it is looked at once the
        // download has ended.
        Intent screen = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("android.intent.action.DIRECT_SAVEAS_SCREEN", screen.getAction());
        assertEquals(ContentUris.parseId(row), screen.getLongExtra("direct_saveas_id", -1));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(chosen.getPath(), done.getAsString("_data"));
        assertEquals("quarterly", new String(Files.readAllBytes(chosen.toPath())));
    }

    @Test
    public void cancelledSaveAsCancelsTheDownload() {
        Uri row = Host.insert(Host.request(mServer.url("/report.txt")));
        answer(row, 490, null);

        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(490, (int) done.getAsInteger("status"));
        assertFalse(new File(SecHelpers.GetSavePath(Host.app(), 0), "report.txt").exists());
    }

    @Test
    public void downloadsRenamedAlikeOrWithoutADotKeepTheirOwnData() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        File folder = Files.createTempDirectory("chosen.by.user").toFile();
        String[] names = { "a/notes.txt", "b/notes.txt", "c/plain" };
        Uri[] rows = new Uri[names.length];
        byte[][] bodies = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            bodies[i] = new byte[40000];
            Arrays.fill(bodies[i], (byte) ('a' + i));
            mServer.serveHeld("/file" + i + ".txt", "text/plain", bodies[i], go);
            rows[i] = Host.insert(Host.request(mServer.url("/file" + i + ".txt")));
            answer(rows[i], 192, new File(folder, names[i]).getPath());
        }
        // The title names the temp file once it is open, before the rest of the data comes.
        for (Uri row : rows) {
            Host.await(row, v -> v.getAsString("title") != null);
        }
        assertEquals("plain.txt", Host.row(rows[2]).getAsString("title"));
        go.countDown();

        for (int i = 0; i < names.length; i++) {
            ContentValues done = Host.await(rows[i], Host.state(9, 10));
            assertEquals(202, (int) done.getAsInteger("status"));
            File saved = new File(folder, names[i].endsWith(".txt") ? names[i] : names[i] + ".txt");
            assertEquals(saved.getPath(), done.getAsString("_data"));
            assertArrayEquals(bodies[i], Files.readAllBytes(saved.toPath()));
        }
    }
}
