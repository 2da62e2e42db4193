/*
 * Checks how OMA DRM message and content downloads end. setUp serves a .dm multipart message and a
 * .dcf body with their DRM MIME types. Each test inserts rows for them, waits for a final state,
 * and checks the status and that no file remains in _data or the temp folder; the first test also
 * checks fetch counts. tearDown clears the block property that the second test sets.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OMA DRM v1 downloads on a host where no OMA DRM agent answers. */
@RunWith(RobolectricTestRunner.class)
public class DrmTest {
    private static final String BLOCK_SD_CD = "CscFeature_Web_BlockSDCDDownload";

    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void setUp() throws Exception {
        mServer.serve("/drm/song.dm", 200, "application/vnd.oma.drm.message",
                "--boundary\r\nContent-Type: audio/mpeg\r\n\r\nsong\r\n--boundary--\r\n".getBytes());
        mServer.serve("/drm/song.dcf", 200, "application/vnd.oma.drm.content",
                "protected song".getBytes());
    }

    @After
    public void tearDown() {
        System.clearProperty(BLOCK_SD_CD);
    }

    private static void assertNoFileKept(ContentValues row) {
        String data = row.getAsString("_data");
        assertTrue("file left at " + data, data == null || !new File(data).exists());
        // File.list returns null when the temp folder does not exist, and that also counts as
        // empty.
        String[] temp = new File(SecHelpers.GetDownloadTempPath(Host.app(), 0)).list();
        assertTrue(temp == null || temp.length == 0);
    }

    @Test
    public void drmDownloadsFailWithoutAnAgent() {
        Uri message = Host.insert(Host.request(mServer.url("/drm/song.dm")));
        Uri content = Host.insert(Host.request(mServer.url("/drm/song.dcf")));

        // Each URL is fetched, then its row fails: the message at 650 and the content at 406, both
        // with state 9.
        ContentValues messageDone = Host.await(message, Host.state(9, 10));
        assertEquals(650, (int) messageDone.getAsInteger("status"));
        assertEquals(9, (int) messageDone.getAsInteger("state"));
        // Content fails too: with no agent, the type it wraps reads as unknown, before any rights
        // request is made.
        ContentValues contentDone = Host.await(content, Host.state(9, 10));
        assertEquals(406, (int) contentDone.getAsInteger("status"));
        assertEquals(9, (int) contentDone.getAsInteger("state"));

        // One request per URL shows that neither row was fetched a second time.
        assertEquals(1, mServer.requestsTo("/drm/song.dm").size());
        assertEquals(1, mServer.requestsTo("/drm/song.dcf").size());
        assertNoFileKept(messageDone);
        assertNoFileKept(contentDone);
    }

    @Test
    public void blockFeatureRejectsDrmContentAtItsHeaders() {
        // With the block property true, the .dcf row is refused at 610, state 9, on its response
        // headers.
        System.setProperty(BLOCK_SD_CD, "true");
        // Content is inserted before the message here, the reverse of the first test's order.
        Uri content = Host.insert(Host.request(mServer.url("/drm/song.dcf")));
        Uri message = Host.insert(Host.request(mServer.url("/drm/song.dm")));

        ContentValues rejected = Host.await(content, Host.state(9, 10));
        assertEquals(610, (int) rejected.getAsInteger("status"));
        assertEquals(9, (int) rejected.getAsInteger("state"));
        // The message is still taken, and fails later, in the DRM agent.
        ContentValues messageDone = Host.await(message, Host.state(9, 10));
        assertEquals(650, (int) messageDone.getAsInteger("status"));
        assertNoFileKept(rejected);
    }
}
