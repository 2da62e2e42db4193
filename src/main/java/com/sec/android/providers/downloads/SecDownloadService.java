/*
 * Keeps an in-memory list of download records in step with the downloads provider, and drives each
 * download's next step from that list. Provider changes, start requests and a new media scanner
 * connection all call updateFromProvider. That call sets a pending flag and starts a single
 * UpdateThread if none is running. The thread queries every row ordered by _id and merges the rows
 * with mDownloads, inserting, refreshing or dropping entries; this starts download, notify,
 * handler or parser threads and media scans. When a pass ends with no request pending, the thread
 * stops the service unless something still needs it, and sets a wake-up alarm for the nearest
 * retry.
 */
package com.sec.android.providers.downloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.IMediaScannerService;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.google.android.collect.Lists;
import com.sec.android.app.CscFeature;
import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The service is only started, never bound. At creation the main thread cleans up storage and then
 * only requests passes; all list merging happens on UpdateThread.
 */
public class SecDownloadService extends Service {
    /**
     * Observer to get notified when the content observer's data changes
     */
    private DownloadManagerContentObserver mObserver;

    /**
     * Class to handle Notification Manager updates
     */
    private SecDownloadNotification mNotifier;

    /**
     * The thread that updates the service's view of the downloads.
     */
    private UpdateThread mUpdateThread;

    /**
     * Whether an update from the provider is pending.
     */
    private boolean mPendingUpdate;

    /**
     * Array used when extracting strings from content provider
     */
    private CharArrayBuffer oldChars;

    /**
     * Array used when extracting strings from content provider
     */
    private CharArrayBuffer mNewChars;

    /**
     * Service connection for MediaScanner
     */
    private MediaScannerConnection mMediaScannerConnection;

    /**
     * The IMediaScannerService connected to MediaScannerConnection
     */
    private IMediaScannerService mMediaScannerService;

    /**
     * True from the bindService call until the connection reports in or is dropped. It stops a
     * second bind while one is pending, and it makes scanFile wait instead of failing at once.
     */
    private boolean mMediaScannerConnecting;

    /**
     * Local copy of the downloads, kept in the order of their ids.
     */
    private ArrayList<SecDownloadInfo> mDownloads;

    /**
     * This class only ever sets this field to null: at creation and destruction, after a DRM
     * download finishes, and after its ROAP process is cancelled on deletion.
     */
    private SecDrmHandler mDrmHandler;
    private static long mStartTick = 0;

    /**
     * Binding to this service is not supported.
     */
    @Override
    public IBinder onBind(Intent i) {
        // Work reaches the service only through start requests and provider change notifications,
        // so a bind attempt throws here instead of returning a binder.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    /**
     * Initializes the service during setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (SecConstants.LOGVV) {
            Log.v("SecDownloader", "SecDownloadService : onCreate : Service onCreate");
        }
        // The list starts empty, so the first pass inserts every provider row and decides from
        // scratch which downloads to start.
        mDownloads = Lists.newArrayList();
        mObserver = new DownloadManagerContentObserver();
        // The observer is registered before the first pass with notifyForDescendants set to true,
        // so a change to any single row URI under CONTENT_CDURI also triggers a new pass.
        getContentResolver().registerContentObserver(Downloads.Impl.CONTENT_CDURI, true, mObserver);
        mMediaScannerService = null;
        mMediaScannerConnecting = false;
        // One connection object is created here and reused for every bind and unbind of the
        // scanner.
        mMediaScannerConnection = new MediaScannerConnection();
        mDrmHandler = null;
        mNotifier = new SecDownloadNotification(this);
        // Every notification this app has posted is cleared before they are rebuilt, so entries
        // for rows that no longer exist do not linger.
        mNotifier.mNotificationMgr.cancelAll();
        mNotifier.updateNotification();
        // Trimming and file cleanup run on this thread before updateFromProvider starts
        // UpdateThread. The first pass therefore never sees the rows that trimDatabase deletes.
        trimDatabase();
        removeSpuriousFiles();
        updateFromProvider();
    }

    /**
     * Responds to a start request by updating from the provider.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // On engineering builds only, the presence of a marker file turns both log levels on and
        // its absence turns them off. The check repeats on every start request, so creating or
        // removing the file takes effect at the next start.
        if ("eng".equals(SystemProperties.get("ro.build.type"))) {
            File file = new File("/sdcard/Download/Debug.ini");
            if (file.exists()) {
                SecConstants.LOGV = true;//allow only basic logs
                SecConstants.LOGVV = true;//allow detailed loggings
            } else {
                SecConstants.LOGV = false;//allow only basic logs
                SecConstants.LOGVV = false;//allow detailed loggings
            }
        }


        if (SecConstants.LOGVV) {
            Log.v("SecDownloader", "SecDownloadService : onStart : Service started");
        }
        // Each start request only asks for another pass. If UpdateThread is already running, the
        // pending flag makes it loop once more instead of starting a second thread.
        updateFromProvider();
    }

    /**
     * Responds to a shutdown request.
     */
    @Override
    public void onDestroy() {
        // Provider notifications stop first, so no new pass is requested while the service is
        // going away.
        getContentResolver().unregisterContentObserver(mObserver);
        if (SecConstants.LOGVV) {
            Log.v("SecDownloader", "SecDownloadService : onDestroy : Service destroyed");
        }
        mDrmHandler = null;
        super.onDestroy();
    }

