/*
 * Builds status-bar notifications from the download provider's table. Downloads still in progress
 * are grouped by owning package into one ongoing progress notification per package. Each finished
 * download that is visible and in a matching state gets its own notification. NotificationItem
 * accumulates each group's totals, and mFirstShown keeps a group's first display time across calls
 * so its timestamp does not change. Clicks and dismissals are broadcast to SecDownloadReceiver
 * with the download's content URI.
 */
package com.sec.android.providers.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.SparseLongArray;
import android.widget.RemoteViews;

import com.sec.android.app.CscFeature;

import java.util.HashMap;

class SecDownloadNotification {
    Context mContext;
    public NotificationManager mNotificationMgr;
    /**
     * In-progress groups keyed by notification package, rebuilt from scratch on every active
     * update.
     */
    HashMap<String, NotificationItem> mNotifications;

    /**
     * One package's downloads. mId is the row id of the first row seen in _ID order and doubles as
     * the notification id.
     */
    static class NotificationItem {
        int mId; // This first db _id for the download for the app
        String mPackageName;
        String mDescription;
        long mTotalCurrent = 0;
        long mTotalTotal = 0;
        int mTitleCount = 0;
        String[] mTitles = new String[2]; // download titles.

        /**
         * The total becomes -1, meaning unknown, as soon as any download lacks a positive size,
         * and it stays -1 afterwards; for example, sizes 100, then 0, then 50 give -1. Only the
         * first two titles are stored, but mTitleCount counts all of them for the extras text.
         */
        void addItem(String title, long currentBytes, long totalBytes) {
            mTotalCurrent += currentBytes;
            if (totalBytes <= 0 || mTotalTotal == -1) {
                mTotalTotal = -1;
            } else {
                mTotalTotal += totalBytes;
            }
            if (mTitleCount < 2) {
                mTitles[mTitleCount] = title;
            }
            mTitleCount++;
        }
    };
    
    // first time a notification item is shown
    private SparseLongArray mFirstShown = new SparseLongArray();
    
     SecDownloadNotification(Context ctx) {
        mContext = ctx;
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = new HashMap<String, NotificationItem>();
    }

    /**
     * Update the notification ui.
     */
    public void updateNotification() {
        // Refreshes ongoing progress first, then completed downloads; each step runs its own
        // query.
        updateActiveNotification();
        updateCompletedNotification();
    }

    /**
     * Updates the ongoing downloads notification.
     */
    private void updateActiveNotification() {
        
        // Collate the notifications
        Cursor c = mContext.getContentResolver().query(Downloads.Impl.CONTENT_CDURI, new String[] { 
                Downloads.Impl._ID, Downloads.Impl.COLUMN_TITLE,
                Downloads.Impl.COLUMN_DESCRIPTION, 
                Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE,
                Downloads.Impl.COLUMN_NOTIFICATION_CLASS,
                Downloads.Impl.COLUMN_CURRENT_BYTES, Downloads.Impl.COLUMN_TOTAL_BYTES,
                Downloads.Impl.COLUMN_STATUS, Downloads.Impl._DATA},
                "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')",
                null,
                Downloads.Impl._ID);
        // A null cursor skips the whole update and leaves previously posted notifications as they
        // were.
        if (c != null) {
            // Cleared only after the query succeeded, so the groups match exactly the rows of this
            // query.
            mNotifications.clear();
             
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Column indices follow the projection: 1 title, 3 package, 5 current bytes, 6
                    // total bytes, 8 the _DATA value.
                    String packageName = c.getString(3);
                    long total = c.getLong(6);
                    long current = c.getLong(5);
                    // Retrieve the relevant information
                    String title = c.getString(1);
                    // An empty title falls back to the _DATA value, then to a generic string.
                    if (title == null || title.length() == 0) {
                        title = c.getString(8);
                        if(title == null){
                            title = mContext.getResources().getString(R.string.download_unknown_title);
                        }
                    }
                    // Rows of the same package merge into one item; a null package name is a valid
                    // HashMap key and groups those rows together.
                    if (mNotifications.containsKey(packageName)) {
                        // already have a notification for this package
                        NotificationItem item = mNotifications.get(packageName);
                        item.addItem(title, current, total);
                    } else {
                        // make one
                        NotificationItem item = new NotificationItem();
                        item.mId = c.getInt(0);
                        item.mPackageName = packageName;
                        item.mDescription = c.getString(2);

                        item.addItem(title, current, total);
                        mNotifications.put(packageName, item);
                    }
                    c.moveToNext();
                }
            }
            
