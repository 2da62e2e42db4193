/*
 * Mirrors the rows of the download provider's table at Downloads.Impl.CONTENT_CDURI in an
 * in-memory list and drives each download forward: it starts transfer, descriptor-parse, notify
 * and handler threads and updates row status and state. The table's content observer and each
 * start call go through updateFromProvider, which raises a pending flag and starts one background
 * UpdateThread if none is running. Each pass of that thread merges the id-sorted cursor with the
 * id-sorted list, inserting, updating or deleting entries, and gathers whether the service must
 * stay alive and when to wake it. Completed files go to the media scanner over a bound service
 * whose connection triggers another pass.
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
import android.util.Log;

import com.google.android.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*
 * Service to manage downloads. This keeps track of
 * each download the provider has, starts threads to
 * download when appropriate, and thread to notify other
 * applications of downloads their owners want notification for.
 */

public class CDDownloadService extends Service
{

    /**
     * Local copies of the provider rows, kept in ascending _id order so the update pass can walk
     * them in step with a cursor sorted by _id. Only the update thread changes this list.
     */
    private ArrayList<SecDownloadInfo> mDownloads;
    /**
     * Cleared when a DRM-method download completes, pauses or is deleted, and when the service is
     * created or destroyed.
     */
    private CDDrmHandler mDrmHandler;
    private DownloadManagerContentObserver mObserver;
    /**
     * True from the moment bindService is called until onServiceConnected runs, so repeated passes
     * that need scanning do not bind a second time.
     */
    private boolean mMediaScannerConnecting;
    private SecDownloadNotification mNotifier;
    private IMediaScannerService mMediaScannerService;
    /**
     * One connection object is reused for every bind and unbind, because unbindService must get
     * the same instance that was bound.
     */
    private MediaScannerConnection mMediaScannerConnection;

    /**
     * Set under the service lock by every updateFromProvider call and cleared by the update thread
     * at the start of each pass. A change that arrives mid-pass therefore leaves it true and
     * forces one more pass.
     */
    private boolean mPendingUpdate;
    /**
     * Non-null only while an update thread is alive. It is read and written only under the service
     * lock, which keeps at most one such thread.
     */
    private UpdateThread mUpdateThread;

