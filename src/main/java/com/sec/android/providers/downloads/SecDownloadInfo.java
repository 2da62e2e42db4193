/*
 * In-memory copy of one download row, kept by the download service and shared with the threads
 * that work on the row. It also decides when the row may start or restart.
 */
package com.sec.android.providers.downloads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SecDownloadInfo {
    /** Delay before the first retry; each further failure doubles it. */
    private static final long RETRY_FIRST_DELAY_MS = 30 * 1000L;

    public int mId;
    public String mUri;
    public boolean mNoIntegrity;
    public String mHint;
    public String mFileName;
    public String mMimeType;
    public int mDestination;
    public int mVisibility;
    public int mControl;
    public int mStatus;
    public int mNumFailed;
    public int mRetryAfter;
    public int mRedirectCount;
    public long mLastMod;
    public String mPackage;
    public String mClass;
    public String mExtras;
    public String mCookies;
    public String mUserAgent;
    public String mReferer;
    public int mTotalBytes;
    public int mCurrentBytes;
    public String mETag;
    public boolean mMediaScanned;
    /** The downloadmethod column: 1 for a download described by an OMA download descriptor. */
    public int mMethod;
    public int mState;
    public String mObjectURI;
    public String mNotifyURI;
    /** The entity column: the path of the descriptor or DRM file the client saved. */
    public String mAppData;
    public int mStorageType;
    public String mPrimaryMimeType;
    public String mSecMimeType1;
    public String mSecMimeType2;
    public long mContentSize;
    /**
     * Delivery time of a separately delivered DRM file: how many one-second polls wait for its
     * rights object.
     */
    public int mOmaSdDeliveryTime;
    public volatile boolean mHasActiveThread;

    public SecDownloadInfo(int id, String uri, boolean noIntegrity, String hint, String fileName,
            String mimeType, int destination, int visibility, int control, int status,
            int numFailed, int retryAfter, int redirectCount, long lastMod, String pckg,
            String clazz, String extras, String cookies, String userAgent, String referer,
            int totalBytes, int currentBytes, String eTag, boolean mediaScanned, int method,
            int state, String objectURI, String notifyURI, String appData, int storageType) {
        mId = id;
        mUri = uri;
        mNoIntegrity = noIntegrity;
        mHint = hint;
        mFileName = fileName;
        mMimeType = mimeType;
        mDestination = destination;
        mVisibility = visibility;
        mControl = control;
        mStatus = status;
        mNumFailed = numFailed;
        mRetryAfter = retryAfter;
        mRedirectCount = redirectCount;
        mLastMod = lastMod;
        mPackage = pckg;
        mClass = clazz;
        mExtras = extras;
        mCookies = cookies;
        mUserAgent = userAgent;
        mReferer = referer;
        mTotalBytes = totalBytes;
        mCurrentBytes = currentBytes;
        mETag = eTag;
        mMediaScanned = mediaScanned;
        mMethod = method;
        mState = state;
        mObjectURI = objectURI;
        mNotifyURI = notifyURI;
        mAppData = appData;
        mStorageType = storageType;
    }

    /**
     * The network can be used when it is up, unless the download may not roam (destination 3) and
     * the device is roaming.
     */
    public boolean canUseNetwork(boolean available, boolean roaming) {
        if (!available) {
            return false;
        }
        return !(roaming && mDestination == 3);
    }

    /**
     * Like isReadyToRestart, and also takes a row left running (192) by a service that died.
     */
    public boolean isReadyToStart(long now) {
        return isReadyToRestart(now) || (mControl != 1 && mStatus == 192);
    }

    /**
     * A row is ready when it is pending (0 or 190), or waiting to retry (193) once its back-off has
     * passed. A paused row, or one in any other step, is not.
     */
    public boolean isReadyToRestart(long now) {
        if (mControl == 1) {
            return false;
        }
        if (mStatus == 0 || mStatus == 190) {
            return true;
        }
        return mStatus == 193 && restartTime() <= now;
    }

    /**
     * When a retry may start: mRetryAfter milliseconds after the last change when the server asked
     * for that, otherwise a delay that doubles with each failure. With no failure it is at once.
     */
    public long restartTime() {
        if (mRetryAfter > 0) {
            return mLastMod + mRetryAfter;
        }
        if (mNumFailed <= 0) {
            return mLastMod;
        }
        return mLastMod + (RETRY_FIRST_DELAY_MS << (mNumFailed - 1));
    }

    /**
     * The download has ended and asked to be shown in a notification when completed.
     */
    public boolean hasCompletionNotification() {
        return Downloads.Impl.isDownloadCompleted(mState)
                && mVisibility == Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    }

    /**
     * Tells the requesting app's class that the download has ended, when both are known.
     */
    public void sendIntentIfRequested(Uri contentUri, Context context) {
        if (mPackage != null && mClass != null) {
            Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
            intent.setClassName(mPackage, mClass);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        }
    }
}
