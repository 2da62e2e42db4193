/*
 * Tests what the download service does while the phone has no network. The Phone rule brings the
 * phone online before setUp runs, so setUp turns the network off again and serves a small file
 * that no pass can reach. One test takes a row through five rounds of failing, stopping and firing
 * the retry alarm, until the row ends in status 495. The other test brings the network back and
 * sends the connectivity broadcast, which must carry the waiting row to status 202.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void setUp() throws Exception {
        Host.setNetwork(false);
        mServer.serve("/file.txt", 200, "text/plain", "data".getBytes());
    }

    /**
     * Time passes while the service is stopped: the back-off after that many failures (30 s,
     * doubling) has just run out.
     */
    private static void elapse(Uri row, int failures) {
        ContentValues values = new ContentValues();
        // The back-off is 30 s shifted left by failures minus one, and one more second is taken
        // off. After 1 failure, lastmod goes back 31 s. After 5 failures it goes back 30000 << 4 =
        // 480 s, plus 1 s, so 481 s.
        values.put("lastmod", System.currentTimeMillis() - (30000L << (failures - 1)) - 1000);
        Host.app().getContentResolver().update(row, values, null, null);
    }

    @Test
    public void retryAlarmCountsFailuresUntil495() throws Exception {
        Uri row = Host.insert(Host.request(mServer.url("/file.txt")));
        for (int failed = 1; failed <= 5; failed++) {
            final int expected = failed;
            Host.await(row, v -> v.getAsInteger("numfailed") == expected);
            assertEquals(193, (int) Host.row(row).getAsInteger("status"));
            // Waiting for the stop also waits for the update thread, which sets the alarm that
            // fireAlarm takes next.
            Host.awaitStopped(SecDownloadService.class);
            elapse(row, failed);
            Intent wakeup = Host.fireAlarm();
            assertEquals("android.intent.action.DOWNLOAD_WAKEUP", wakeup.getAction());
            assertEquals(SecDownloadReceiver.class.getName(), wakeup.getComponent().getClassName());
        }
        // Once the fifth round's alarm has fired, the row must end in state 9 with status 495
        // rather than wait again at 193.
        ContentValues failed = Host.await(row, Host.state(9));
        assertEquals(495, (int) failed.getAsInteger("status"));
    }

    @Test
    public void connectivityBroadcastStartsTheWaitingDownload() throws Exception {
        Uri row = Host.insert(Host.request(mServer.url("/file.txt")));
        Host.await(row, v -> v.getAsInteger("status") == 193);
        Host.awaitStopped(SecDownloadService.class);
        elapse(row, 1);

        // The network is made active before the broadcast, so a pass the broadcast starts finds
        // the phone connected.
        Host.setNetwork(true);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        Host.app().sendBroadcast(connected);

        assertEquals(202, (int) Host.await(row, Host.state(9, 10)).getAsInteger("status"));
    }
}