            c.close();
            
            // Add the notifications
            for (NotificationItem item : mNotifications.values()) {
                // Build the notification object
                Notification n = new Notification();
                n.icon = android.R.drawable.stat_sys_download;
                n.flags |= Notification.FLAG_ONGOING_EVENT;
                
                // Fetch the earliest timestamp of the group so that the
                // expanded notification doesn't get reordered
                long firstTimestamp = mFirstShown.get(item.mId, -1);
                // -1 is the lookup default, so an id without a recorded time gets the current time
                // once and keeps it in later updates.
                if (firstTimestamp == -1) {
                    firstTimestamp = System.currentTimeMillis();
                    mFirstShown.put(item.mId, firstTimestamp);
                }
                n.when = firstTimestamp;
                
                // Build the RemoteView object
                RemoteViews expandedView = new RemoteViews(mContext.getPackageName(),
                        R.layout.status_bar_ongoing_event_progress_bar);
                // With this feature flag on, the layout variant with a size label is used; the
                // same flag decides below whether that label is filled.
                if(CscFeature.getInstance().getEnableStatus("CscFeature_Web_ShowDownloadProgressOnNotification"))
                    expandedView = new RemoteViews(mContext.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar_with_sizeunit);
                
                // Build the title string for the notification
                StringBuilder title = new StringBuilder(item.mTitles[0]);
                // Several downloads join the first two titles and set the badge number to the full
                // count. Beyond two, an extras string receives the remainder; for example, five
                // downloads show two names and pass 3. A single download shows its description
                // instead.
                if (item.mTitleCount > 1) {
                    title.append(mContext.getString(
                            R.string.notification_filename_separator)).append(item.mTitles[1]);
                    n.number = item.mTitleCount;
                    if (item.mTitleCount > 2) {
                        title.append(mContext.getString(R.string.notification_filename_extras,
                                item.mTitleCount - 2));
                    }
                } else {
                    expandedView.setTextViewText(R.id.description, item.mDescription);
                }
                
                // Bind the title of the notification
                expandedView.setTextViewText(R.id.title, title);
                
                // Show the total size/downloaded share : 17/50MB
                if(CscFeature.getInstance().getEnableStatus("CscFeature_Web_ShowDownloadProgressOnNotification")) {
                    // A total of -1 means some size is unknown, so only the downloaded amount is
                    // shown.
                    if (item.mTotalTotal == -1) {
                        expandedView.setTextViewText(R.id.sizeunit, "(" +Formatter.formatFileSize(mContext, item.mTotalCurrent) + ")");
                    } else {
                        expandedView.setTextViewText(R.id.sizeunit, "(" + Formatter.formatFileSize(mContext, item.mTotalCurrent) + 
                                 "/" + Formatter.formatFileSize(mContext, item.mTotalTotal) + ")");
                    }
                }
                // Bind the progress bar, counted in MB above 1 GB so the values fit in an int
                boolean isBiggerThan1Gb = (item.mTotalTotal > 1073741824);
                // Example: a 3 GiB total is 3221225472 bytes, beyond int range; divided by 1048576
                // it becomes 3072. A total of -1 is not above the limit, so the raw values are
                // passed with the indeterminate flag set.
                if (isBiggerThan1Gb) {
                    expandedView.setProgressBar(R.id.progress_bar, (int)(item.mTotalTotal/1048576), (int)(item.mTotalCurrent/1048576), item.mTotalTotal == -1);
                } else {
                    expandedView.setProgressBar(R.id.progress_bar, (int)(item.mTotalTotal), (int)(item.mTotalCurrent), item.mTotalTotal == -1);
                }
                
                // Show the percentage
                expandedView.setTextViewText(R.id.progress_text,
                        getDownloadingText(item.mTotalTotal, item.mTotalCurrent));
                
                expandedView.setImageViewResource(R.id.appIcon,
                        android.R.drawable.stat_sys_download);
                n.contentView = expandedView;
                
                // Bind the click PendingIntent
                Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                // The receiver gets the first download's URI, and the multiple extra tells it
                // whether the group holds more than one download.
                intent.setClassName(mContext.getPackageName(), SecDownloadReceiver.class.getName());
                intent.setData(Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + item.mId));
                intent.putExtra("multiple", item.mTitleCount > 1);
                
