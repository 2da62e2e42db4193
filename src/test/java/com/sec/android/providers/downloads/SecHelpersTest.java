package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The file-name, unique-name and report-text rules the downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class SecHelpersTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void fileNameComesFromHintThenHeadersThenUrl() {
        String url = "http://127.0.0.1/path/My%20Song.mp3?x=1";
        assertEquals("hinted.bin", SecHelpers.chooseFilename(url, "/sdcard/x/hinted.bin",
                "attachment; filename=\"told.pdf\"", "/located.txt", 0));
        assertEquals("told.pdf", SecHelpers.chooseFilename(url, null,
                "attachment; filename=\"told.pdf\"", "/located.txt", 0));
        assertEquals("located.txt", SecHelpers.chooseFilename(url, null, "inline", "/a/located.txt", 0));
        assertEquals("My Song.mp3", SecHelpers.chooseFilename(url, null, null, null, 0));
        assertEquals("downloadfile", SecHelpers.chooseFilename("http://127.0.0.1/dir/", null, null, null, 0));
        assertEquals("a_b_.txt", SecHelpers.chooseFilename("http://127.0.0.1/a%3Ab%3F.txt", null, null, null, 0));
    }

    @Test
    public void contentDispositionNamesAFileOrNothing() {
        assertEquals("r.zip", SecHelpers.parseContentDisposition("attachment; filename=r.zip"));
        assertEquals("a b.pdf", SecHelpers.parseContentDisposition("attachment;filename=\"a b.pdf\""));
        assertNull(SecHelpers.parseContentDisposition("attachment"));
    }

    @Test
    public void uniqueNameIsNumberedWhileTakenOrReserved() throws Exception {
        String base = new File(mFolder.getRoot(), "doc").getPath();
        assertEquals(base + ".txt", SecHelpers.chooseUniqueFilename(0, base, ".txt", false));
        new File(base + ".txt").createNewFile();
        new File(base + "-1.txt").createNewFile();
        assertEquals(base + "-2.txt", SecHelpers.chooseUniqueFilename(0, base, ".txt", false));
        String other = new File(mFolder.getRoot(), "recovery").getPath();
        assertEquals(other + "-1", SecHelpers.chooseUniqueFilename(0, other, "", true));
    }

    @Test
    public void extensionFallsBackToTheNamesOwnThenToDefaults() {
        assertEquals(".pdf", SecHelpers.chooseExtensionFromMimeType("application/x-unknown", true, ".pdf"));
        assertEquals(".html", SecHelpers.chooseExtensionFromMimeType("text/html", true, null));
        assertEquals(".txt", SecHelpers.chooseExtensionFromMimeType("text/plain", true, null));
        assertEquals(".bin", SecHelpers.chooseExtensionFromMimeType("application/x-unknown", true, null));
        assertNull(SecHelpers.chooseExtensionFromMimeType("application/x-unknown", false, null));
    }

    @Test
    public void saveFileNeedsAMountedCardAndOpensAUniqueTempFile() throws Exception {
        SecDownloadFileInfo unmounted = SecHelpers.generateSaveFile(Host.app(),
                "http://127.0.0.1/a.txt", null, null, null, "text/plain", 0, 10, 0, false);
        assertNull(unmounted.mFileName);
        assertEquals(633, unmounted.mStatus);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecDownloadFileInfo first = SecHelpers.generateSaveFile(Host.app(),
                "http://127.0.0.1/a.txt", null, null, null, "text/plain", 0, 10, 0, false);
        SecDownloadFileInfo second = SecHelpers.generateSaveFile(Host.app(),
                "http://127.0.0.1/a", null, null, null, "text/plain", 0, 10, 0, false);
        first.mStream.close();
        second.mStream.close();
        String temp = SecHelpers.GetDownloadTempPath(Host.app(), 0);
        assertEquals(new File(temp, "a.txt").getPath(), first.mFileName);
        assertEquals(new File(temp, "a-1.txt").getPath(), second.mFileName);
        assertTrue(new File(second.mFileName).exists());

        SecDownloadFileInfo tooLarge = SecHelpers.generateSaveFile(Host.app(),
                "http://127.0.0.1/b.txt", null, null, null, "text/plain", 0, Long.MAX_VALUE, 0, false);
        assertEquals(630, tooLarge.mStatus);
    }

    @Test
    public void reportTextFollowsTheStatus() {
        assertEquals("900 Success", SecHelpers.getStatusText(202));
        assertEquals("901 Insufficient memory", SecHelpers.getStatusText(630));
        assertEquals("902 User Cancelled", SecHelpers.getStatusText(490));
        assertEquals("903 Loss of Service", SecHelpers.getStatusText(495));
        assertEquals("905 Attribute mismatch", SecHelpers.getStatusText(621));
        assertEquals("906 Invalid descriptor", SecHelpers.getStatusText(601));
        assertEquals("952 Device Aborted", SecHelpers.getStatusText(650));
        assertEquals("953 Non-Acceptable Content", SecHelpers.getStatusText(406));
        assertEquals("954 Loader Error", SecHelpers.getStatusText(404));
    }
}
