package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedirectTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    private void redirect(String path, int code, String location) {
        redirect(path, code, location, new CountDownLatch(0));
    }

    /** The redirect is answered once go is counted down. */
    private void redirect(String path, int code, String location, CountDownLatch go) {
        mServer.on(path, exchange -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
    }

    @Test
    public void eachRedirectIsStoredAndFetchedOnTheNextPass() throws Exception {
        byte[] body = "moved content".getBytes();
        CountDownLatch go = new CountDownLatch(1);
        redirect("/a/start.txt", 301, "next.txt", go);
        redirect("/a/next.txt", 302, mServer.url("/b/third.txt"));
        redirect("/b/third.txt", 303, "/c/fourth.txt");
        redirect("/c/fourth.txt", 307, "../d/file.txt");
        mServer.serve("/d/file.txt", 200, "text/plain", body);

        Uri row = Host.insert(Host.request(mServer.url("/a/start.txt")));
        // The first redirect is answered once the passes asked for so far have ended, and its
        // write is read before the host runs again, so no later pass has replaced it.
        Host.runServices();
        Host.awaitPasses();
        go.countDown();
        ContentValues moved = Host.await(row, v -> v.getAsInteger("status") == 193, false);
        assertEquals(mServer.url("/a/next.txt"), moved.getAsString("uri"));

        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(mServer.url("/d/file.txt"), done.getAsString("uri"));
        assertEquals(Arrays.asList("/a/start.txt", "/a/next.txt", "/b/third.txt", "/c/fourth.txt",
                "/d/file.txt"), mServer.requests.stream().map(r -> r.path).toList());
        assertArrayEquals(body, Files.readAllBytes(new File(done.getAsString("_data")).toPath()));
    }

    @Test
    public void redirectLoopEndsWith497AfterFiveRedirects() {
        redirect("/loop", 302, "/loop");

        Uri row = Host.insert(Host.request(mServer.url("/loop")));
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(497, (int) done.getAsInteger("status"));
        assertEquals(9, (int) done.getAsInteger("state"));
        assertEquals(6, mServer.requestsTo("/loop").size());
    }
}
