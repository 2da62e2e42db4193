/*
 * Checks which status a download row ends with in three cases: a partial file that cannot be
 * continued, a row checked against its download descriptor, and a body cut short. Each test serves
 * paths from a local HTTP server, inserts rows through Host.insert, and polls each row with
 * Host.await until its state is 9 or 10, which Downloads.Impl.isDownloadCompleted counts as ended,
 * or until a given status. It then inspects the row, the requests the server recorded and the
 * files on disk.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statuses SecDownloadThread chooses for a partial file, a descriptor and a cut body. */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    /**
     * The server starts in its constructor and stops after each test, so every test gets its own
     * port and its own list of recorded requests.
     */
    @Rule
    public final TestServer mServer = new TestServer();

    /**
     * Writes content into the directory that SecHelpers.GetDownloadTempPath gives, creating it
     * first, so a row can point _data at a file that already holds a download's first bytes.
     */
    private static File partialFile(String name, byte[] content) throws Exception {
        File temp = new File(SecHelpers.GetDownloadTempPath(Host.app(), 0));
        temp.mkdirs();
        File partial = new File(temp, name);
        Files.write(partial.toPath(), content);
        return partial;
    }

    /**
     * Builds a row that looks like an interrupted download: _data names the partial file and
     * total_bytes is 20, the length the tests serve. An 8-byte partial file therefore leaves 12
     * bytes to fetch; etag may be null.
     */
    private static ContentValues resumeRequest(String url, File partial, String etag) {
        ContentValues request = Host.request(url);
        request.put("status", 190);
        request.put("_data", partial.getPath());
        request.put("mimetype", "text/plain");
        request.put("etag", etag);
        request.put("total_bytes", 20);
        return request;
    }

    @Test
    public void partialFileThatCannotBeContinuedEnds412() throws Exception {
        mServer.serve("/no-etag.txt", 200, "text/plain", new byte[20]);
        mServer.serve("/whole-again.txt", 200, "text/plain", new byte[20]);
        File noEtag = partialFile("no-etag.txt", new byte[8]);
        File wholeAgain = partialFile("whole-again.txt", new byte[8]);

        // This row has no etag, so it has nothing to confirm that a continued download is the same
        // entity.
        Uri unresumable = Host.insert(resumeRequest(mServer.url("/no-etag.txt"), noEtag, null));
        Uri answered200 = Host.insert(
                resumeRequest(mServer.url("/whole-again.txt"), wholeAgain, "\"w1\""));

        ContentValues refused = Host.await(unresumable, Host.state(9, 10));
        assertEquals(412, (int) refused.getAsInteger("status"));
        assertEquals(9, (int) refused.getAsInteger("state"));
        // With no etag the download gives up before connecting, so the server records no request
        // and the partial file is removed.
        assertTrue(mServer.requestsTo("/no-etag.txt").isEmpty());
        assertFalse(noEtag.exists());

        ContentValues refused200 = Host.await(answered200, Host.state(9, 10));
        assertEquals(412, (int) refused200.getAsInteger("status"));
        assertEquals(9, (int) refused200.getAsInteger("state"));
        // The Range start is the partial file's length, 8. The server ignores Range and answers
        // 200 with all 20 bytes, so the row ends 412. get(0) fails the test if no request arrived.
        assertEquals("bytes=8-",
                mServer.requestsTo("/whole-again.txt").get(0).headers.getFirst("Range"));
        assertFalse(wholeAgain.exists());
    }

    /**
     * A row of downloadmethod 1 the user has said yes to is checked against its descriptor: a
     * response whose type or length differs ends 621, one that matches is saved.
     */
    @Test
    public void descriptorObjectNotMatchingTheResponseEnds621() throws Exception {
        byte[] five = "12345".getBytes();
        mServer.serve("/other-type.txt", 200, "image/png", five);
        mServer.serve("/other-size.txt", 200, "text/plain", "123456789".getBytes());
        mServer.serve("/matching.txt", 200, "text/plain", five);
        // Each descriptor promises text/plain and 5 bytes. The first path answers with image/png,
        // the second with 9 bytes, and the third matches in both type and length.
        Uri otherType = Host.insert(described(mServer.url("/other-type.txt"), five.length));
        Uri otherSize = Host.insert(described(mServer.url("/other-size.txt"), five.length));
        Uri matching = Host.insert(described(mServer.url("/matching.txt"), five.length));

        ContentValues typeEnd = Host.await(otherType, Host.state(9, 10));
        ContentValues sizeEnd = Host.await(otherSize, Host.state(9, 10));
        assertEquals(621, (int) typeEnd.getAsInteger("status"));
        assertEquals(9, (int) typeEnd.getAsInteger("state"));
        assertEquals(621, (int) sizeEnd.getAsInteger("status"));
        assertEquals(9, (int) sizeEnd.getAsInteger("state"));
        // The matching row is awaited last; it must end with status 202 and a file holding exactly
        // the five served bytes.
        ContentValues saved = Host.await(matching, Host.state(9, 10));
        assertEquals(202, (int) saved.getAsInteger("status"));
        assertArrayEquals(five, Files.readAllBytes(new File(saved.getAsString("_data")).toPath()));
    }

    /**
     * downloadmethod 1 and state 1 mark a row the user has accepted. dd_objUrl is the row's own
     * URL, so the descriptor's object is the response being checked.
     */
    private static ContentValues described(String url, long size) {
        ContentValues row = Host.request(url);
        row.put("downloadmethod", 1);
        row.put("status", 190);
        row.put("state", 1);
        row.put("dd_objUrl", url);
        row.put("dd_primaryMimeType", "text/plain");
        row.put("dd_contentSize", size);
        return row;
    }

    @Test
    public void connectionDroppedMidBodyWithETagWaitsAt193() throws Exception {
        byte[] half = new byte[500];
        Arrays.fill(half, (byte) 'x');
        mServer.on("/cut.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.getResponseHeaders().set("ETag", "\"c1\"");
            // Content-Length is declared as 1000 but only 500 bytes follow before the close, so
            // the client sees the body end early.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(half);
            out.flush();
            // closing short of the length drops the connection
            exchange.close();
        });

        Uri row = Host.insert(Host.request(mServer.url("/cut.txt")));
        // The test waits for status 193 rather than for state 9 or 10, because a drop after an
        // ETag leaves the row waiting instead of ended.
        ContentValues cut = Host.await(row, v -> v.getAsInteger("status") == 193);

        // The row keeps the ETag for a later resume, counts one failure, records 500 of the 1000
        // declared bytes, and its file holds exactly the 500 bytes that arrived.
        assertEquals(1, (int) cut.getAsInteger("numfailed"));
        assertEquals("\"c1\"", cut.getAsString("etag"));
        assertEquals(500, (long) cut.getAsLong("current_bytes"));
        assertEquals(1000, (long) cut.getAsLong("total_bytes"));
        assertArrayEquals(half, Files.readAllBytes(new File(cut.getAsString("_data")).toPath()));
    }
}
