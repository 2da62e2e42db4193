/*
 * Settings shared by every part of the download provider.
 */
package com.sec.android.providers.downloads;

public class SecConstants {
    /**
     * Basic and detailed logging. Both start off; SecDownloadService.onStart turns them on or off
     * on engineering builds.
     */
    public static boolean LOGV = false;
    public static boolean LOGVV = false;

    /**
     * Set when the device has a phone memory (storage type 1) beside its SD card (storage type 0).
     */
    public static boolean bInternalSDFlag = false;

    /**
     * User agent for requests whose download row names none.
     */
    public static final String DEFAULT_USER_AGENT = "AndroidDownloadManager";
}
