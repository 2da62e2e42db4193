package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();


    @Test
    public void partialFileIsContinuedWithRangeAndIfMatch() throws Exception {
        byte[] whole = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();
        int have = 10;
        mServer.on("/big.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + have + "-" + (whole.length - 1) + "/" + whole.length);
            TestServer.send(exchange, 206, "text/plain",
                    Arrays.copyOfRange(whole, have, whole.length));
        });
        File temp = new File(SecHelpers.GetDownloadTempPath(Host.app(), 0));
        temp.mkdirs();
        File partial = new File(temp, "big.txt");
        Files.write(partial.toPath(), Arrays.copyOf(whole, have));
        ContentValues request = Host.request(mServer.url("/big.txt"));
        request.put("status", 190);
        request.put("_data", partial.getPath());
        request.put("mimetype", "text/plain");
        request.put("etag", "\"v1\"");
        request.put("total_bytes", whole.length);
        request.put("current_bytes", have);

        Uri row = Host.insert(request);
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(1, mServer.requests.size());
        TestServer.Request sent = mServer.requests.get(0);
        assertEquals("bytes=" + have + "-", sent.headers.getFirst("Range"));
        assertEquals("\"v1\"", sent.headers.getFirst("If-Match"));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(10, (int) done.getAsInteger("state"));
        File saved = new File(done.getAsString("_data"));
        assertEquals(new File(SecHelpers.GetSavePath(Host.app(), 0), "big.txt"), saved);
        assertArrayEquals(whole, Files.readAllBytes(saved.toPath()));
    }
}
