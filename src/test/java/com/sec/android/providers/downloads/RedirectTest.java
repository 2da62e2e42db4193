package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        mServer.on(path, exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
    }

    @Test
    public void eachRedirectIsStoredAndFetchedOnTheNextPass() throws Exception {
        byte[] body = "moved content".getBytes();
        redirect("/a/start.txt", 301, "next.txt");
        redirect("/a/next.txt", 302, mServer.url("/b/third.txt"));
        redirect("/b/third.txt", 303, "/c/fourth.txt");
        redirect("/c/fourth.txt", 307, "../d/file.txt");
        mServer.serve("/d/file.txt", 200, "text/plain", body);

        Uri row = Host.insert(Host.request(mServer.url("/a/start.txt")));
        // Each write to the row, as it stands just after it.
        List<String> writes = new CopyOnWriteArrayList<>();
        Host.app().getContentResolver().registerContentObserver(row, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                ContentValues v = Host.row(row);
                writes.add(v.getAsInteger("status") + " " + v.getAsString("uri"));
            }
        });

        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(mServer.url("/d/file.txt"), done.getAsString("uri"));
        assertTrue(writes.contains("193 " + mServer.url("/a/next.txt")));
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