    /**
     * Tracks the binding to the media scanner service. The binder is stored under the service lock
     * because scanFile reads it from the update thread.
     */
    public class MediaScannerConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className
            , IBinder service)
        {
            mMediaScannerConnecting = false;
            synchronized(CDDownloadService.this)
            {
                // May give null, in which case no pass is started and mediaScannerConnected stays
                // false.
                mMediaScannerService = IMediaScannerService.Stub.asInterface(service);
                if (mMediaScannerService != null)
                {
                    // Once connected, a new pass lets downloads that were waiting for a scanner
                    // get scanned.
                    updateFromProvider();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            synchronized(CDDownloadService.this)
            {
                mMediaScannerService = null;
            }
        }

        /**
         * Drops the binder and unbinds, but only if a connection is held. A call while only a bind
         * is pending leaves the binding in place.
         */
        public void disconnectMediaScanner()
        {
            synchronized(CDDownloadService.this)
            {
                if(mMediaScannerService != null)
                {
                    mMediaScannerService = null;
                    try
                    {
                        // unbindService throws IllegalArgumentException if this connection is not
                        // currently bound. That case is ignored so that a repeated disconnect is
                        // harmless.
                        unbindService(this);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        /* ignore */
                    }
                }
            }
        }
    }

    /**
     * Returns an IBinder instance when someone wants to connect to this service. Binding to this
     * service is not allowed.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public IBinder onBind(Intent i)
    {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    /**
     * Sets up the list, observer, scanner connection and notifier, then tidies the table and the
     * temp directories before the first pass. The pass has to run last so that it sees the trimmed
     * table.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // A fresh list on each creation, so the first pass inserts every row found in the
        // provider.
        mDownloads = Lists.newArrayList();
        mObserver = new DownloadManagerContentObserver();
        // Registered with notifyForDescendants true, so a change to any single download row also
        // triggers a pass.
        getContentResolver().registerContentObserver(Downloads.Impl.CONTENT_CDURI, true, mObserver);

        mMediaScannerService = null;
        mMediaScannerConnecting = false;
        mMediaScannerConnection = new MediaScannerConnection();
        mDrmHandler = null;
        mNotifier = new SecDownloadNotification(this);
        // Clears every notification this process had posted before the notifier rebuilds them from
        // current data.
        mNotifier.mNotificationMgr.cancelAll();
        mNotifier.updateNotification();

        // Trimming runs before the temp-file sweep and before the first pass, so rows deleted here
        // are never loaded into mDownloads.
        trimDatabase();
        removeSpuriousFiles();

        // Starts the first pass. Later passes come from start intents, table changes and scanner
        // connection.
        updateFromProvider();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Every start intent, including the wake-up alarm set by the update thread, causes a full
        // pass over the table.
        super.onStart(intent, startId);
        updateFromProvider();
    }

    @Override
    public void onDestroy()
    {
        // Without unregistering, the observer would keep calling updateFromProvider on a destroyed
        // service.
        getContentResolver().unregisterContentObserver(mObserver);
        mDrmHandler = null;
        super.onDestroy();
    }

    /**
     * Flags the thread to update itself
     * and starts it if necessary
     */
    private void updateFromProvider()
    {
        // The flag is set under the same lock the thread uses to decide to exit. A request
        // therefore either reaches a running thread, which sees the flag, or finds mUpdateThread
        // null and starts a new thread.
        synchronized (this)
        {
            mPendingUpdate = true;
            if (mUpdateThread == null)
            {
                mUpdateThread = new UpdateThread();
                mUpdateThread.start();
            }
        }
    }

    /**
     * Runs passes until no update is pending. On the last pass it stops the service when nothing
     * needs it and sets an alarm for the soonest delayed retry.
     */
    private class UpdateThread extends Thread
    {
        public UpdateThread()
        {
            super("Download Service");
        }

        @Override
        public void run()
        {
            // Background priority keeps the table scan and row updates from competing with
            // foreground work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // These two values carry the result of the most recent pass into the exit branch,
            // because the pass that finds no pending flag does no scan of its own.
            boolean keepService = false;
            // for each update from the database, remember which download is
            // supposed to get restarted soonest in the future
            long wakeUp = Long.MAX_VALUE;
            for (;;)
            {
                synchronized (CDDownloadService.this)
                {
                    // updateFromProvider only creates a thread while mUpdateThread is null, so
                    // another thread here means that invariant was broken.
                    if (mUpdateThread != this)
                    {
                        throw new IllegalStateException("multiple UpdateThreads in DownloadService");
                    }

                    // A pass that ran without a new request since it began leaves the flag false,
                    // so the thread finishes here while still holding the lock.
                    if (!mPendingUpdate)
                    {
                        // Cleared under the lock, so the next updateFromProvider call starts a new
                        // thread instead of relying on this one.
                        mUpdateThread = null;

                        if (!keepService)
                        {
                            // stopSelf is called only when the last pass found no running work,
                            // pending scan or visible completion notification.
                            stopSelf();
                        }

                        // wakeUp is still Long.MAX_VALUE when no download reported a positive
                        // restart delay, and then no alarm is set.
                        if (wakeUp != Long.MAX_VALUE)
                        {
                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (am == null)
                            {
                                Log.e("SecDownloader", "CDDownloadService : run : couldn't get alarm manager");
                            } else
                            {
                                Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
                                intent.setClassName("com.sec.android.providers.downloads", CDDownloadReceiver.class.getName());
                                // wakeUp is a delay, not a time, so the current clock is added.
                                // For example a delay of 30000 sets the alarm 30 seconds from now,
                                // and the receiver's broadcast starts the service again.
                                am.set(AlarmManager.RTC_WAKEUP, wakeUp + System.currentTimeMillis(), PendingIntent
                                        .getBroadcast(CDDownloadService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
                            }
                        }

                        // The comparison buffers used by stringFromCursor are released when the
                        // thread ends, and a later thread allocates them again.
                        oldChars = null;
                        mNewChars = null;
                        return;
                    }

                    // Cleared before reading the table, so any change made during this pass sets
                    // it again and causes another pass.
                    mPendingUpdate = false;
                }

                // Network state and time are sampled once per pass, and every row in the pass is
                // judged against the same values.
                boolean networkAvailable = SecHelpers.isNetworkAvailable(CDDownloadService.this);
                boolean networkRoaming = SecHelpers.isNetworkRoaming(CDDownloadService.this);
                long now = System.currentTimeMillis();
                boolean mustScan = false;
                // Reset for each pass, so only the latest pass decides whether the service stays
                // alive and when it wakes.
                keepService = false;
                wakeUp = Long.MAX_VALUE;

                // Sorting by _id is what lets the loop below merge the cursor with the id-ordered
                // mDownloads in one walk.
                Cursor cursor = getContentResolver()
                        .query(Downloads.Impl.CONTENT_CDURI, null, null, null, "_id");

                // If the provider cannot be queried, the thread gives up without stopping the
                // service or setting an alarm. A later updateFromProvider call starts a new
                // thread.
                if (cursor == null)
                {
                    synchronized (CDDownloadService.this)
                    {
                        mUpdateThread = null;
                    }
                    return;
                }

                // Traverse the array of DownloadInfo and the cursor,
                // starting a new thread only for new DownloadInfo,
                // calling update for existing threads,
                // and deleting downloads that need to be deleted.
                int mDownloadsArrayIndex = 0;
                // A merge of two id-sorted sequences. For example, with list ids [3,5] and cursor
                // ids [3,4,6]: 3 matches and is updated, 4 is inserted before 5, 5 is smaller than
                // 6 and is deleted, and 6 is appended at the end. The loop runs until both are
                // exhausted.
                for (cursor.moveToFirst(); !cursor.isAfterLast() || mDownloadsArrayIndex < mDownloads.size();)
                {
                    if (cursor.isAfterLast())
                    {
                        // The last row in the database has been processed.
                        // Clean up the rest of the downloads that have been
                        // processed.
                        if (shouldScanFile(mDownloadsArrayIndex) && mediaScannerConnected())
                        {
                            // With a null cursor no "scanned" flag is written, since the row is
                            // already gone from the table.
                            scanFile(null, mDownloadsArrayIndex);
                            // mustScan is still false to keep the MediaScannerService running
                            // a bit longer...
                        }
                        // Removing the entry shifts the next list element into this index, so the
                        // index is not increased.
                        deleteDownload(mDownloadsArrayIndex);
                        // this actually advances our cursor
                        continue;
                    } else
                    {
                        // The column index is looked up for every row; getColumnIndexOrThrow fails
                        // if the provider's projection lacks _id.
                        int cursorInt = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                        // Reached when the list is exhausted while the cursor still has rows; each
                        // remaining row is appended at the end.
                        if (mDownloadsArrayIndex == mDownloads.size())
                        {
                            // We're through the loop in the DownloadInfo
                            // array, but still have results from the
                            // cursor. Insert the new row as an additional
                            // DownloadInfo.
                            insertDownload(cursor, mDownloadsArrayIndex, networkAvailable
                                    , networkRoaming, now);
                        } else
                        {
                            // There are rows that haven't been processed.
                            // Either there are more in the DownloadInfo
                            // array, or one still needs to be inserted.
                            //  Compare their _IDs.
                            int downloadsArrayInt = mDownloads.get(mDownloadsArrayIndex).mId;

                            // Because both sides are sorted, a list id smaller than the cursor id
                            // cannot appear later in the cursor, so that row no longer exists.
                            if (downloadsArrayInt < cursorInt)
                            {
                                // We've reached the point in both from where
                                // the DownloadInfo has been deleted.
                                if (shouldScanFile(mDownloadsArrayIndex)
                                        && mediaScannerConnected()) {
                                    scanFile(null, mDownloadsArrayIndex);
                                    // mustScan stays false in order to keep the
                                    // MediaScannerService running a moment longer...
                                }

                                deleteDownload(mDownloadsArrayIndex);
                                // this advances in the array
                                continue;
                            } else if (downloadsArrayInt == cursorInt)
                            {
                                // This row is for an existing Download, the
                                // values might have changed so update it.
                                updateDownload(cursor, mDownloadsArrayIndex, networkAvailable
                                        , networkRoaming, now);
                                // A failed or impossible scan keeps the service alive and asks for
                                // the media scanner to be bound after the pass.
                                if (shouldScanFile(mDownloadsArrayIndex))
                                {
                                    if (!mediaScannerConnected() || !scanFile(cursor
                                        , mDownloadsArrayIndex))
                                    {
                                        mustScan = true;
                                        keepService = true;
                                    }
                                }
                                if (visibleNotification(mDownloadsArrayIndex))
                                {
                                    keepService = true;
                                }
                                // The result is -1 for a completed download, 0 for one that needs
                                // the service now, and otherwise a positive delay. Only the
                                // smallest positive delay is kept for the alarm.
                                long next = nextAction(mDownloadsArrayIndex, now);
                                if (next == 0)
                                {
                                    keepService = true;
                                } else
                                {
                                    if (next > 0 && next < wakeUp)
                                    {
                                        wakeUp = next;
                                    }
                                }
                                // Both sides advance together because this id has now been
                                // matched.
                                mDownloadsArrayIndex++;
                                cursor.moveToNext();
                                // Advance both.
                                continue;
                            } else
                            {
                                // The current entry in the Cursor doesn't
                                // have a mDownloads entry. Add one.
                                insertDownload(cursor, mDownloadsArrayIndex, networkAvailable
                                        , networkRoaming, now);
                            }
                        }
                        // For both these cases, the current cursor entry
                        // now has a mDownloads entry at this index, and
                        // both need to be advanced to get to the next point
                        // of synchronization.
                        if (shouldScanFile(mDownloadsArrayIndex)) {
                            // Same accounting as in the matching-id case, applied to the entry
                            // insertDownload just placed at this index.
                            if (!mediaScannerConnected() || !scanFile(cursor
                                    , mDownloadsArrayIndex)) {
                                mustScan = true;
                                keepService = true;
                            }
                        }
                        if (visibleNotification(mDownloadsArrayIndex)) {
                            keepService = true;
                        }
                        long next = nextAction(mDownloadsArrayIndex, now);
                        if (next == 0) {
                            keepService = true;
                        } else {
                            if (next > 0 && next < wakeUp) {
                                wakeUp = next;
                            }
                        }
                        mDownloadsArrayIndex++;
                        cursor.moveToNext();
                    }
                } // end loop
                // Notifications are refreshed once per pass, after every entry has been brought up
                // to date.
                mNotifier.updateNotification();
                if (mustScan)
                {
                    // mustScan means at least one finished file could not be handed to a scanner
                    // in this pass. The bind is requested only once until it connects.
                    if (!mMediaScannerConnecting)
                    {
                        Intent intent = new Intent();
                        intent.setClassName("com.android.providers.media",
                                "com.android.providers.media.MediaScannerService");
                        // Set before bindService, so a pass that runs before the connection
                        // arrives does not bind again.
                        mMediaScannerConnecting = true;
                        bindService(intent, mMediaScannerConnection
                                , Context.BIND_AUTO_CREATE);
                    }
                } else
                {
                    // When no scan was needed in this pass, the scanner binding is released.
                    mMediaScannerConnection.disconnectMediaScanner();
                }
                // The cursor is closed only after the merge, since insertDownload, updateDownload
                // and scanFile all read from it.
                cursor.close();
            }
        }
    }

    /**
     * Removes files that may have been left behind in the download temp directories
     */
    private void removeSpuriousFiles()
    {
        // Holds candidate paths to delete. It stays null when neither temp directory could be
        // listed, and then the table is not queried.
        HashSet<String> KeepFileNameList = null;
        String[] projection = new String[] { "_data" };
        String DirPath = null;

        // The internal temp directory is swept only when the internal-storage flag is set. The
        // external directory below is always checked.
        if(true == SecConstants.bInternalSDFlag)
        {
            DirPath = SecHelpers.GetDownloadTempPath(this, 1/*INTERNAL*/);
            if (DirPath != null)
            {
                File SpuriousFilesDir = new File(DirPath);
                File[] files = SpuriousFilesDir.listFiles();
                if (files != null)
                {
                    KeepFileNameList = new HashSet<String>();
                    for (int i = 0; i < files.length; i++)
                    {
                        KeepFileNameList.add(files[i].getPath());
                    }
                }
            }
        }

        // Paths from both directories go into one set, so one table query decides for all of them.
        DirPath = SecHelpers.GetDownloadTempPath(this, 0/*EXTERNAL*/);
        if (DirPath != null)
        {
            File SpuriousFilesDir = new File(DirPath);
            File[] files = SpuriousFilesDir.listFiles();
            if (files != null)
            {
                if(KeepFileNameList == null)
                {
                    KeepFileNameList = new HashSet<String>();
                }
                for (int i = 0; i < files.length; i++)
                {
                    KeepFileNameList.add(files[i].getPath());
                }
            }
        }

        // Non-null only if at least one directory was listed, even an empty one.
        if (KeepFileNameList != null)
        {
            // Only rows with status 193 or 190 protect their files. A temp file referenced only by
            // rows in any other status is deleted.
            Cursor cursor = getContentResolver()
                    .query(Downloads.Impl.CONTENT_CDURI, projection,
                            "(status ==  '193' ) OR (status ==  '190')", null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        Log.v("SecDownloader", "CDDownloadService : removeSpuriousFiles : file to be kept " + cursor.getString(0));
                        // Matching uses the exact path string, so a "_data" value spelled
                        // differently from File.getPath() will not protect its file.
                        KeepFileNameList.remove(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            String filename = null;
            // Everything left in the set is deleted. The result of each delete call is ignored.
            for (Iterator<String> iterator = KeepFileNameList.iterator()
                    ; iterator.hasNext(); /*nothing*/)
            {
                filename = iterator.next();
                new File(filename).delete();
            }
        }
    }

    /**
     * Caps rows with status 200 or more at 1000 by deleting the oldest by lastmod first.
     */
    private void trimDatabase()
    {
        // Ordering by lastmod ascending puts the oldest finished rows first, so they are the ones
        // deleted.
        Cursor cursor = getContentResolver()
                .query(Downloads.Impl.CONTENT_CDURI, new String[] { "_id" },
                        "status >= '200'", null, "lastmod");
        if (cursor == null)
        {
            // this isn't good - if we can't do basic queries in our database,
            // nothing's gonna work
            Log.e("SecDownloader", "CDDownloadService : trimDatabase : null cursor");
            return;
        }
        if (cursor.moveToFirst())
        {
            // For example, 1003 matching rows give numDelete 3, and the three oldest are deleted.
            // At 1000 rows or fewer the value is zero or negative and nothing is deleted.
            int numDelete = cursor.getCount() - 1000;
            int columnId = cursor.getColumnIndexOrThrow("_id");
            while (numDelete > 0)
            {
                getContentResolver().delete(ContentUris
                                .withAppendedId(Downloads.Impl.CONTENT_CDURI, cursor.getLong(columnId)), null
                        , null);
                numDelete--;
                // Stops early if the cursor runs out before numDelete reaches zero.
                if (!cursor.moveToNext())
                {
                    break;
                }
            }
        }
        cursor.close();
    }

    /**
     * Keeps a local copy of the info about a download, and initiates the
     * download if appropriate.
     */
    private void insertDownload(Cursor cursor, int arrayPos, boolean networkAvailable
            , boolean networkRoaming, long now)
    {
        int statusColumn = cursor.getColumnIndexOrThrow("status");
        int failedColumn = cursor.getColumnIndexOrThrow("numfailed");

        // low 28 bits hold the retry-after value, the high bits the redirect count
        int methodMappingColumn = cursor.getColumnIndexOrThrow("method");
        // For example, 0x30000010 gives a retry-after of 16 and a redirect count of 3. The shift
        // is signed, so a value with the top bit set gives a negative count.
        int methodMapping = cursor.getInt(methodMappingColumn);

        SecDownloadInfo info = new SecDownloadInfo(cursor.getInt(cursor
                .getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uri")),
                cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
                cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
                cursor.getInt(cursor.getColumnIndexOrThrow("control")),
                cursor.getInt(statusColumn),
                cursor.getInt(failedColumn),
                (0x0FFFFFFF & methodMapping),
                (methodMapping >> 28),
                cursor.getLong(cursor
                        .getColumnIndexOrThrow("lastmod")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("notificationpackage")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("notificationclass")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("notificationextras")),
                cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
                cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
                cursor.getString(cursor.getColumnIndexOrThrow("referer")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
                cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                cursor.getInt(cursor
                        .getColumnIndexOrThrow("scanned")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("downloadmethod")),
                cursor.getInt(cursor.getColumnIndexOrThrow("state")),
                cursor.getString(cursor.getColumnIndexOrThrow("dd_objUrl")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("dd_notifyurl")),
                cursor.getString(cursor.getColumnIndexOrThrow("entity")),
                cursor.getInt(cursor.getColumnIndexOrThrow("storagetype")));

        // Inserting at arrayPos keeps mDownloads in _id order, which the merge loop relies on.
        mDownloads.add(arrayPos, info);

        // Exactly one branch runs for a new entry: parse a descriptor, fail status 184, reject an
        // unsupported type, or else decide on network use.
        if(info.mMethod == 1
            && info.mStatus == 181)
        {
            // descriptor was not parsed yet, parse it now
            CDDescriptionParser Parser = new CDDescriptionParser(info, info.mAppData, this);
            Parser.ParseData();
        }
        else if(info.mStatus == 184)
        {
            // Status 184 is turned into status 657 with state 9. The file named by mAppData is
            // deleted and both values are written back to the row.
            info.mStatus = 657;
            info.mState = 9;
            String Filename = info.mAppData;
            if(Filename != null)
            {
                new File(Filename).delete();
            }
            Uri DownloadUri = ContentUris.withAppendedId(
                            Downloads.Impl.CONTENT_CDURI, info.mId);

            ContentValues DownloadUpdateValues = new ContentValues();
            DownloadUpdateValues.put("status", info.mStatus);
            DownloadUpdateValues.put("state", info.mState);
            getContentResolver().update(DownloadUri, DownloadUpdateValues, null, null);
        }
        else if((info.mStatus == 0)
                && (info.mDestination == 0
                    || info.mDestination == 2)
                && (info.mMimeType != null
                && !SecHelpers.isSupportMimeType(this,info.mMimeType))
                && !info.mMimeType.equalsIgnoreCase("application/octet-stream"))
        {
            // unsupported content type
            info.mStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
            // Only rows with status 0 whose destination is 0 or 2 are checked. A null type or
            // application/octet-stream is let through to the network branch.
            info.mState = 9;
            Uri DownloadUri = ContentUris.withAppendedId(
                            Downloads.Impl.CONTENT_CDURI, info.mId);
            ContentValues DownloadUpdateValues = new ContentValues();
            DownloadUpdateValues.put("status", Downloads.Impl.STATUS_NOT_ACCEPTABLE);
            DownloadUpdateValues.put("state", 9);
            getContentResolver().update(DownloadUri, DownloadUpdateValues, null, null);
            // Unlike the other failure branches, this one also asks the info object to send its
            // completion intent.
            info.sendIntentIfRequested(DownloadUri, this);
        }
        else
        {
            // Network usability is judged from the availability and roaming values sampled at the
            // start of the pass.
            if (info.canUseNetwork(networkAvailable, networkRoaming))
            {
                if (info.isReadyToStart(now))
                {
                    // A new entry cannot already have a running thread; seeing one means the same
                    // download was handed to two threads.
                    if (info.mHasActiveThread)
                    {
                        throw new IllegalStateException(
                                "Multiple threads on same download on insert");
                    }
                    // The status is written only when it differs from 192, which avoids a needless
                    // row update and observer callback.
                    if (info.mStatus != 192)
                    {
                        info.mStatus = 192;
                        ContentValues values = new ContentValues();
                        values.put("status", info.mStatus);
                        getContentResolver().update(ContentUris
                                .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId), values
                                , null, null);
                    }

                    // The flag is set before start() so that later passes, which see the same info
                    // object, do not start a second thread.
                    SecDownloadThread DownloadThread = new SecDownloadThread(this, info);
                    info.mHasActiveThread = true;
                    DownloadThread.start();
                }
            }
            else
            {
                // Without usable network, only downloads that are ready to start are counted as
                // failed retries.
                if (info.isReadyToStart(now))
                {
                    ContentValues values = new ContentValues();

                    // Five retries are allowed. For example, numFailed 4 writes status 193 with
                    // numfailed 5, and a later insert with numFailed 5 takes the final branch.
                    if(info.mNumFailed < 5)
                    {
                        values.put("status", 193);
                        values.put("numfailed", info.mNumFailed + 1);
                        Log.v("SecDownloader", "CDDownloadService : insertDownload : Network Not Available : Retry " + info.mNumFailed);
                        getContentResolver().update(ContentUris
                                .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId), values
                                , null, null);
                    }
                    else
                    {
                        // The partial file is removed before the row gets status 495 and state 9.
                        if(info.mFileName != null && new File(info.mFileName).exists())
                        {
                            new File(info.mFileName).delete();
                        }
                        values.put("status", 495);
                        values.put("state", 9);
                        Log.v("SecDownloader","CDDownloadService : insertDownload : Network Not Available : All retries failed");
                        getContentResolver().update(ContentUris
                                .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId), values
                                , null, null);
                    }
                }
            }
        }
    }

    /**
     * Updates the local copy of the info about a download.
     */
    private void updateDownload(Cursor cursor, int arrayPos, boolean networkAvailable
            , boolean networkRoaming, long now)
    {
        // Refreshes the existing entry in place. The download thread holds the same SecDownloadInfo
        // object.
        SecDownloadInfo info = mDownloads.get(arrayPos);

        int statusColumn = cursor
                .getColumnIndexOrThrow("status");
        int failedColumn = cursor
                .getColumnIndexOrThrow("numfailed");
        int stateColumn = cursor.getColumnIndexOrThrow("state");

        // Reads the current values in, and starts a new thread
        // if appropriate.
        info.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        // stringFromCursor keeps the existing String instance when the column text is unchanged.
        info.mUri = stringFromCursor(info.mUri, cursor
                , "uri");
        info.mNoIntegrity = cursor.getInt(cursor
                .getColumnIndexOrThrow("no_integrity")) == 1;
        info.mHint = stringFromCursor(info.mHint, cursor, "hint");
        info.mFileName = stringFromCursor(info.mFileName, cursor, "_data");
        info.mMimeType = stringFromCursor(info.mMimeType, cursor, "mimetype");
        info.mDestination = cursor.getInt(cursor
                .getColumnIndexOrThrow("destination"));
        info.mObjectURI = stringFromCursor(info.mObjectURI, cursor
                , "dd_objUrl");
        info.mNotifyURI = stringFromCursor(info.mNotifyURI, cursor
                , "dd_notifyurl");
        info.mPrimaryMimeType = stringFromCursor(info.mPrimaryMimeType,
                cursor, "dd_primaryMimeType");
        info.mSecMimeType1 = stringFromCursor(info.mSecMimeType1, cursor
                , "dd_SecondaryMimeType1");
        info.mSecMimeType2 = stringFromCursor(info.mSecMimeType2, cursor
                , "dd_SecondaryMimeType2");
        info.mContentSize = cursor.getInt(cursor
                .getColumnIndexOrThrow("dd_contentSize"));
        info.mMethod = cursor.getInt(cursor
                .getColumnIndexOrThrow("downloadmethod"));
        int newVisibility = cursor.getInt(cursor
                .getColumnIndexOrThrow("visibility"));
        // Cancels the completion notification when a completed download leaves the
        // VISIBLE_NOTIFY_COMPLETED mode.
        if (info.mVisibility == Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            && newVisibility != Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            && Downloads.Impl.isDownloadCompleted(info.mState))
        {
                mNotifier.mNotificationMgr.cancel(info.mId);
        }
        info.mVisibility = newVisibility;

        // control is written under the info object's lock, the same monitor any other holder of
        // this shared object would use.
        synchronized (info)
        {
            info.mControl =
                    cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }

        int newStatus = cursor.getInt(statusColumn);
        int newState = cursor.getInt(stateColumn);

        // The notification is cancelled only on the transition into a completed state, judged by
        // comparing the old and new state before they are overwritten.
        if (!Downloads.Impl.isDownloadCompleted(info.mState)
                && Downloads.Impl.isDownloadCompleted(newState))
        {
            mNotifier.mNotificationMgr.cancel(info.mId);
        }
        info.mStatus = newStatus;
        info.mState = newState;

        // release the DRM handler once a DRM download is finished or paused
        if ((2 == info.mMethod
            || 5 == info.mMethod
            || 3 == info.mMethod
                || 4 == info.mMethod)
                && (Downloads.Impl.isDownloadCompleted(info.mState)
                    || 8 == info.mState)
                    && mDrmHandler != null)
        {
            // Applies to methods 2 to 5 once the state is completed or 8.
            mDrmHandler = null;
        }

        // The state branches below are exclusive. A row in state 6, 3, or DRM status 183 skips the
        // field refresh and restart logic in the final else.
        if (6 == newState)
        {
            // State 7 is written before the notify thread starts. The update fires the observer,
            // and the next pass then sees state 7 instead of 6 and does not start a second notify
            // thread.
            ContentValues value = new ContentValues();
            value.put("state", 7);
            getContentResolver().update(ContentUris
                    .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId)
                            , value, null, null);

            CDNotifyThread notifyThread = new CDNotifyThread(info, this);
            notifyThread.start();
        }
        else if((3 == info.mMethod
                    || 4 == info.mMethod)
                && 183 == newStatus)
        {
            // On success the row moves to status 185 with state 5. Otherwise it gets status 656
            // with state 9. Both results are written back below.
            if (processRoapMimeData(info))
            {
                info.mStatus = 185;
                info.mState = 5;
            }
            else
            {
                info.mStatus = 656;
                info.mState = 9;
            }
            Uri fileUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId);
            ContentValues downloadValue = new ContentValues();
            // Only method 3 also gets a fixed title written with the new status.
            if (3 == info.mMethod)
            {
                String Title = "Download_Drm";
                downloadValue.put("title", Title);
            }
            downloadValue.put("status", info.mStatus);
            downloadValue.put("state", info.mState);
            getContentResolver().update(fileUri, downloadValue, null, null);
        }
        else if (3 == newState)
        {
            // Method 5 handles its ROAP data in place and records the outcome. Other methods hand
            // the entry to a handler thread.
            if(5 == info.mMethod)
            {
                if (!HandleRoapData(info))
                {
                    info.mStatus = 657;
                    info.mState = 9;
                }
                else
                {
                    info.mStatus = 185;
                    info.mState = 5;
                }

                Uri DownloadUri = ContentUris.withAppendedId(
                        Downloads.Impl.CONTENT_CDURI, info.mId);
                ContentValues DownloadUpdateValues = new ContentValues();
                DownloadUpdateValues.put("status", info.mStatus);
                DownloadUpdateValues.put("state", info.mState);
                getContentResolver().update(DownloadUri, DownloadUpdateValues, null, null);
            }
            else
            {
                // State 4 is written before the handler thread starts, so the next pass does not
                // meet state 3 again and start a second handler.
                ContentValues value = new ContentValues();
                value.put("state", 4);
                getContentResolver().update(ContentUris
                        .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId)
                                , value , null, null);

                CDHandlerThread HandlerThread = new CDHandlerThread(info, this);
                HandlerThread.start();
            }
        }
        else
        {
            // Only in this branch are retry, notification, HTTP and progress fields refreshed,
            // using the same method-column split as insertDownload.
            info.mNumFailed = cursor.getInt(failedColumn);
            int methodMappingColumn = cursor.getColumnIndexOrThrow("method");
            int methodMapping = cursor.getInt(methodMappingColumn);
            info.mRetryAfter = (0x0FFFFFFF & methodMapping);
            info.mRedirectCount = (methodMapping >> 28);
            info.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
            info.mPackage = stringFromCursor(info.mPackage, cursor, "notificationpackage");
            info.mClass = stringFromCursor(info.mClass, cursor, "notificationclass");
            info.mCookies = stringFromCursor(info.mCookies, cursor, "cookiedata");
            info.mUserAgent = stringFromCursor(info.mUserAgent, cursor, "useragent");
            info.mReferer = stringFromCursor(info.mReferer, cursor, "referer");
            info.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
            info.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
            info.mETag = stringFromCursor(info.mETag, cursor, "etag");
            info.mMediaScanned = cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1;

            // Restart is considered only when the network is usable. Otherwise the entry is left
            // as it is until a later pass.
            if (info.canUseNetwork(networkAvailable, networkRoaming))
            {
                if (info.isReadyToRestart(now))
                {
                    // A restart while a thread still owns this info would give two threads on one
                    // download.
                    if (info.mHasActiveThread)
                    {
                        throw new IllegalStateException(
                                "Multiple threads on same download on update");
                    }

                    // Status 192 is written unconditionally before the new thread starts. That row
                    // change fires the observer and another pass.
                    info.mStatus = 192;
                    ContentValues values = new ContentValues();
                    values.put("status", info.mStatus);
                    getContentResolver().update(ContentUris
                            .withAppendedId(Downloads.Impl.CONTENT_CDURI, info.mId), values, null, null);

                    SecDownloadThread DownloadThread = new SecDownloadThread(this, info);
                    info.mHasActiveThread = true;
                    DownloadThread.start();
                }
            }
        }
    }

    /**
     * Picks the file by method, mAppData for method 2 and mFileName for method 5. Any other method
     * returns without touching a file.
     */
    private boolean HandleRoapData(SecDownloadInfo Info)
    {
        String Filename = null;

        if(Info.mMethod == 2)
        {
            Filename = Info.mAppData;
        }
        else
        {
            if(Info.mMethod == 5)
            {
                Filename = Info.mFileName;
            }
            else
            {
                return false;
            }
        }

        // The chosen file is deleted when a name is present. The result of delete is not checked.
        if (Filename != null)
        {
            File DrmFile = new File(Filename);
            DrmFile.delete();
        }

        return false;
    }

    private boolean processRoapMimeData(SecDownloadInfo info)
    {
        return false;
    }

    /**
     * Returns a String that holds the current value of the column,
     * optimizing for the case where the value hasn't changed.
     */
    private String stringFromCursor(String old, Cursor cursor, String column)
    {
        // The index is resolved first, so an unknown column throws even when old is null.
        int index = cursor.getColumnIndexOrThrow(column);
        // With no previous value there is nothing to compare, so the column is read directly.
        if (old == null)
        {
            return cursor.getString(index);
        }
        // This buffer and oldChars are fields reused across calls. Only the update thread uses
        // them, and they are cleared when it exits.
        if (mNewChars == null)
        {
            mNewChars = new CharArrayBuffer(128);
        }
        cursor.copyStringToBuffer(index, mNewChars);
        int length = mNewChars.sizeCopied;
        // A length difference proves the text changed, so the characters are not compared.
        if (length != old.length())
        {
            return cursor.getString(index);
        }
        // oldChars grows only when the current string is longer than its last size, so one buffer
        // serves later, shorter strings.
        if (oldChars == null || oldChars.sizeCopied < length)
        {
            oldChars = new CharArrayBuffer(length);
        }
        char[] oldArray = oldChars.data;
        char[] newArray = mNewChars.data;
        old.getChars(0, length, oldArray, 0);
        // The comparison runs from the end. For example, old "abc" against column "abd" differs at
        // index 2 and returns a new "abd".
        for (int i = length - 1; i >= 0; --i)
        {
            if (oldArray[i] != newArray[i])
            {
                return new String(newArray, 0, length);
            }
        }
        // Returning the same instance when nothing changed avoids a new String for every unchanged
        // column in each pass.
        return old;
    }



    /**
     * Called when a row has vanished from the table. It cancels running or pending work, cleans up
     * the file or DRM state, and drops the entry at arrayPos, which shifts later entries down.
     */
    private void deleteDownload(int arrayPos)
    {
        SecDownloadInfo info = mDownloads.get(arrayPos);

        // A download in status 192 is marked canceled, and a notify thread reports it when a
        // notify URI is present. Its file is not deleted here.
        if(info.mStatus == 192)
        {
            info.mStatus = Downloads.Impl.STATUS_CANCELED;
            if (info.mNotifyURI != null)
            {
                info.mState = 7;

                CDNotifyThread NotifyThread = new CDNotifyThread(info, this);
                NotifyThread.start();
            }
        }
        else if(info.mDestination != 0
            && info.mFileName != null)
        {
            // Files are deleted only for destinations other than 0 and only when the status was
            // not 192.
            new File(info.mFileName).delete();
        }

        // This check sees the status after the branch above, so an entry just marked canceled does
        // not match it.
        if(182 == info.mStatus)
        {
            info.mStatus = Downloads.Impl.STATUS_CANCELED;
            if (info.mNotifyURI != null)
            {
                info.mState = 7;

                CDNotifyThread NotifyThread = new CDNotifyThread(info, this);
                NotifyThread.start();
            }
        }
        else if((2 == info.mMethod
                || 3 == info.mMethod
                || 4 == info.mMethod
                || 5 == info.mMethod) && mDrmHandler != null)
        {
            // Cancels a pending ROAP process for DRM methods 2 to 5 and releases the handler.
            mDrmHandler.CancelRoapProcess();
            mDrmHandler = null;
        }

        // Any notification for the vanished download is removed before the entry leaves the list.
        mNotifier.mNotificationMgr.cancel(info.mId);
        mDownloads.remove(arrayPos);
    }

    /**
     * Returns -1 for a completed download, 0 if it needs attention now,
     * otherwise the delay until it should be restarted.
     */
    private long nextAction(int arrayPos, long now)
    {
        SecDownloadInfo info = mDownloads.get(arrayPos);

        if (Downloads.Impl.isDownloadCompleted(info.mState))
        {
            return -1;
        }
        // Any incomplete status other than 193 counts as needing the service now.
        if (info.mStatus != 193)
        {
            return 0;
        }
        if (info.mNumFailed == 0)
        {
            return 0;
        }
        // For example, a restartTime of now plus 45000 returns 45000. A time already passed
        // returns 0, which keeps the service alive.
        long when = info.restartTime();
        if (when <= now)
        {
            Log.v("SecDownloader", "CDDownloadService : nextAction : when: " + when + "now :" + now);
            return 0;
        }
        return when - now;
    }

    /**
     * Returns whether a completion notification should be shown for this download.
     */
    private boolean visibleNotification(int arrayPos)
    {
        SecDownloadInfo info = mDownloads.get(arrayPos);

        return info.hasCompletionNotification();
    }

    /**
     * Returns whether this download should be scanned by the
     * media scanner. A download should be scanned if it has successfully
     * completed and not yet been scanned.
     */
    private boolean shouldScanFile(int arrayPos)
    {
        SecDownloadInfo info = mDownloads.get(arrayPos);

        // Only destination 0 downloads are scanned, and only once, with the scanned flag blocking
        // a repeat.
        return (!info.mMediaScanned && info.mDestination == 0
            && Downloads.Impl.isDownloadSuccessCompleted(info.mStatus, info.mState));
    }

    /**
     * Returns whether we have a valid media scanner connection.
     */
    private boolean mediaScannerConnected()
    {
        return mMediaScannerService != null;
    }

    /**
     * Attempts to scan the downloaded file.
     *
     * @return true if the file was handed to the media scanner
     */
    private boolean scanFile(Cursor cursor, int arrayPos)
    {
        SecDownloadInfo info = mDownloads.get(arrayPos);

        synchronized (this)
        {
            if (mMediaScannerService != null)
            {
                try
                {
                    mMediaScannerService.scanFile(info.mFileName, info.mMimeType);
                    // A null cursor means the row is gone, so the "scanned" flag is written only
                    // for rows still in the table.
                    if (cursor != null)
                    {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);
                        getContentResolver().update(ContentUris
                                .withAppendedId(Downloads.Impl.CONTENT_CDURI
                                        , cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
                                        , values, null, null);
                    }
                    return true;
                } catch (RemoteException e)
                {
                    /* ignore */
                }
            }
            // False when there is no binder or the remote call fails. Callers then ask for a new
            // bind and keep the service alive.
            return false;
        }
    }

    /**
     * Turns every change under the download URI into a pass request, with no other processing
     * here.
     */
    private class DownloadManagerContentObserver extends ContentObserver
    {
        public DownloadManagerContentObserver()
        {
            // The Handler is made while onCreate runs, so change callbacks arrive on that thread's
            // looper and return at once after flagging an update.
            super(new Handler());
        }

        @Override
        public void onChange(final boolean selfChange)
        {
            updateFromProvider();
        }
    }

    /**
     * Comparison buffers for stringFromCursor, kept between calls and reset to null when the
     * update thread exits.
     */
    private CharArrayBuffer oldChars;
    private CharArrayBuffer mNewChars;
}
