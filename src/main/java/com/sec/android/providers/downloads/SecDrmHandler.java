/*
 * Stub whose CancelRoapProcess always reports false and cancels nothing.
 */
package com.sec.android.providers.downloads;

public class SecDrmHandler {
    public boolean CancelRoapProcess() {
        return false;
    }
}
