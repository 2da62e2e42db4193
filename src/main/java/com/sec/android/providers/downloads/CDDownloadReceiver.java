/*
 * Reacts to system and download broadcasts for the CD download table. Boot, connectivity and
 * wakeup broadcasts start CDDownloadService, while open, list and hide act on the single row named
 * by the intent's data URI. On boot, updateDownloadListOnStartup first rewrites every row whose
 * state is neither 9 nor 10. Open and list also mark a completed row visible and cancel the
 * notification whose id is the row id. Hide only does the visibility update.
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
import android.util.Log;

import java.io.File;

public class CDDownloadReceiver extends BroadcastReceiver{

     @Override
     public void onReceive(Context context, Intent intent){
         
        // Rows are rewritten synchronously here, and only after that is the service start
        // requested.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
              updateDownloadListOnStartup(context);
              context.startService(new Intent(context, CDDownloadService.class));
	} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a connected network starts the service; a disconnect broadcast, or one without
            // network info, is ignored.
            if((info!=null) && (info.isConnected() == true)){
                context.startService(new Intent(context, CDDownloadService.class));
            }
        }  else if(intent.getAction().equals("android.intent.action.DOWNLOAD_WAKEUP")){
            context.startService(new Intent(context, CDDownloadService.class));
        } else if(intent.getAction().equals("android.intent.action.DOWNLOAD_OPEN") ||
                  intent.getAction().equals("android.intent.action.DOWNLOAD_LIST")){
             // The intent's data URI must name one row, and only the first row of the result is
             // used. A null cursor skips straight to the notification cancel below.
             Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
             if(cursor != null){
               if(cursor.moveToFirst()){
                  int status = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                  int visibility = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_VISIBILITY));
                  // A completed row whose visibility is 1 is switched to VISIBILITY_VISIBLE; any
                  // other status or visibility leaves the row unchanged.
                  if(Downloads.Impl.isDownloadCompleted(status) ==true && visibility ==1){
                      ContentValues values = new ContentValues();
                      values.put(Downloads.Impl.COLUMN_VISIBILITY, Downloads.Impl.VISIBILITY_VISIBLE);
                      context.getContentResolver().update(intent.getData(), values, null, null);
                  }
                  
                  if(intent.getAction().equals("android.intent.action.DOWNLOAD_OPEN")){
                      int _DataIndex =  cursor.getColumnIndexOrThrow(Downloads.Impl._DATA);
                      int MimeTypeIndex =  cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_MIME_TYPE);
                      String FileName = cursor.getString(_DataIndex);
                      String MimeType = cursor.getString(MimeTypeIndex);
                      Uri path = Uri.parse(FileName);
                      if(path.getScheme() ==null) {
                          path = Uri.fromFile(new File(FileName)); 
                      }
                      Intent FileIntent = new Intent(Intent.ACTION_VIEW);
                      FileIntent.setDataAndType(path, MimeType);
                      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                      // receiver context, not from an activity.
                      FileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      // If no app handles the MIME type, the exception is swallowed and the
                      // notification is still cancelled below.
                      try {
                        context.startActivity(FileIntent);
                      } catch (ActivityNotFoundException ex) {
                	/* do nothing */
                      } 
                  } else {                  
                    int notificationPackageIndex = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE);
                    int notificationClassIndex = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_CLASS);
                    String pckg = cursor.getString(notificationPackageIndex);
                    String cls = cursor.getString(notificationClassIndex);
                    // The click broadcast goes only to the package and class stored on the row; if
                    // either is null, nothing is sent.
                    if(pckg != null && cls != null){
                          Intent ClickIntent = new Intent(Downloads.Impl.ACTION_DOWNLOAD_NOTIFICATION_CLICKED);
                          ClickIntent.setClassName(pckg, cls);
                          // The multiple extra defaults to true, so an intent without it sends the
                          // whole CONTENT_CDURI table URI rather than the row URI.
                          boolean bMultiple = intent.getBooleanExtra("multiple", true);
                      
                      if(bMultiple)
                          ClickIntent.setData(Downloads.Impl.CONTENT_CDURI);            
                      else {
                            int idIndex = cursor.getColumnIndexOrThrow(Downloads.Impl._ID);
                            long downloadId = cursor.getLong(idIndex);
                            Log.v("SecDownloader", "CDDownloadReceiver : onReceive: Receiver downloadId = " + downloadId);
                            // For a single download, for example id 42, the data becomes
                            // CONTENT_CDURI with /42 appended.
                            ClickIntent.setData(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, downloadId));
                            
                            }
                            context.sendBroadcast(ClickIntent);
                          
                      } 
	            }
             }
             cursor.close();
          }
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the row id from the data URI cast to int, so the cancel
                // only matches a notification posted under that id.
                if (manager != null) manager.cancel((int)ContentUris.parseId(intent.getData()));
          
        }  else if(intent.getAction().equals("android.intent.action.DOWNLOAD_HIDE")){
            Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    int visibility = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_VISIBILITY));
                    if(Downloads.Impl.isDownloadCompleted(status) ==true && visibility ==1){
                        ContentValues values = new ContentValues();
                        values.put(Downloads.Impl.COLUMN_VISIBILITY, Downloads.Impl.VISIBILITY_VISIBLE);
                        context.getContentResolver().update(intent.getData(), values, null, null);
                    }
                }
                cursor.close();
             }             
            
        } 
     }
     
     /**
      * Reconciles rows after a reboot. Each row whose state is not 9 or 10 moves to state 6 when
      * its download method is 1 or 3 and it has a notify URL, and to state 9 otherwise. Its status
      * becomes STATUS_CANCELED unless it is already an error status, and a missing _DATA is filled
      * with a name chosen from the row URI.
      */
     private void updateDownloadListOnStartup(Context context){
         String selection;
         selection = "(state !=  '10')" +
		  " AND (state !=  '9')";
         
         Cursor cursor = context.getContentResolver().query(Downloads.Impl.CONTENT_CDURI, new String[] {
                 "_id", "state", Downloads.Impl.COLUMN_STATUS, Downloads.Impl._DATA, Downloads.Impl.COLUMN_URI, 
                    "downloadmethod", "dd_notifyurl"}, selection, null, null);
         
         if (cursor != null) {            
             int Status;
             String Filename;
             int Method;
             String NotifyUri;  
             cursor.moveToFirst();
             // For an empty cursor, isAfterLast is already true after moveToFirst, so no rows are
             // touched.
             while (!cursor.isAfterLast()) {
                 Status = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS));
                 Filename = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.Impl._DATA));
                 Method = cursor.getInt(cursor.getColumnIndexOrThrow("downloadmethod"));
                 NotifyUri = cursor.getString(cursor.getColumnIndexOrThrow("dd_notifyurl"));
                 ContentValues values = new ContentValues();
                 
                 if((Method == 1 || Method == 3) 
                       && NotifyUri != null)
                   values.put("state", 6);
                 else
                   values.put("state", 9);
                 
                 if(Downloads.Impl.isStatusError(Status) == false)
                     values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_CANCELED);
                 
                 if (Filename == null) {
                     Filename = SecHelpers.chooseFilename(cursor.getString(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_URI)), null, null, null, 0);
                     values.put(Downloads.Impl._DATA, Filename);
                 }
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow(Downloads.Impl._ID));
                 // Each row is updated through its own id URI, one update per row.
                 context.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, id), values, null, null);                 
                 cursor.moveToNext();
             }
             cursor.close();
         }
        return;
     }
}
