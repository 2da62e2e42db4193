package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefusalsTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();
    private ServerSocket mRawServer;

    @After
    public void tearDown() throws Exception {
        if (mRawServer != null) {
            mRawServer.close();
        }
    }


    private static List<Intent> completedBroadcasts() {
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.DOWNLOAD_COMPLETED".equals(i.getAction()))
                .toList();
    }

    private static boolean isEmptyFolder(String path) {
        String[] names = new File(path).list();
        return names == null || names.length == 0;
    }

    @Test
    public void unsupportedTypeIsRefusedAndTheRequesterTold() {
        mServer.serve("/thing.xyz", 200, "application/x-unknown", "data".getBytes());
        ContentValues request = Host.request(mServer.url("/thing.xyz"));
        request.put("mimetype", "application/x-unknown");
        request.put("status", 0);
        request.put("destination", 0);
        request.put("notificationpackage", "com.example.browser");
        request.put("notificationclass", "com.example.browser.DownloadDone");
        Uri row = Host.insert(request);

        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(406, (int) done.getAsInteger("status"));
        assertEquals(9, (int) done.getAsInteger("state"));
        assertTrue(mServer.requests.isEmpty());
        // the service tells the requester just after it writes the row
        Host.await(row, v -> !completedBroadcasts().isEmpty());
        List<Intent> completed = completedBroadcasts();
        assertEquals(1, completed.size());
        assertEquals("com.example.browser", completed.get(0).getComponent().getPackageName());
        assertEquals("com.example.browser.DownloadDone",
                completed.get(0).getComponent().getClassName());
        assertEquals(row, completed.get(0).getData());
    }

    @Test
    public void httpErrorEndsWithItsStatusAndLeavesNoFile() {
        mServer.serve("/missing.txt", 404, "text/html", "<p>not here</p>".getBytes());
        Uri row = Host.insert(Host.request(mServer.url("/missing.txt")));

        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(404, (int) done.getAsInteger("status"));
        assertEquals(9, (int) done.getAsInteger("state"));
        assertTrue(isEmptyFolder(SecHelpers.GetDownloadTempPath(Host.app(), 0)));
        assertTrue(isEmptyFolder(SecHelpers.GetSavePath(Host.app(), 0)));
    }

    @Test
    public void packageThatDoesNotParseIsRefusedOnceFetched() {
        String type = "application/vnd.android.package";
        Host.addViewer(type);
        mServer.serve("/app.apk", 200, type, "not a package".getBytes());
        Uri row = Host.insert(Host.request(mServer.url("/app.apk")));

        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(1, mServer.requestsTo("/app.apk").size());
        assertEquals(406, (int) done.getAsInteger("status"));
        assertEquals(9, (int) done.getAsInteger("state"));
        assertTrue(isEmptyFolder(SecHelpers.GetDownloadTempPath(Host.app(), 0)));
        assertTrue(isEmptyFolder(SecHelpers.GetSavePath(Host.app(), 0)));
    }

    /**
     * A body whose end cannot be checked (no Content-Length, not chunked) is refused with 411;
     * the same body sent chunked is taken.
     */
    @Test
    public void unknownLengthNotChunkedEnds411() throws Exception {
        mRawServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        AtomicInteger rawRequests = new AtomicInteger();
        Thread answer = new Thread(() -> {
            try (Socket socket = mRawServer.accept()) {
                rawRequests.incrementAndGet();
                InputStream in = socket.getInputStream();
                // the request head ends with an empty line
                int matched = 0;
                while (matched < 4) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
                        + "no length given").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                // the server socket was closed after the test
            }
        });
        answer.setDaemon(true);
        answer.start();
        byte[] body = "sent in chunks".getBytes();
        mServer.on("/chunked.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        Uri unknown = Host.insert(Host.request(
                "http://127.0.0.1:" + mRawServer.getLocalPort() + "/unknown.txt"));
        Uri chunked = Host.insert(Host.request(mServer.url("/chunked.txt")));

        ContentValues refused = Host.await(unknown, Host.state(9, 10));
        assertEquals(1, rawRequests.get());
        assertEquals(411, (int) refused.getAsInteger("status"));
        assertEquals(9, (int) refused.getAsInteger("state"));
        String partial = refused.getAsString("_data");
        assertFalse(partial != null && new File(partial).exists());

        ContentValues taken = Host.await(chunked, Host.state(9, 10));
        assertEquals(202, (int) taken.getAsInteger("status"));
        assertArrayEquals(body, Files.readAllBytes(new File(taken.getAsString("_data")).toPath()));
    }
}
