/*
 * Tests pausing and cancelling a download in the middle of its transfer. Each exchange gets its
 * own thread, and /slow.bin announces 50,000,000 bytes but trickles data until the time limit, so
 * the transfer is still running when the test writes control or status. set writes one column
 * through the resolver, as a client would. A paused row must stay at 193 with its partial file,
 * even after the retry alarm, and the server must see one request only. A cancelled row must end
 * in state 9 with status 490 and no file.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseCancelTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    private TestServer mServer;
    private ExecutorService mExchanges;

    @Before
    public void setUp() throws Exception {
        // each exchange on its own thread, so a slow answer does not hold up the next request
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExchanges = Executors.newCachedThreadPool();
        server.setExecutor(mExchanges);
        mServer = new TestServer(server);
        mServer.on("/slow.bin", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // At 8192 bytes every 20 ms, about 409,600 bytes go out each second. Over 20 s that is
            // roughly 8 MB, far short of the announced length, so the download never completes by
            // itself.
            exchange.sendResponseHeaders(200, 50_000_000L);
            long deadline = System.currentTimeMillis() + Host.TIME_LIMIT_MS;
            try (OutputStream out = exchange.getResponseBody()) {
                while (System.currentTimeMillis() < deadline) {
                    out.write(new byte[8192]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
    }

    @After
    public void tearDown() {
        // Closing the server first stops new exchanges. shutdownNow then interrupts the handlers
        // still writing.
        mServer.close();
        mExchanges.shutdownNow();
    }


    private static void set(Uri row, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        Host.app().getContentResolver().update(row, values, null, null);
    }

    @Test
    public void pausedDownloadWaitsAt193AndStaysPaused() throws Exception {
        Uri row = Host.insert(Host.request(mServer.url("/slow.bin")));
        // Waiting for bytes to arrive makes sure the transfer is under way and that _data names
        // the partial file.
        ContentValues running = Host.await(row, v -> v.getAsLong("current_bytes") > 0);
        set(row, "control", 1);

        ContentValues paused = Host.await(row, v -> v.getAsInteger("status") == 193);
        assertTrue(new File(running.getAsString("_data")).exists());

        // the retry time comes and the alarm starts the service: the paused row stays as it is
        Host.awaitStopped(SecDownloadService.class);
        ContentValues past = new ContentValues();
        // lastmod goes back an hour, so any retry delay has run out when the alarm fires.
        past.put("lastmod", paused.getAsLong("lastmod") - 3600_000L);
        Host.app().getContentResolver().update(row, past, null, null);
        Host.fireAlarm();
        // The alarm only asks for a start, so the service is run and its pass awaited before the
        // status is read again.
        Host.runServices();
        Host.awaitPasses();
        assertEquals(193, (int) Host.row(row).getAsInteger("status"));
        // One request means the woken service did not fetch the paused row again.
        assertEquals(1, mServer.requests.size());
    }

    @Test
    public void cancelledDownloadEndsIn490WithoutItsFile() {
        Uri row = Host.insert(Host.request(mServer.url("/slow.bin")));
        ContentValues running = Host.await(row, v -> v.getAsLong("current_bytes") > 0);
        set(row, "status", 490);

        ContentValues ended = Host.await(row, Host.state(9, 10));
        assertEquals(490, (int) ended.getAsInteger("status"));
        assertEquals(9, (int) ended.getAsInteger("state"));
        // The partial file seen while the transfer was running must be gone.
        assertFalse(new File(running.getAsString("_data")).exists());
    }
}
