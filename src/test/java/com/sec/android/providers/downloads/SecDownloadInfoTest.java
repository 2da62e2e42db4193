package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When a download row may start, restart or retry. */
@RunWith(RobolectricTestRunner.class)
public class SecDownloadInfoTest {
    private static SecDownloadInfo info(int status, int control, int numFailed, int retryAfter, long lastMod) {
        return new SecDownloadInfo(1, "http://127.0.0.1/f", false, null, null, null, 0, 1,
                control, status, numFailed, retryAfter, 0, lastMod, null, null, null, null, null,
                null, -1, 0, null, false, 0, 0, null, null, null, 0);
    }

    @Test
    public void pendingRowsAreReadyAndPausedOrWaitingRowsAreNot() {
        long now = 1000000;
        assertTrue(info(0, 0, 0, 0, now).isReadyToRestart(now));
        assertTrue(info(190, 0, 0, 0, now).isReadyToRestart(now));
        assertFalse(info(190, 1, 0, 0, now).isReadyToStart(now));
        assertFalse(info(182, 0, 0, 0, now).isReadyToStart(now));
        assertFalse(info(200, 0, 0, 0, now).isReadyToStart(now));
        // A row left running by a service that died is taken up again only at start.
        assertTrue(info(192, 0, 0, 0, now).isReadyToStart(now));
        assertFalse(info(192, 0, 0, 0, now).isReadyToRestart(now));
        assertFalse(info(192, 1, 0, 0, now).isReadyToStart(now));
    }

    @Test
    public void retryWaitsForABackOffThatDoublesOrForRetryAfter() {
        long lastMod = 1000000;
        assertEquals(lastMod, info(193, 0, 0, 0, lastMod).restartTime());
        assertEquals(lastMod + 30000, info(193, 0, 1, 0, lastMod).restartTime());
        assertEquals(lastMod + 120000, info(193, 0, 3, 0, lastMod).restartTime());
        assertEquals(lastMod + 5000, info(193, 0, 3, 5000, lastMod).restartTime());

        SecDownloadInfo retrying = info(193, 0, 2, 0, lastMod);
        assertFalse(retrying.isReadyToRestart(lastMod + 59999));
        assertTrue(retrying.isReadyToRestart(lastMod + 60000));
    }

    @Test
    public void networkAndCompletionNotice() {
        SecDownloadInfo info = info(190, 0, 0, 0, 0);
        assertFalse(info.canUseNetwork(false, false));
        assertTrue(info.canUseNetwork(true, true));
        info.mDestination = 3;
        assertFalse(info.canUseNetwork(true, true));

        assertFalse(info.hasCompletionNotification());
        info.mState = 10;
        assertTrue(info.hasCompletionNotification());
        info.mVisibility = 0;
        assertFalse(info.hasCompletionNotification());
    }
}
