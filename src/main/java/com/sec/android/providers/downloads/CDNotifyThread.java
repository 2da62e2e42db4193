/*
 * Posts a download's status text to its notify URL on a background thread, then records the result
 * in a content provider row keyed by the download id. run builds a client with the download's user
 * agent or a default, checks the network, resolves the URL, sends the POST, and on an HTTP 200
 * reply writes a state to the row itself. Every other path goes through
 * UpdateNotificationFailStatus, which closes the client and writes the state. Both paths pick the
 * state from the download status: 9 for an error status, 10 otherwise.
 */
package com.sec.android.providers.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class CDNotifyThread extends Thread {

	private Context mContext;
	private SecDownloadInfo mInfo;
	
	public CDNotifyThread(SecDownloadInfo info, Context context){
		mInfo = info;
        mContext = context;
	}
	
	public void run() 
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		boolean statusfail = true;
		String overrideUserAgent;

		SecDownloadHttpClient httpclient = null;
		// The row URI is CONTENT_CDURI plus "/" plus the download id, so id 42 gives ".../42";
		// every update in this class targets it.
		Uri contentUri = Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + mInfo.mId);

		try {
			// Initialize the HttpClient
			overrideUserAgent= mInfo.mUserAgent;
			if (overrideUserAgent == null) {
				overrideUserAgent= SecConstants.DEFAULT_USER_AGENT;
			}
			httpclient = SecDownloadHttpClient.newInstance(overrideUserAgent);

			// Check the network Conectivity
			if (!SecHelpers.isNetworkAvailable(mContext)) {
				UpdateNotificationFailStatus(contentUri, httpclient);
				return;
			}
			
			URI MainUrl = null;
			String RequestUrl = null;

			try{
				MainUrl = new URI(mInfo.mUri);
				RequestUrl = MainUrl.resolve(mInfo.mNotifyURI).toString();
			}catch(URISyntaxException ex) {
				Log.d("SecDownloader","CDNotifyThread : run : URI Syntax Error:" + mInfo.mUri + " : " + ex);
				// Update the notification status
				UpdateNotificationFailStatus(contentUri, httpclient);
				return;
			}catch(Exception e){
				Log.d("SecDownloader","CDNotifyThread : run : Exception:" + mInfo.mUri + " : " + e);
				UpdateNotificationFailStatus(contentUri, httpclient);
				return ;
			}

			// Prepare HttpPost and the message
			String NotifyMessage = null;
			HttpPost httppost = new HttpPost(RequestUrl);
			try {
				NotifyMessage = SecHelpers.getStatusText(mInfo.mStatus);
				httppost.setEntity(new StringEntity(NotifyMessage));
			}catch (UnsupportedEncodingException e) {
				Log.e("SecDownloader","CDNotifyThread : run : Unsupported Encoding for the URL: " + mInfo.mNotifyURI, e);
				UpdateNotificationFailStatus(contentUri, httpclient);
				return ;
			}

			// Execute the httppost and get the response
			HttpResponse response = null; 
			try {
				response = httpclient.execute(httppost);
			}catch(IllegalArgumentException ex) {
				Log.e("SecDownloader","CDNotifyThread : run : Illegal Arg Exception trying to execute request for: " + mInfo.mNotifyURI + " : " + ex);
				UpdateNotificationFailStatus(contentUri, httpclient);
				return ;
			}catch(IOException ex) {
				Log.e("SecDownloader","CDNotifyThread : run : Request Execute Failed: " + mInfo.mId, ex);
				UpdateNotificationFailStatus(contentUri, httpclient);
				return ;
			}

			// Get the status code
			int statusCode = response.getStatusLine().getStatusCode();

			// Closing and nulling the client here means the later update calls skip closing it
			// again.
			if (httpclient != null) {
				httpclient.close();
				httpclient = null;
			}

			// Update the success or failure status of the notification
			if (HttpStatus.SC_OK == statusCode){
				statusfail = false;
				ContentValues notificationInfo = new ContentValues();
                if (Downloads.Impl.isStatusError(mInfo.mStatus)) {
					notificationInfo.put("state", 9);
				}
				else if (Downloads.Impl.isStatusSuccess(mInfo.mStatus)) {
					notificationInfo.put("state", 10);
				}else {
					notificationInfo.put("state", 10);
				}
				mContext.getContentResolver().update(contentUri, notificationInfo, null, null);
			}
			else {
				UpdateNotificationFailStatus(contentUri, httpclient);
			}
		}catch(RuntimeException ex) {
			Log.e("SecDownloader","CDNotifyThread : run : Exception for the URL: " + mInfo.mNotifyURI, ex);
			UpdateNotificationFailStatus(contentUri, httpclient);
		}finally{
			// statusfail is cleared only on a 200 reply, so this runs for non-200 replies,
			// exceptions and each early return, after those paths have already made their own
			// update.
			if (statusfail) {
				UpdateNotificationFailStatus(contentUri, httpclient);
			}
		}// End of Finally

	}

	/**
	 * The client argument may be null, and the state written does not depend on why the
	 * notification failed.
	 */
	public void UpdateNotificationFailStatus(Uri contentUri, SecDownloadHttpClient httpclient){
		if (httpclient != null) {
			httpclient.close();
		}
		ContentValues notificationInfo = new ContentValues();
		if (Downloads.Impl.isStatusError(mInfo.mStatus)) {
			notificationInfo.put("state", 9);
		}
		else if (Downloads.Impl.isStatusSuccess(mInfo.mStatus)) {
			notificationInfo.put("state", 10);
		}else {
			// A status that is neither an error nor a success is logged but still written as 10.
			Log.e("SecDownloader","CDNotifyThread : " + "UpdateNotificationFailStatus" + " : UpdateHandleStatus : Download Status Incorrect");
			notificationInfo.put("state", 10);
		}
		mContext.getContentResolver().update(contentUri, notificationInfo, null, null);
	}

}
