/*
 * Handles the download provider's broadcasts. On boot it resets every row whose state is neither 9
 * nor 10 to state 9, then starts SecDownloadService. Connectivity and wakeup broadcasts only start
 * that service. Open and list broadcasts read the row named by the intent's data URI, hide its
 * completion notification, then either launch a viewer or forward a click to the owning app. Hide
 * only clears visibility, and an APN change stores a value in a process-wide system property that
 * SecNotifyThread reads later. Nothing is kept between broadcasts.
 */
package com.sec.android.providers.downloads;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import com.sec.android.providers.downloads.Downloads.Impl;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

import java.io.File;

/**
 * Receives system broadcasts (boot, network connectivity)
 */
public class SecDownloadReceiver extends BroadcastReceiver {
    /**
     * Dispatches on the action string; every branch calls equals on getAction(), so the broadcast
     * must carry an action. All work, including provider queries and updates, runs synchronously
     * on the receiver's thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader", "SecDownloadReceiver : onReceive: Receiver onBoot");
            }
            // The rows are rewritten before the service is started, so the service is launched
            // only after the reset has finished on this thread.
            updateDownloadListOnStartup(context);
            context.startService(new Intent(context, SecDownloadService.class));

        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader", "SecDownloadReceiver : onReceive: Receiver onConnectivity");
            }
            // The extra may be missing; a null or disconnected NetworkInfo counts as down and
            // starts nothing.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if ((info != null) && (info.isConnected() == true)) {

                // SecHelpers.isNetworkAvailable only picks the log text here; the service starts
                // whenever the broadcast reports a connection, whatever that check says.
                if (SecHelpers.isNetworkAvailable(context)) {
                    Log.i("SecDownloader", "Broadcast: Network Up");
                } else {
                    Log.i("SecDownloader", "Broadcast: Network Up, Actually Down");
                }

                context.startService(new Intent(context, SecDownloadService.class));
            } else {
                if (SecHelpers.isNetworkAvailable(context)) {
                    Log.i("SecDownloader", "Broadcast: Network Down, Actually Up");
                } else {
                    Log.i("SecDownloader", "Broadcast: Network Down");
                }
            }
        } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_WAKEUP")) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader", "SecDownloadReceiver : onReceive: Receiver retry");
            }
            // A wakeup carries no data; starting the service is all it does.
            context.startService(new Intent(context, SecDownloadService.class));
        } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_OPEN")
                || intent.getAction().equals("android.intent.action.DOWNLOAD_LIST")) {
            if (SecConstants.LOGVV) {
                if (intent.getAction().equals("android.intent.action.DOWNLOAD_OPEN")) {
                    Log.v("SecDownloader", "SecDownloadReceiver : onReceive: Receiver open for "
                            + intent.getData());
                } else {
                    Log.v("SecDownloader", "SecDownloadReceiver : onReceive: Receiver list for "
                            + intent.getData());
                }
            }
            // The intent data must be a single-row URI ending in the numeric download id, since it
            // is queried here and later passed to ContentUris.parseId.
            Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // "state" is a provider column separate from COLUMN_STATUS, and it is what
                    // Impl.isDownloadCompleted is tested against.
                    int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    int visibility = cursor.getInt(cursor
                            .getColumnIndexOrThrow(Impl.COLUMN_VISIBILITY));
                    // Only a completed download with VISIBILITY_VISIBLE_NOTIFY_COMPLETED is
                    // rewritten to visibility 0, so its completion notification is not shown
                    // again; any other state or visibility is left as stored.
                    if (Impl.isDownloadCompleted(state)
                            && visibility == Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
                        ContentValues values = new ContentValues();
                        values.put(Impl.COLUMN_VISIBILITY, Impl.VISIBILITY_VISIBLE);
                        context.getContentResolver().update(intent.getData(), values, null, null);
                    }

                    if (intent.getAction().equals("android.intent.action.DOWNLOAD_OPEN")) {
                        int filenameIndex = cursor.getColumnIndexOrThrow(Impl._DATA);
                        int mimetypeIndex = cursor.getColumnIndexOrThrow(Impl.COLUMN_MIME_TYPE);
                        String filename = cursor.getString(filenameIndex);
                        String mimetype = cursor.getString(mimetypeIndex);

                        Uri path = Uri.parse(filename);
                        // If there is no scheme, then it must be a file
                        if (path.getScheme() == null) {
                            path = Uri.fromFile(new File(filename));
                        }
                        Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                        activityIntent.setDataAndType(path, mimetype);
                        // A receiver's context is not an Activity, so the new-task flag is needed
                        // for startActivity to work from here.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(activityIntent);
                        } catch (ActivityNotFoundException ex) {
                            if (SecConstants.LOGV) {
                                Log.d("SecDownloader",
                                        "SecDownloadReceiver : onReceive: no activity for "
                                                + mimetype, ex);
                            }
                            // When no installed app handles the MIME type, the user gets a toast
                            // and the broadcast still goes on to cancel the notification.
                            Toast.makeText(context, R.string.download_no_application_title,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int packageIndex = cursor
                                .getColumnIndexOrThrow(Impl.COLUMN_NOTIFICATION_PACKAGE);
                        int classIndex = cursor
                                .getColumnIndexOrThrow(Impl.COLUMN_NOTIFICATION_CLASS);
                        String packageName = cursor.getString(packageIndex);
                        String className = cursor.getString(classIndex);
                        // The click is forwarded only when both package and class are stored;
                        // otherwise nothing is sent, but the notification is still cancelled
                        // below.
                        if (packageName != null && className != null) {
                            Intent notifyIntent = new Intent(
                                    Impl.ACTION_DOWNLOAD_NOTIFICATION_CLICKED);
                            notifyIntent.setClassName(packageName, className);
                            // The "multiple" extra defaults to true, so an intent without it sends
                            // the collection URI. Only an explicit false appends this row's _ID,
                            // e.g. id 42 gives CONTENT_CDURI/42.
                            if (intent.getBooleanExtra("multiple", true)) {
                                notifyIntent.setData(Impl.CONTENT_CDURI);
                            } else {
                                long downloadId = cursor.getLong(cursor
                                        .getColumnIndexOrThrow(Impl._ID));
                                Log.v("SecDownloader",
                                        "SecDownloadReceiver : onReceive: Receiver downloadId = "
                                                + downloadId);
                                notifyIntent.setData(ContentUris.withAppendedId(Impl.CONTENT_CDURI,
                                        downloadId));
                            }
                            context.sendBroadcast(notifyIntent);
                        }
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
            // The notification is cancelled even when the query returned null or no row. Its id is
            // the download id from the URI narrowed to int.
            NotificationManager notifMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifMgr != null) {
                notifMgr.cancel((int) ContentUris.parseId(intent.getData()));
            }
        } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_HIDE")) {
            if (SecConstants.LOGVV) {
                Log.v("SecDownloader",
                        "SecDownloadReceiver : onReceive: Receiver hide for " + intent.getData());
            }
            // Repeats the visibility update of open and list, but launches nothing and leaves the
            // notification in place.
            Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    int visibility = cursor.getInt(cursor
                            .getColumnIndexOrThrow(Impl.COLUMN_VISIBILITY));
                    if (Impl.isDownloadCompleted(state)
                            && visibility == Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
                        ContentValues values = new ContentValues();
                        values.put(Impl.COLUMN_VISIBILITY, Impl.VISIBILITY_VISIBLE);
                        context.getContentResolver().update(intent.getData(), values, null, null);
                    }
                }
                cursor.close();
            }
            // NOTE: update the APN name to the browser stored proxy
        } else if (intent.getAction().equals("android.intent.action.BROWSER_APN_CHANGED")) {
            // The APN is recorded only when this feature string matches. The value lives in a JVM
            // system property of this process, so it lasts only as long as the process.
            if ("CMCC".equals(CscFeature.getInstance().getString("CscFeature_Web_EnableMultipleApn4"))) {
                String apn = intent.getStringExtra("apn_setting");
                if (apn != null) {
                    System.setProperty("android.com.browser.apn", apn);
                    Log.e("SecDownloader", "SecDownloadReceiver: use proxy for " + apn);
                }
            }
        }

    }

    /**
     * Selects every row whose state is neither 10 nor 9 and rewrites each one to state 9, so after
     * boot no row is left in another state. A status that Impl.isStatusError rejects becomes 490,
     * while an error status is kept. A row with no _DATA also gets a filename.
     */
    private void updateDownloadListOnStartup(Context context) {
        if (SecConstants.LOGV)
            Log.v("SecDownloader",
                    "SecDownloadReceiver : updateDownloadListOnStartup: Updating incomplete downloads in the database");

        ContentValues values;
        Cursor c = context.getContentResolver().query(
                Impl.CONTENT_CDURI,
                new String[] {
                        Impl._ID, "state", Impl.COLUMN_STATUS, Impl._DATA, Impl.COLUMN_URI
                }, "(state !=  '10') AND (state !=  '9')", null, null);
        if (c != null) {
            if (SecConstants.LOGV)
                Log.v("SecDownloader",
                        "SecDownloadReceiver : updateDownloadListOnStartup: Successfully created Cursor");
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            String filename;
            int Status;
            while (!c.isAfterLast()) {
                if (SecConstants.LOGV)
                    Log.v("SecDownloader",
                            "SecDownloadReceiver : updateDownloadListOnStartup: Found incomplete downloads in the database");
                Status = c.getInt(c.getColumnIndexOrThrow(Impl.COLUMN_STATUS));
                filename = c.getString(c.getColumnIndexOrThrow(Impl._DATA));
                values = new ContentValues();

                values.put("state", 9);
                // e.g. a row with a status that isStatusError accepts keeps it; any other status,
                // including a success, is overwritten with 490.
                if (!Impl.isStatusError(Status)) {
                    values.put("status", Impl.STATUS_CANCELED);
                }

                // Choose a filename when none is stored yet
                if (filename == null) {
                    String url = c.getString(c.getColumnIndexOrThrow(Impl.COLUMN_URI));
                    // The name is chosen from the download URL alone, with the other hints null
                    // and 0.
                    filename = SecHelpers.chooseFilename(url, null, null, null, 0);
                    values.put("_data", filename);
                    if (SecConstants.LOGV)
                        Log.v("SecDownloader",
                                "SecDownloadReceiver : updateDownloadListOnStartup: Filename updated: "
                                        + filename);
                }

                long id = c.getLong(c.getColumnIndexOrThrow(Impl._ID));

                // Each row is updated through its own id URI, not with one bulk update.
                context.getContentResolver().update(
                        ContentUris.withAppendedId(Impl.CONTENT_CDURI, id), values, null, null);
                c.moveToNext();
            }
            c.close();
        }

    }
}