                // Every group uses request code 0; the intents differ by data URI, so each still
                // gets its own PendingIntent.
                n.contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                
               // Posting under the group's id replaces that group's previous notification on each
               // update.
               mNotificationMgr.notify(item.mId, n); 
            }
        }
    }
    
    /**
     * Updates the "Download successful" notification.
     */
    private void updateCompletedNotification() {
        // Selects rows with status 200 or above, visibility 1 and state 9 or 10. Index 7 is the
        // status, 9 the last modification time, 10 the destination and 11 the storagetype value
        // used to find the save path.
        Cursor c = mContext.getContentResolver().query(Downloads.Impl.CONTENT_CDURI, new String[] { 
                Downloads.Impl._ID,
                Downloads.Impl.COLUMN_TITLE,
                Downloads.Impl.COLUMN_DESCRIPTION, 
                Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, 
                Downloads.Impl.COLUMN_NOTIFICATION_CLASS,
                Downloads.Impl.COLUMN_CURRENT_BYTES, 
                Downloads.Impl.COLUMN_TOTAL_BYTES,
                Downloads.Impl.COLUMN_STATUS, 
                Downloads.Impl._DATA, 
                Downloads.Impl.COLUMN_LAST_MODIFICATION,
                Downloads.Impl.COLUMN_DESTINATION,
                "storagetype" }, 
                "(status >= '200') AND (visibility == '1') AND (state ==  '10' OR state ==  '9')", null,
                Downloads.Impl._ID);
        
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Add the notifications
                    Notification n = new Notification();
                    n.icon = android.R.drawable.stat_sys_download_done;
                    String title = c.getString(1);
                    if (title == null || title.length() == 0) {
                        title = c.getString(8);
                        if(title == null){
                            title = mContext.getResources().getString(R.string.download_unknown_title);
                        }
                    }
                    
                    Intent intent;
                    String description;
                    // Built once per row, so both the click and the dismiss intent target this
                    // download.
                    Uri contentUri = Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + c.getInt(0));
                    // Error statuses get a failure text and open the download list rather than the
                    // file.
                    if (Downloads.Impl.isStatusError(c.getInt(7))) {
                        description = mContext.getResources().getString(
                                R.string.notification_download_failed);
                        intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                    } else {
                        // Show the folder the download was saved to
                        if(CscFeature.getInstance().getEnableStatus("CscFeature_Web_EnableDownloadedFolderInNotificationBar")) {
                            // The folder shown is the save path without its /storage/ prefix; for
                            // example, /storage/sdcard0/Download becomes sdcard0/Download. A null
                            // path or one outside /storage/ falls back to the plain completion
                            // text.
                            String savePath = SecHelpers.GetSavePath(mContext, c.getInt(11));
                            if(savePath != null && savePath.startsWith("/storage/")) {
                                String downloadedFolder = savePath.substring("/storage/".length());
                                description = mContext.getResources().getString(
                                        R.string.notification_downloaded_folder, downloadedFolder);
                            } else {
                                description = mContext.getResources().getString(
                                        R.string.notification_download_complete);
                            }
                        } else {
                            description = mContext.getResources().getString(
                                    R.string.notification_download_complete);
                        }
                        
                        // Destination 0 opens the file on click; any other destination opens the
                        // list.
                        if (c.getInt(10) == 0) { // destination code 
                            intent = new Intent("android.intent.action.DOWNLOAD_OPEN");
                        } else {
                            intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                        }
                    }
                    intent.setClassName(mContext.getPackageName(),
                            SecDownloadReceiver.class.getName());
                    intent.setData(contentUri);
                    intent.putExtra("multiple", false);
                    n.when = c.getLong(9);
                    n.setLatestEventInfo(mContext, title, description, PendingIntent
                            .getBroadcast(mContext, 0, intent, 0));
                    
                    // The intent variable is reused for the dismiss action; the click
                    // PendingIntent was already created from the earlier intent object.
                    intent = new Intent("android.intent.action.DOWNLOAD_HIDE");
                    intent.setClassName(mContext.getPackageName(),
                            SecDownloadReceiver.class.getName());
                    intent.setData(contentUri);
                    n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    
                    // Keyed by row id, so each finished download has its own notification and
                    // repeated updates replace it.
                    mNotificationMgr.notify(c.getInt(0), n);
                    c.moveToNext();
                }
            }
            
            c.close();
        }
    }
    
    /**
     * An unknown or zero total gives an empty string, which also avoids dividing by zero. Example:
     * 30 of 120 bytes gives 30 * 100 / 120 = 25, shown as 25%. A result above 100, as when current
     * bytes exceed the total, is capped at 100%.
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        long progress = currentBytes * 100 / totalBytes;
        
        // for safety.
        long progressMax = 100;
        if (progress > progressMax) {
            progress = progressMax;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }
}
