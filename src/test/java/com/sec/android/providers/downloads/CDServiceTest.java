package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older download service, started explicitly, drives a row through the same helpers. */
@RunWith(RobolectricTestRunner.class)
public class CDServiceTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void setUp() throws Exception {
        mServer.serve("/old.txt", 200, "text/plain", "older service".getBytes());
    }

    /** Inserts a request and starts the older service in place of the one the provider asks for. */
    private Uri requestThroughCDService() {
        Uri row = Host.insert(Host.request(mServer.url("/old.txt")));
        Intent asked = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SecDownloadService.class.getName(), asked.getComponent().getClassName());
        Host.app().startService(new Intent(Host.app(), CDDownloadService.class));
        return row;
    }

    @Test
    public void explicitlyStartedServiceDownloadsAndSaves() {
        Uri row = requestThroughCDService();
        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(10, (int) done.getAsInteger("state"));
        assertEquals("old.txt", done.getAsString("title"));
    }

    @Test
    public void retryAlarmWakesTheOlderReceiverWhichStartsTheOlderService() throws Exception {
        Host.setNetwork(false);
        Uri row = requestThroughCDService();
        Host.await(row, v -> v.getAsInteger("status") == 193);
        Host.awaitStopped(CDDownloadService.class);

        Intent wakeup = Host.fireAlarm();
        assertEquals(CDDownloadReceiver.class.getName(), wakeup.getComponent().getClassName());
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(CDDownloadService.class.getName(), started.getComponent().getClassName());
    }
}
