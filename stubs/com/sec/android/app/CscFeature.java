/*
 * Stand-in for the device's CSC feature settings (com.sec.android.app.CscFeature), which a phone
 * reads from its carrier configuration. Here each feature is the Java system property named by its
 * tag, so a run or a test sets a feature as a device's configuration would; an unset feature reads
 * as "" and false.
 */
package com.sec.android.app;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag) {
        return System.getProperty(tag, "");
    }

    public boolean getEnableStatus(String tag) {
        return Boolean.parseBoolean(System.getProperty(tag));
    }
}
