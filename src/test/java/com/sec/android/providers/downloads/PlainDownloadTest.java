package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainDownloadTest {
    private TestServer mServer;

    @Before
    public void setUp() throws Exception {
        Host.online();
        mServer = new TestServer();
    }

    @After
    public void tearDown() {
        Host.stopServices();
        mServer.close();
    }

    @Test
    public void insertedRequestIsFetchedAndSavedUnderUniqueName() throws Exception {
        byte[] body = "hello download".getBytes();
        mServer.serve("/files/hello.txt", 200, "text/plain", body);
        new File(SecHelpers.GetSavePath(Host.app(), 0), "hello.txt").createNewFile();

        Uri row = Host.insert(Host.request(mServer.url("/files/hello.txt")));
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(10, (int) done.getAsInteger("state"));
        File saved = new File(done.getAsString("_data"));
        assertEquals(new File(SecHelpers.GetSavePath(Host.app(), 0), "hello-1.txt"), saved);
        assertEquals("hello-1.txt", done.getAsString("title"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        assertTrue(new File(SecHelpers.GetDownloadTempPath(Host.app(), 0)).list().length == 0);
    }
}
