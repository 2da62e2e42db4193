/*
 * Stand-in for the Knox smart-card helper, the link to a device's card-reader service. Like that
 * service it answers on another thread: initialize reports the reader as connected, and finalize
 * reports the disconnect to the same callback. No card is present, so there is no key provider to
 * register.
 */
package com.sec.enterprise.knox.smartcard;

import android.content.Context;

public class SmartCardHelper {
    /** Status reported when the reader goes away. */
    private static final int STATUS_DISCONNECTED = -1;

    private static SmartCardHelper sInstance;

    private Callback mCallback;

    public interface Callback {
        void onInitComplete();

        void onStatusChanged(int status);
    }

    public static synchronized SmartCardHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SmartCardHelper();
        }
        return sInstance;
    }

    public synchronized void initialize(final Callback callback) {
        mCallback = callback;
        new Thread(new Runnable() {
            public void run() {
                callback.onInitComplete();
            }
        }).start();
    }

    public void registerProvider() {
    }

    public void unregisterProvider() {
    }

    public synchronized void finalize() {
        final Callback callback = mCallback;
        mCallback = null;
        if (callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onStatusChanged(STATUS_DISCONNECTED);
                }
            }).start();
        }
    }
}
