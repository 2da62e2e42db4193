/*
 * Stand-in for the Knox smart-card browser policy, which a device's administrator sets. Here it is
 * off unless the Java system property knox.smartcard.browser.authentication is "true".
 */
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

public class SmartCardBrowserPolicy {
    private static final SmartCardBrowserPolicy sInstance = new SmartCardBrowserPolicy();

    public static SmartCardBrowserPolicy getInstance(Context context) {
        return sInstance;
    }

    public boolean isAuthenticationEnabled() {
        return Boolean.parseBoolean(System.getProperty("knox.smartcard.browser.authentication"));
    }
}
