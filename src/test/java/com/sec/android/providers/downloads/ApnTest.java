/*
 * Checks that a browser APN-changed broadcast copies its apn_setting extra into a system property,
 * and does so only while the feature property holds CMCC. Each test sets system properties, then
 * sends or hands over intents built by apnChanged and reads the APN property back. tearDown clears
 * both properties so that no test sees values left by another.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApnTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    /**
     * These are used as system property names and as the intent action, so they must match exactly
     * what the receivers under test read and listen for.
     */
    private static final String FEATURE = "CscFeature_Web_EnableMultipleApn4";
    private static final String APN = "android.com.browser.apn";
    private static final String ACTION = "android.intent.action.BROWSER_APN_CHANGED";

    @After
    public void tearDown() {
        System.clearProperty(FEATURE);
        System.clearProperty(APN);
    }

    private static Intent apnChanged(String apn) {
        Intent intent = new Intent(ACTION);
        // A null apn builds an intent without the extra, which the tests use to show that a
        // missing extra leaves the stored value as it was.
        if (apn != null) {
            intent.putExtra("apn_setting", apn);
        }
        return intent;
    }

    /** Broadcasts the APN change to whoever listens for it. */
    private static void broadcast(String apn) {
        Host.app().sendBroadcast(apnChanged(apn));
        // sendBroadcast only queues delivery on the main looper; idling the looper runs the
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browserApnChangeIsStoredWithTheFeature() {
        System.setProperty(FEATURE, "CMCC");

        broadcast("cmwap");

        assertEquals("cmwap", System.getProperty(APN));
    }

    /**
     * Each receiver on its own: this host hands a broadcast to every receiver whose filter
     * matches, even one naming its class, so each is given the intent directly.
     */
    @Test
    public void eachReceiverStoresTheApnAndAMissingExtraKeepsIt() {
        System.setProperty(FEATURE, "CMCC");
        BroadcastReceiver[] receivers = {new SecDownloadAPNReceiver(), new SecDownloadReceiver()};
        String[] apns = {"cmwap", "cmnet"};
        for (int i = 0; i < receivers.length; i++) {
            receivers[i].onReceive(Host.app(), apnChanged(apns[i]));
            assertEquals(apns[i], System.getProperty(APN));
            // With no extra, the property must still hold the value stored just before, for
            // example cmwap after the first receiver.
            receivers[i].onReceive(Host.app(), apnChanged(null));
            assertEquals(apns[i], System.getProperty(APN));
        }
    }

    @Test
    public void nothingIsStoredWithoutTheFeature() {
        // The property starts unset because tearDown cleared it, and it must stay null both with
        // the feature unset and with the feature set to CTC.
        broadcast("cmwap");
        assertNull(System.getProperty(APN));

        System.setProperty(FEATURE, "CTC");
        broadcast("cmwap");
        assertNull(System.getProperty(APN));
    }
}