    /**
     * Causes the service to update its download status.
     */
    private void updateFromProvider() {
        // The flag and the thread field are both guarded by the service monitor, which
        // UpdateThread also holds when it decides to exit. Because of that shared lock, a request
        // made during a pass is never lost: the thread either sees mPendingUpdate set, or it has
        // already cleared mUpdateThread and this call starts a fresh thread.
        synchronized (this) {
            mPendingUpdate = true;
            // At most one UpdateThread exists; run throws if it finds mUpdateThread pointing at
            // another thread.
            if (mUpdateThread == null) {
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : updateFromProvider : UpdateThread created");
                }
                mUpdateThread = new UpdateThread();
                mUpdateThread.start();
            }
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : updateFromProvider : Update started");
            }
        }
    }

    /**
     * Removes files that might have been left behind in the cache directory.
     */
    private void removeSpuriousFiles() {
        // This stays null only if neither temp directory could be listed, and in that case the
        // method returns before querying the provider.
        HashSet<String> downloadFilenames = null;
        String tempFile_DirPath = null;
        // The phone-memory temp directory is scanned only when bInternalSDFlag is set; the SD card
        // directory is always scanned.
        if (true == SecConstants.bInternalSDFlag) {
            tempFile_DirPath = SecHelpers.GetDownloadTempPath(this, 1);//Store in Phone Memory
            if (tempFile_DirPath != null) {
                File[] TempFiles = new File(tempFile_DirPath).listFiles();

                // listFiles returns null for a missing or unreadable directory, and that case is
                // treated like an absent directory rather than an empty one.
                if (TempFiles != null) {
                    downloadFilenames = new HashSet<String>();
                    for (int i = 0; i < TempFiles.length; i++) {
                        downloadFilenames.add(TempFiles[i].getPath());
                    }
                }
            }
        }
        tempFile_DirPath = SecHelpers.GetDownloadTempPath(this, 0 /*Store in SD Card*/);
        if (tempFile_DirPath != null) {
            File[] downloadFiles = new File(tempFile_DirPath).listFiles();

            if (downloadFiles != null) {
                if (downloadFilenames == null) {
                    downloadFilenames = new HashSet<String>();
                }
                for (int i = 0; i < downloadFiles.length; i++) {
                    downloadFilenames.add(downloadFiles[i].getPath());
                }
            }
        }
        if (downloadFilenames == null) {
            return;
        }

        // Only rows with status 193 or 190 protect their _data file. Every other listed temp file
        // is deleted below, including one that belongs to a row in another status.
        Cursor cursor = getContentResolver().query(Downloads.Impl.CONTENT_CDURI,
                new String[]{
                    "_data"
                },
                "(status ==  '193' ) OR (status ==  '190')",
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Log.v("SecDownloader",
                            "SecDownloadService : removeSpuriousFiles : file to be kept "
                                + cursor.getString(0));
                    // Matching is by exact string, so a _data value must equal the path that
                    // File.getPath builds from the listed directory. A differently spelled path to
                    // the same file does not keep it.
                    downloadFilenames.remove(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Whatever remains was not claimed by a kept row. Delete failures are ignored, so a file
        // that cannot be removed is simply tried again the next time the service is created.
        Iterator<String> iterator = downloadFilenames.iterator();
        while (iterator.hasNext()) {
            String filename = iterator.next();
            if (SecConstants.LOGV) {
                Log.v("SecDownloader",
                        "SecDownloadService : removeSpuriousFiles : deleting spurious file "
                            + filename);
            }
            (new File(filename)).delete();
        }
    }

    /**
     * Drops old rows in the database DownloadProvider to keep it from gumming
     * up.
     */
    private void trimDatabase() {
        // Rows with status of at least 200 are fetched oldest first by lastmod, so the excess is
        // taken from the front of the cursor.
        Cursor cursor = getContentResolver().query(Downloads.Impl.CONTENT_CDURI,
                new String[]{
                    "_id"
                },
                "status >= '200'", null, "lastmod");
        if (cursor == null) {
            // This isn't good - if we can't do basic queries in our database,
            // nothing's gonna work
            Log.e("SecDownloader", "SecDownloadService : trimDatabase : null cursor");
            return;
        }
        if (cursor.moveToFirst()) {
            // Keeps the newest 1000 matching rows. Example: 1003 rows give numDelete 3; the loop
            // deletes rows 0, 1 and 2, advancing after each, and stops when the count reaches 0.
            // With 1000 rows or fewer, numDelete is zero or negative and nothing is deleted.
            int numDelete = cursor.getCount() - 1000;
            int columnId = cursor.getColumnIndexOrThrow("_id");
            while (numDelete > 0) {
                getContentResolver().delete(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                        cursor.getLong(columnId)), null, null);
                // Stops early if the cursor runs out before the count does.
                if (!cursor.moveToNext()) {
                    break;
                }
                numDelete--;
            }
        }
        cursor.close();
    }

    /**
     * Builds a SecDownloadInfo from the cursor's current row and places it at idx, so mDownloads
     * stays in id order. It then takes the entry's first step: parse a descriptor, fail it, or
     * start or defer the transfer. The caller must have the cursor on the row whose id belongs at
     * idx, because shouldScanFile, visibleNotification and nextAction then read the new entry at
     * that same idx.
     */
    private void insertDownload(Cursor cursor, int idx, boolean bDataNWActive, boolean bDataNWRoaming, long now) {
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadService : insertDownload : Inserting new download in Service");
        }

        int statusIndex = cursor.getColumnIndexOrThrow("status");
        int failedIndex = cursor.getColumnIndexOrThrow("numfailed");

        // The method column packs two counters: the low 28 bits are passed as the retry-after
        // value and the bits above them as the redirect count. Example: 0x30000005 gives 5 and 3.
        int retryRedirect = cursor.getInt(cursor.getColumnIndexOrThrow("method"));

        SecDownloadInfo download = new SecDownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uri")),
                cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
                cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
                cursor.getInt(cursor.getColumnIndexOrThrow("control")),
                cursor.getInt(statusIndex),
                cursor.getInt(failedIndex),
                retryRedirect & 0xfffffff,
                retryRedirect >> 28,
                cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationpackage")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationclass")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationextras")),
                cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
                cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
                cursor.getString(cursor.getColumnIndexOrThrow("referer")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
                cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("downloadmethod")),
                cursor.getInt(cursor.getColumnIndexOrThrow("state")),
                cursor.getString(cursor.getColumnIndexOrThrow("dd_objUrl")),
                cursor.getString(cursor.getColumnIndexOrThrow("dd_notifyurl")),
                cursor.getString(cursor.getColumnIndexOrThrow("entity")),
                cursor.getInt(cursor.getColumnIndexOrThrow("storagetype")));
        // The descriptor's types and size, which a row taken up at once is checked against.
        download.mPrimaryMimeType = cursor.getString(cursor.getColumnIndexOrThrow("dd_primaryMimeType"));
        download.mSecMimeType1 = cursor.getString(cursor.getColumnIndexOrThrow("dd_SecondaryMimeType1"));
        download.mSecMimeType2 = cursor.getString(cursor.getColumnIndexOrThrow("dd_SecondaryMimeType2"));
        download.mContentSize = cursor.getLong(cursor.getColumnIndexOrThrow("dd_contentSize"));

        if (SecConstants.LOGVV) {
            Log.v("SecDownloader", "SecDownloadService : insertDownload : adding new entry");
            Log.v("SecDownloader", "ID      : " + download.mId);
            Log.v("SecDownloader", "URI     : " + ((download.mUri != null) ? "yes" : "no"));
            Log.v("SecDownloader", "NO_INTEG: " + download.mNoIntegrity);
            Log.v("SecDownloader", "HINT    : " + download.mHint);
            Log.v("SecDownloader", "FILENAME: " + download.mFileName);
            Log.v("SecDownloader", "MIMETYPE: " + download.mMimeType);
            Log.v("SecDownloader", "DESTINAT: " + download.mDestination);
            Log.v("SecDownloader", "VISIBILI: " + download.mVisibility);
            Log.v("SecDownloader", "CONTROL : " + download.mControl);
            Log.v("SecDownloader", "STATUS  : " + download.mStatus);
            Log.v("SecDownloader", "FAILED_C: " + download.mNumFailed);
            Log.v("SecDownloader", "RETRY_AF: " + download.mRetryAfter);
            Log.v("SecDownloader", "REDIRECT: " + download.mRedirectCount);
            Log.v("SecDownloader", "LAST_MOD: " + download.mLastMod);
            Log.v("SecDownloader", "PACKAGE : " + download.mPackage);
            Log.v("SecDownloader", "CLASS   : " + download.mClass);
            Log.v("SecDownloader", "COOKIES : " + ((download.mCookies != null) ? "yes" : "no"));
            Log.v("SecDownloader", "AGENT   : " + download.mUserAgent);
            Log.v("SecDownloader", "REFERER : " + ((download.mReferer != null) ? "yes" : "no"));
            Log.v("SecDownloader", "TOTAL   : " + download.mTotalBytes);
            Log.v("SecDownloader", "CURRENT : " + download.mCurrentBytes);
            Log.v("SecDownloader", "ETAG    : " + download.mETag);
            Log.v("SecDownloader", "SCANNED : " + download.mMediaScanned);
            Log.v("SecDownloader", "APPDATA : " + download.mAppData);
            Log.v("SecDownloader", "METHOD  : " + download.mMethod);
            Log.v("SecDownloader", "STORAGE TYPE : " + download.mStorageType);
        }

        // The entry is inserted before any branch runs, so it is in the list even when a branch
        // below starts a thread or rewrites its status; those changes are made on this same
        // object.
        mDownloads.add(idx, download);
        // Method 1 with status 181 passes the entry and its mAppData to SecDescriptionParser
        // instead of starting a transfer.
        if ((download.mMethod == 1) && (download.mStatus == 181)) {
            SecDescriptionParser OmaDdParser = new SecDescriptionParser(download, download.mAppData, this);
            OmaDdParser.ParseData();
        } else if (download.mStatus == 184) {
            download.mStatus = 657;
            download.mState = 9;
            String Filename = download.mAppData;
            if (Filename != null) {
                (new File(Filename)).delete();
            }
            Uri downloadUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, download.mId);
            ContentValues updateValues = new ContentValues();
            updateValues.put("status", download.mStatus);
            updateValues.put("state", download.mState);
            getContentResolver().update(downloadUri, updateValues,
                    null, null);
        } else if ((download.mStatus == 0)
                && ((download.mDestination == 0)
                        || (download.mDestination == 2))
                && download.mMimeType != null
                && !SecHelpers.isSupportMimeType(this, download.mMimeType)
                && !download.mMimeType.equalsIgnoreCase("application/octet-stream")) {
            download.mStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
            download.mState = 9;
            // transfer control to the download status handler
            Uri downloadUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, download.mId);
            ContentValues updateValues = new ContentValues();
            updateValues.put("status", Downloads.Impl.STATUS_NOT_ACCEPTABLE);
            updateValues.put("state", 9);
            getContentResolver().update(downloadUri, updateValues,
                    null, null);
            download.sendIntentIfRequested(downloadUri, this);
        } else {
            // Otherwise the network decides. If it can be used and isReadyToStart agrees, a
            // download thread starts. If it cannot be used but the download is ready, either a
            // retry is recorded or the download fails.
            if (download.canUseNetwork(bDataNWActive, bDataNWRoaming)) {
                if (download.isReadyToStart(now)) {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecDownloadService : insertDownload : Service spawning thread to handle new download "
                                        + download.mId);
                    }
                    // This guards against two transfer threads on one entry; the flag is set just
                    // before the thread starts.
                    if (download.mHasActiveThread) {
                        throw new IllegalStateException("Multiple threads on same download on insert");
                    }
                    // Status 192 is written to the provider only when the row does not already
                    // hold it. The local entry is switched too, so the thread starts from the new
                    // status.
                    if (download.mStatus != 192) {
                        download.mStatus = 192;
                        ContentValues values = new ContentValues();
                        values.put("status", download.mStatus);
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                                download.mId), values, null, null);
                    }
                    SecDownloadThread downloader = new SecDownloadThread(this, download);
                    download.mHasActiveThread = true;
                    downloader.start();
                }
            } else if (download.isReadyToStart(now)) {
                ContentValues updateValues = new ContentValues();
                // Up to five retries without a network are recorded: each pass that finds the
                // download ready writes status 193 and increments numfailed. Example: numfailed 4
                // writes 193 and 5. The next ready pass sees 5, takes the else branch, deletes the
                // partial file and fails the row with 495 and state 9.
                if (download.mNumFailed < 5) {
                    updateValues.put("status", 193);
                    updateValues.put("numfailed", download.mNumFailed + 1);
                    Log.v("SecDownloader",
                            "SecDownloadService : insertDownload : Network Not Available : Retry " + download.mNumFailed);
                    getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                            download.mId), updateValues, null, null);
                } else {
                    if (download.mFileName != null && (new File(download.mFileName).exists())) {
                        (new File(download.mFileName)).delete();
                    }
                    updateValues.put("status", 495);
                    updateValues.put("state", 9);
                    Log.v("SecDownloader",
                            "SecDownloadService : insertDownload : Network Not Available : All retries failed");
                    getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                            download.mId), updateValues, null, null);

                }
            }
            if (SecConstants.LOGV) {
                Log.v("SecDownloader",
                        "SecDownloadService : insertDownload : Successfully Inserted new download in Service");
            }
        }
    }

    /**
     * Refreshes the entry at idx from the cursor's current row, whose id must match it, then acts
     * on the new state and status. run catches the IllegalStateException thrown when a restart
     * would put a second thread on the entry. The fields below the state branches, such as retry
     * counters, byte counts and cookies, are refreshed only when none of the special state or
     * status cases applies.
     */
    private void updateDownload(Cursor cursor, int idx, boolean bDataNWActive, boolean bDataNWRoaming, long now) {
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadService : updateDownload : Updating a download in Service");
        }
        SecDownloadInfo download = mDownloads.get(idx);

        int statusIndex = cursor.getColumnIndexOrThrow("status");
        int failedIndex = cursor.getColumnIndexOrThrow("numfailed");

        int cdStateIndex = cursor.getColumnIndexOrThrow("state");
        download.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        download.mUri = stringFromCursor(download.mUri, cursor, "uri");
        download.mNoIntegrity = cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1;
        download.mHint = stringFromCursor(download.mHint, cursor, "hint");
        download.mFileName = stringFromCursor(download.mFileName, cursor, "_data");
        download.mMimeType = stringFromCursor(download.mMimeType, cursor, "mimetype");
        download.mDestination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        download.mObjectURI = stringFromCursor(download.mObjectURI, cursor, "dd_objUrl");
        download.mNotifyURI = stringFromCursor(download.mNotifyURI, cursor, "dd_notifyurl");
        download.mPrimaryMimeType = stringFromCursor(download.mPrimaryMimeType, cursor, "dd_primaryMimeType");
        download.mSecMimeType1 = stringFromCursor(download.mSecMimeType1, cursor, "dd_SecondaryMimeType1");
        download.mSecMimeType2 = stringFromCursor(download.mSecMimeType2, cursor, "dd_SecondaryMimeType2");
        download.mContentSize = cursor.getLong(cursor.getColumnIndexOrThrow("dd_contentSize"));
        download.mMethod = cursor.getInt(cursor.getColumnIndexOrThrow("downloadmethod"));
        int newVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        // If the entry was visibility 1 and completed, and the provider now reports a different
        // visibility, its posted notification is cancelled. The check uses the state from the
        // previous pass, because mState is only replaced further down.
        if (download.mVisibility == Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED &&
            newVisibility != Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED &&
            Downloads.Impl.isDownloadCompleted(download.mState)) {
            mNotifier.mNotificationMgr.cancel(download.mId);

        }
        download.mVisibility = newVisibility;
        // Control is the one field written while holding the entry's own monitor; keep that if any
        // other code locks the same object to read it.
        synchronized (download) {
            download.mControl = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }
        // The new status and state are held aside until the completion check below has compared
        // the previous mState with newState.
        int newStatus = cursor.getInt(statusIndex);
        int newState = cursor.getInt(cdStateIndex);

        //Cancel notification if user deletes download while completed notification is already posted
        if (!Downloads.Impl.isDownloadCompleted(download.mState) && Downloads.Impl.isDownloadCompleted(newState)) {
            mNotifier.mNotificationMgr.cancel(download.mId);
        }


        download.mStatus = newStatus;
        download.mState = newState;

        // This fixed title is written to the provider only for method 3, in the branch that
        // handles status 183.
        String Title = "Download_Drm";
        // For methods 2 to 5, mDrmHandler is dropped once the download is completed or in state 8.
        if (((2 == download.mMethod) ||
                (5 == download.mMethod) ||
                (3 == download.mMethod) ||
                (4 == download.mMethod)) &&
            (Downloads.Impl.isDownloadCompleted(download.mState)
                || 8 == download.mState) &&
            (null != mDrmHandler)) {
            //check download status if it is already completed
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : updateDownload : ROAP Process Completed");
            }
            mDrmHandler = null;
        }
        /*ROAP PROCESSING*/

        if (6 == newState) {
            if (SecConstants.LOGV) {
                Log.v("SecDownloader",
                        "SecDownloadService : updateDownload :  set the status to CD_STATUS_NOTIFICATION-->");
            }
            // State 6 is moved to 7 in the provider before the notify thread starts. The next pass
            // therefore sees 7 and does not start a second SecNotifyThread for the row.
            ContentValues updateValues = new ContentValues();
            updateValues.put("state", 7);
            getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, download.mId),
                    updateValues, null, null);
            SecNotifyThread notifyThread = new SecNotifyThread(download, this);
            notifyThread.start();
            if (SecConstants.LOGV) {
                Log.v("SecDownloader",
                        "SecDownloadService : updateDownload : Successfully Updated a download in Service and Notify thread Started");
            }
        } else if ((3 == download.mMethod || 4 == download.mMethod)
                   && 183 == newStatus) {
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : updateDownload : Roap User Confirmation done");
            }
            // processRoapMimeData always returns false in this class, so this branch always ends
            // at status 656 and state 9. The values 185 and 5 are reached only if it returns true.
            if (!processRoapMimeData(download)) {
                download.mStatus = 656;
                download.mState = 9;
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadService : updateDownload : processRoapMimeData Fail");
                }
            } else {
                download.mStatus = 185;
                download.mState = 5;
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadService : updateDownload : processRoapMimeData success State and Status :" + download.mState + download.mStatus);
                }
            }
            Uri downloadUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, download.mId);
            ContentValues updateValues = new ContentValues();
            // Only method 3 also gets the fixed title; the new status and state go to the provider
            // for methods 3 and 4 alike.
            if (3 == download.mMethod) {
                updateValues.put("title", Title);
            }
            updateValues.put("status", download.mStatus);
            updateValues.put("state",
                    download.mState);
            getContentResolver().update(downloadUri, updateValues,
                    null, null);
        } else {
            if (3 == newState) {
                if (5 == download.mMethod) {
                    // HandleRoapData always returns false after removing the data file, so method
                    // 5 in state 3 ends at status 657 and state 9.
                    if (!HandleRoapData(download)) {
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadService : insertDownload : HandleRoapData Fail:CD_STATUS_DRM2_NOT_SUPPORTED_CONTENTS");
                        }
                        download.mStatus = 657;
                        download.mState = 9;
                    } else {
                        download.mStatus = 185;
                        download.mState = 5;
                    }
                    Uri downloadUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, download.mId);
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("status", download.mStatus);
                    updateValues.put("state",
                            download.mState);
                    getContentResolver().update(downloadUri, updateValues,
                            null, null);
                } else {
                    // Other methods in state 3 move to state 4 before SecHandlerThread starts, so
                    // the next pass does not reach this branch again for the same row.
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("state", 4);
                    getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                            download.mId), updateValues, null, null);
                    SecHandlerThread handlerThread = new SecHandlerThread(download, this);
                    handlerThread.start();
                }
            } else {

                // Ordinary path: the remaining columns are read, and the transfer restarts if the
                // network allows it and isReadyToRestart agrees.
                download.mNumFailed = cursor.getInt(failedIndex);

                int retryRedirect = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
                // Same split as in insertDownload: the low 28 bits hold the retry-after value and
                // the higher bits the redirect count.
                download.mRetryAfter = retryRedirect & 0xfffffff;
                download.mRedirectCount = retryRedirect >> 28;

                download.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));

                download.mPackage = stringFromCursor(download.mPackage, cursor, "notificationpackage");
                download.mClass = stringFromCursor(download.mClass, cursor, "notificationclass");
                download.mCookies = stringFromCursor(download.mCookies, cursor, "cookiedata");
                download.mUserAgent = stringFromCursor(download.mUserAgent, cursor, "useragent");
                download.mReferer = stringFromCursor(download.mReferer, cursor, "referer");

                download.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
                download.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
                download.mETag = stringFromCursor(download.mETag, cursor, "etag");
                download.mMediaScanned =
                        cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1;

                if (download.canUseNetwork(bDataNWActive, bDataNWRoaming)
                        && (download.isReadyToRestart(now))) {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecDownloadService : updateDownload : Service spawning thread to handle updated download "
                                        + download.mId);
                    }
                    // This exception is caught and logged by run, which then keeps walking the
                    // list.
                    if (download.mHasActiveThread) {
                        throw new IllegalStateException("Multiple threads on same download on update");
                    }
                    // Unlike insertDownload, a restart always writes status 192 to the provider,
                    // even when the row already holds it.
                    download.mStatus = 192;
                    ContentValues values = new ContentValues();
                    values.put("status", download.mStatus);
                    getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                            download.mId), values, null, null);
                    SecDownloadThread downloader = new SecDownloadThread(this, download);
                    download.mHasActiveThread = true;
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecDownloadService : updateDownload : New Downloader Thread Start");
                    }
                    downloader.start();

                }
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : updateDownload : Successfully Updated a download in Service");
                }
            }
        }

    }

    /**
     * Updates the value of a field based on a cursor.
     * <p/>
     * Returns the oldValue if no update is to happen.
     */
    private String stringFromCursor(String oldValue, Cursor cursor, String column) {
        // Returns either oldValue itself or a new String, so an unchanged field keeps its existing
        // instance. Both char buffers are reused across calls and released when UpdateThread
        // exits.
        int index = cursor.getColumnIndexOrThrow(column);
        // A null old value has nothing to compare against, so the column is read directly; a null
        // column value stays null.
        if (oldValue == null) {
            return cursor.getString(index);
        }
        if (mNewChars == null) {
            // Created at 128 chars on first use; after the copy, sizeCopied gives the number of
            // chars the column holds.
            mNewChars = new CharArrayBuffer(128);
        }
        cursor.copyStringToBuffer(index, mNewChars);
        int length = mNewChars.sizeCopied;
        // Different lengths mean the value changed, so the string is read again. The one exception
        // keeps a local name ending in .dcf while the provider still reports the .dm name.
        // Example: the old value a.dcf and the provider value a.dm differ in length, so oldValue
        // is returned.
        if (length != oldValue.length()) {
            // keep a .dcf file name while the provider still reports the .dm file
            if (column == "_data" && oldValue.endsWith(".dcf")
                    && cursor.getString(index) != null && cursor.getString(index).endsWith(".dm")) {
                return oldValue;
            }
            return cursor.getString(index);
        }
        // oldChars only grows, and then to exactly the length needed, so a later shorter value
        // reuses the larger array.
        if (oldChars == null || oldChars.sizeCopied < length) {
            oldChars = new CharArrayBuffer(length);
        }
        char[] oldArray = oldChars.data;
        char[] newArray = mNewChars.data;
        oldValue.getChars(0, length, oldArray, 0);
        // Equal-length values are compared char by char from the end. The first mismatch returns a
        // String built from the new chars; a full match returns the old instance.
        for (int i = length - 1; i >= 0; --i) {
            if (oldArray[i] != newArray[i]) {
                return new String(newArray, 0, length);
            }
        }
        return oldValue;
    }

    /**
     * Removes the local copy of the info about a download.
     */
    private void deleteDownload(int idx) {
        // Called when the entry's id is no longer in the provider cursor. Status changes here are
        // therefore made only on the in-memory object, which SecNotifyThread and any thread
        // already holding it receive; nothing is written back.
        SecDownloadInfo download = mDownloads.get(idx);
        // An entry at status 192 is marked 490 and, if it has a notify URI, the notify thread is
        // started with state 7. Any other entry loses its file unless its destination is 0.
        if (download.mStatus == 192) {
            download.mStatus = Downloads.Impl.STATUS_CANCELED;
            if (download.mNotifyURI != null) {
                download.mState = 7;
                (new SecNotifyThread(download, this)).start();
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : deleteDownload : Deleted a download and Notify thread Strated");
                }
            }
        } else {
            if (0 != download.mDestination && null != download.mFileName) {
                (new File(download.mFileName)).delete();
            }
        }
        // Status 182 gets the same 490 and notify handling; an entry changed from 192 above no
        // longer matches here. Methods 2 to 5 that are not at 182 cancel the shared ROAP process
        // instead.
        if ((182 == download.mStatus)) {
            download.mStatus = Downloads.Impl.STATUS_CANCELED;
            if (download.mNotifyURI != null) {
                download.mState = 7;
                (new SecNotifyThread(download, this)).start();
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : deleteDownload : Deleted a download and Notify thread Strated");
                }
            }
        } else if ((2 == download.mMethod) ||
                   (3 == download.mMethod) ||
                   (4 == download.mMethod) ||
                   (5 == download.mMethod)) {
            if (null != mDrmHandler) {
                mDrmHandler.CancelRoapProcess();
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadService : deleteDownload : Cancel the ROAP Process");
                }
                mDrmHandler = null;
            }
        }
        // The notification is cancelled in every case. Save-as records are removed only when that
        // CSC feature is enabled.
        mNotifier.mNotificationMgr.cancel(download.mId);
        if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_SupportDownloadSaveAs")) {
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : [saveas] deleteDownload");
            }
            SecDownloadSaveasManager.deleteInfo(this, download);
        }
        // Removing at idx shifts the next entry into idx. The caller relies on this to advance
        // after a delete, so it must not increment idx itself.
        mDownloads.remove(idx);
    }

    /**
     * Returns the delay before the next action on a download.
     *
     * @param idx identify the download
     * @param now current time from System.currentTimeMillis()
     * @return the delay before the next action in milliseconds, 0 for no delay, -1 for a completed download
     */
    private long nextAction(int idx, long now) {
        long result;
        SecDownloadInfo download = mDownloads.get(idx);
        // Completed entries return -1, which run ignores, so they neither keep the service running
        // nor set an alarm.
        if (Downloads.Impl.isDownloadCompleted(download.mState)) {
            return -1;
        }
        // Any entry that is not completed, and not at status 193 with failures, returns 0; run
        // keeps the service running for it.
        if (download.mStatus != 193) {
            return 0;
        }
        if (download.mNumFailed == 0) {
            return 0;
        }

        // Example: status 193, one failure and a restartTime of now plus 30000 give 30000. run
        // uses that for the wake-up alarm if it is the smallest delay so far. A restart time
        // already passed gives 0 instead.
        long when = download.restartTime();
        if (when <= now) {
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : nextAction : when: " + when + "now :" + now);
            }
            result = 0;
        } else {
            result = when - now;
        }
        return result;
    }

    /**
     * Returns whether a visible notification should be shown for a download.
     */
    private boolean visibleNotification(int idx) {
        SecDownloadInfo download = mDownloads.get(idx);
        // A completion notification still to be shown keeps the service alive in run.
        return download.hasCompletionNotification();
    }

    /**
     * Returns whether the download should be scanned
     */
    private boolean shouldScanFile(int idx) {
        SecDownloadInfo download = mDownloads.get(idx);
        // Only files with destination 0 that finished successfully and are not yet marked scanned
        // go to the media scanner. The scanned column that scanFile writes stops repeated scans.
        return !download.mMediaScanned
               && 0 == download.mDestination
               && Downloads.Impl.isDownloadSuccessCompleted(download.mStatus, download.mState);
    }

    private boolean mediaScannerConnected() {
        // Reads the service field without the lock; scanFile checks it again under the lock before
        // using it.
        return (mMediaScannerService != null);
    }

    /**
     * Initiate a media scan of the file. Returns false if we failed to connect
     * to MediaScannerService.
     */
    private boolean scanFile(Cursor cursor, int idx) {
        // Returns true only when the scanner accepted the file. The whole call holds the service
        // monitor, so it cannot interleave with updateFromProvider or the connection callbacks
        // except while wait releases that monitor.
        SecDownloadInfo info = mDownloads.get(idx);
        synchronized (this) {
            if (mMediaScannerService == null) {
                // While a bind is in progress, the call waits in 10-second slices and reads the
                // flag again after each one. An interrupt is turned into an IllegalStateException.
                while (mMediaScannerConnecting) {
                    Log.d("SecDownloader", "waiting for mMediaScannerService service: ");
                    try {
                        wait(10000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("wait interrupted");
                    }
                }
            }
            if (mMediaScannerService != null) {
                try {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader", "SecDownloadService : scanFile : " + info.mFileName);
                    }
                    mMediaScannerService.scanFile(info.mFileName, info.mMimeType);
                    // With a cursor, the row's scanned column is set to 1 so that later passes
                    // skip it. The delete paths pass null, because the row is already gone from
                    // the cursor.
                    if (cursor != null) {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);
                        getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), values, null, null);
                    }
                    return true;
                } catch (RemoteException e) {
                    if (SecConstants.LOGV) {
                        Log.d("SecDownloader", "SecDownloadService : scanFile : Failed to scan file " + info.mFileName);
                    }
                }
            }
            // A missing service and a RemoteException both return false, which makes run request a
            // bind and keep the service.
            return false;
        }
    }

    /**
     * This is the Thread object that brings the service in line with the database.
     */
    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Download Service");
        }

        /**
         * Scans the database updating the service's status about each download.
         */
        @Override
        public void run() {
            // needMediaScan, keepService and nextActionMillis are reset at the start of each pass
            // and read when the thread exits. Only the last pass therefore decides whether the
            // service stops and when the alarm fires.
            boolean needMediaScan;
            boolean keepService = false;
            long nextActionMillis = Long.MAX_VALUE;

            // Background priority keeps database merges and thread starts from competing with
            // foreground work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadService : run : UpdateThread Started");
            }
            while (true) {
                synchronized (SecDownloadService.this) {
                    // Every exit decision is made under the service monitor. If no request is
                    // pending, the thread clears mUpdateThread and returns, so a later
                    // updateFromProvider starts a new thread. Otherwise it clears the flag and
                    // runs one more pass.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in DownloadService");
                    }
                    if (!mPendingUpdate) {
                        mUpdateThread = null;

                        // stopSelf runs when the last pass found nothing to keep the service for.
                        // An alarm set below still reaches SecDownloadReceiver afterwards.
                        if (!keepService) {
                            Log.v("SecDownloader", "stopself called");
                            stopSelf();
                        }

                        // An alarm is set only when some download has a future retry. The delay is
                        // relative, so it is added to the current time for RTC_WAKEUP. Example: a
                        // nextActionMillis of 30000 wakes the device about 30 seconds from now.
                        if (nextActionMillis != Long.MAX_VALUE) {
                            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (alarms == null) {
                                Log.e("SecDownloader",
                                        "SecDownloadService : run : couldn't get alarm manager");
                            } else {
                                if (SecConstants.LOGV) {
                                    Log.v("SecDownloader",
                                            "SecDownloadService : run : scheduling retry in " + nextActionMillis
                                                    + "ms");
                                }

                                Intent intent =
                                        new Intent("android.intent.action.DOWNLOAD_WAKEUP");
                                // The explicit class name sends the wake-up broadcast only to
                                // SecDownloadReceiver in this package, and FLAG_ONE_SHOT lets the
                                // PendingIntent be used once.
                                intent.setClassName("com.sec.android.providers.downloads",
                                        SecDownloadReceiver.class.getName());
                                alarms.set(AlarmManager.RTC_WAKEUP, nextActionMillis
                                        + System.currentTimeMillis(),
                                        PendingIntent.getBroadcast(SecDownloadService.this, 0,
                                                intent, PendingIntent.FLAG_ONE_SHOT));
                            }
                        }

                        // The comparison buffers are released between runs; stringFromCursor
                        // creates them again when needed.
                        oldChars = null;
                        mNewChars = null;
                        return;
                    }

                    // The flag is cleared before querying, so a change that lands during this pass
                    // causes one more pass.
                    mPendingUpdate = false;
                }
                // Network state and time are sampled once per pass, so every entry is judged
                // against the same conditions.
                boolean dataNWActive = SecHelpers.isNetworkAvailable(SecDownloadService.this);
                boolean dataNWRoaming = SecHelpers.isNetworkRoaming(SecDownloadService.this);
                long now = System.currentTimeMillis();

                // All rows are fetched, ordered by _id, so the cursor and mDownloads can be merged
                // in one forward walk.
                Cursor cursor = getContentResolver().query(Downloads.Impl.CONTENT_CDURI,
                        null, null, null, "_id");

                if (cursor == null) {
                    // Cleared as on the normal exit, so the next updateFromProvider starts a pass.
                    synchronized (SecDownloadService.this) {
                        mUpdateThread = null;
                    }
                    return;
                }
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadService : run : Cursor created");
                }
                cursor.moveToFirst();

                int idx = 0;
                needMediaScan = false;
                keepService = false;
                nextActionMillis = Long.MAX_VALUE;
                boolean isAfterLast = cursor.isAfterLast();
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : run : isAfterLast: " + isAfterLast + "CursorSize: " + mDownloads.size());
                }
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                // Merge walk that loops while either side still has entries. Example: local ids 1,
                // 3, 4 and cursor ids 1, 2, 4. Id 1 matches and is updated. Local 3 is greater
                // than 2, so 2 is inserted before it. Local 3 is then less than 4 and is deleted
                // without advancing. Id 4 matches, and both sides end together.
                while (!isAfterLast || idx < mDownloads.size()) {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecDownloadService : run : start of while loop for downloads");
                    }
                    // The cursor is exhausted, so every remaining local entry belongs to a deleted
                    // row. A finished file that is still unscanned gets one scan attempt first,
                    // but only when the scanner is already connected.
                    if (isAfterLast) {
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadService : run : No more downloads in the cursor, Beyond Array");
                        }
                        // mDownloads consistent with DB, all extra entries
                        // removed below
                        if (SecConstants.LOGVV) {
                            Log.v("SecDownloader",
                                    "SecDownloadService : run : Array update - trimming "
                                            + mDownloads.get(idx).mId + " @ " + idx);
                        }

                        if (shouldScanFile(idx) && mediaScannerConnected()) {
                            scanFile(null, idx);

                        }
                        deleteDownload(idx); // this advances in the array
                    } else {
                        int id = cursor.getInt(idColumn);

                        // The local list is exhausted but cursor rows remain, so the new row is
                        // appended at the end.
                        if (idx == mDownloads.size()) {
                            if (SecConstants.LOGV) {
                                Log.v("SecDownloader",
                                        "SecDownloadService : run : Inserting Download");
                            }
                            insertDownload(cursor, idx, dataNWActive, dataNWRoaming, now);
                            if (shouldScanFile(idx)) {
                                if (mediaScannerConnected() == false || scanFile(cursor, idx) == false) {
                                    needMediaScan = true;
                                    keepService = true;
                                }
                            }
                            if (visibleNotification(idx)) {
                                keepService = true;
                            }
                            // A zero delay keeps the service running, a positive one competes for
                            // the earliest alarm, and the -1 of a completed download is ignored.
                            long next = nextAction(idx, now);
                            if (next == 0) {
                                keepService = true;
                            } else if (next > 0 && next < nextActionMillis) {
                                nextActionMillis = next;
                            }
                            ++idx;
                            cursor.moveToNext();
                            isAfterLast = cursor.isAfterLast();

                        }
                        else {
                            int mydownloadid = mDownloads.get(idx).mId;
                            // A local id smaller than the cursor id means that row was removed
                            // from the provider.
                            if (mydownloadid < id) {
                                if (SecConstants.LOGVV) {
                                    Log.v("SecDownloader",
                                            "SecDownloadService : run : removing download from array"
                                                    + mydownloadid + " @ " + idx);
                                }
                                if (shouldScanFile(idx) && mediaScannerConnected()) {
                                    scanFile(null, idx);

                                }
                                deleteDownload(idx); // this advances in the array
                            }

                            /* complete the existing downloads*/
                            else if (mydownloadid == id) { // The download
                                // entry is the same
                                if (SecConstants.LOGV) {
                                    Log.v("SecDownloader",
                                            "UpdateThread Run() Update Download Called Begin");
                                }
                                // A multiple-thread IllegalStateException from updateDownload is
                                // logged, and the entry is still counted below, so one bad entry
                                // does not end the pass.
                                try {
                                    updateDownload(cursor, idx, dataNWActive, dataNWRoaming, now);
                                } catch (IllegalStateException e) {
                                    Log.e("SecDownloader",
                                            "SecDownloadService : run : Error while updating downloads "
                                                    + e);
                                }

                                // A needed scan that cannot happen now sets needMediaScan, which
                                // binds the scanner after the pass. onServiceConnected then
                                // requests another pass to retry the scan.
                                if (shouldScanFile(idx)
                                        && (mediaScannerConnected() == false || scanFile(cursor, idx) == false)) {
                                    needMediaScan = true;
                                    keepService = true;
                                }
                                if (visibleNotification(idx)) {
                                    keepService = true;
                                }
                                long next = nextAction(idx, now);
                                if (next == 0) {
                                    keepService = true;

                                } else if (next > 0 && next < nextActionMillis) {
                                    nextActionMillis = next;

                                }
                                ++idx;
                                cursor.moveToNext();
                                isAfterLast = cursor.isAfterLast();

                            } else // Insert missing entry into local cache.
                            {
                                if (SecConstants.LOGVV) {
                                    Log.v("SecDownloader",
                                            "SecDownloadService : run : inserting download to array"
                                                    + id + " @ " + idx);
                                }
                                // A cursor id smaller than the local id is a new row between
                                // existing entries; inserting it at idx keeps the ids sorted.
                                insertDownload(cursor, idx, dataNWActive, dataNWRoaming, now);
                                if (shouldScanFile(idx)
                                        && (mediaScannerConnected() == false || scanFile(
                                                cursor, idx) == false)) {
                                    needMediaScan = true;
                                    keepService = true;

                                }
                                if (visibleNotification(idx)) {
                                    keepService = true;
                                }
                                long next = nextAction(idx, now);
                                if (next == 0) {
                                    keepService = true;

                                } else if (next > 0 && next < nextActionMillis) {
                                    nextActionMillis = next;

                                }
                                ++idx;
                                cursor.moveToNext();
                                isAfterLast = cursor.isAfterLast();
                            }
                        }
                    }
                }
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : run : Update Notification Begin");
                }
                // Notifications are rebuilt once per pass, after all entries are merged.
                mNotifier.updateNotification();
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecDownloadService : run : Update Notification End");
                }

                if (needMediaScan) {
                    // The scanner is bound only if no bind is already in flight. The flag is set
                    // before bindService so that scanFile waits instead of giving up.
                    if (!mMediaScannerConnecting) {
                        Intent intent = new Intent();
                        intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerService");
                        mMediaScannerConnecting = true;
                        bindService(intent, mMediaScannerConnection, Context.BIND_AUTO_CREATE);
                    }
                } else // no more scan needed
                {
                    // When no entry needs scanning, the scanner is released;
                    // disconnectMediaScanner unbinds only while a service is held.
                    mMediaScannerConnection.disconnectMediaScanner();
                }
                // The cursor is closed at the end of each pass, before the loop checks again for
                // pending work.
                cursor.close();
            }
        }
    }

    /**
     * This class ensures the updateThread is run whenever the downloads table is
     * changed.
     */
    private class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            // The Handler is created on the thread that builds the observer, here in onCreate.
            // onChange therefore runs on that thread's looper and only requests a pass.
            super(new Handler());
        }

        /**
         * Responds to a content change notification by updating the service
         * from the provider.
         */
        @Override
        public void onChange(boolean selfChange) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader",
                        "SecDownloadService : onChange : Service ContentObserver received notification");
            }
            // Any change under CONTENT_CDURI requests a pass, including changes this service
            // writes itself; selfChange is not consulted.
            updateFromProvider();
        }
    }

    /**
     * Connection to the media scanner service.
     */
    public class MediaScannerConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader",
                        "SecDownloadService : onServiceConnected : Connected to Media Scanner");
            }
            // Clearing the flag ends scanFile's wait loop the next time it reads the flag.
            mMediaScannerConnecting = false;
            synchronized (SecDownloadService.this) {
                mMediaScannerService = IMediaScannerService.Stub.asInterface(service);
                if (mMediaScannerService != null) {
                    // A new connection requests a pass, so entries that could not be scanned
                    // before are retried now.
                    updateFromProvider();
                }
            }

        }

        /**
         * run calls this when a pass needs no scans. It unbinds only while a service is held; an
         * IllegalArgumentException from unbindService is logged and ignored.
         */
        public void disconnectMediaScanner() {
            synchronized (SecDownloadService.this) {
                mMediaScannerConnecting = false;
                if (mMediaScannerService != null) {
                    mMediaScannerService = null;
                    if (SecConstants.LOGVV) {
                        Log.v("SecDownloader",
                                "SecDownloadService : disconnectMediaScanner : Disconnecting from Media Scanner");
                    }
                    try {
                        unbindService(this);
                    } catch (IllegalArgumentException ex) {
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadService : disconnectMediaScanner : unbindService threw up: " + ex);
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader",
                        "SecDownloadService : onServiceDisconnected : Disconnected from Media Scanner");
            }
            synchronized (SecDownloadService.this) {
                // On disconnect both fields are cleared, so the next pass that needs a scan binds
                // again.
                mMediaScannerService = null;
                mMediaScannerConnecting = false;
            }
        }

    }

    /*
     * OMA DRM v2 is not supported: removes the data file of the download and
     * always reports failure.
     */
    private boolean HandleRoapData(SecDownloadInfo download) {
        String FileName = null;
        // Method 2 names its file in mAppData and method 5 in mFileName; any other method returns
        // false without deleting anything.
        if (2 == download.mMethod) {
            FileName = download.mAppData;
        } else if (5 == download.mMethod) {
            FileName = download.mFileName;
        } else {
            return false;
        }

        if (FileName != null) {
            (new File(FileName)).delete();
        }
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadService : HandleRoapData : Not Support Drm2 ");
        }

        return false;
    }

    /**
     * ROAP mime data is not supported; always reports failure.
     */
    private boolean processRoapMimeData(SecDownloadInfo download) {
        return false;
    }

}
