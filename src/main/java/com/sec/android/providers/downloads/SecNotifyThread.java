/*
 * Runs on its own background thread to POST a download's status text to its notify URI, resolved
 * against the download URI. On HTTP 200 it writes state 9 to the download's row for an error
 * status, and 10 for any other. Every other outcome (no network, bad URI, encoding or request
 * failure, non-200 reply, runtime exception) ends in the finally block. That block calls
 * UpdateNotificationFailStatus, which closes the client and writes the same state mapping, so the
 * stored state matches either way and only the logging differs. When a carrier feature matches,
 * the request may be routed through a fixed proxy.
 */
package com.sec.android.providers.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.SystemProperties;
import com.sec.android.providers.downloads.Downloads.Impl;
import android.util.Log;

import com.sec.android.app.CscFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.StringEntity;

/**
 * The only state is the two fields set by the constructor; run reads them and never changes them.
 */
public class SecNotifyThread extends Thread {

    private Context mContext;
    /**
     * Supplies the row id, download and notify URIs, status, user agent and package. When it is
     * null, run does nothing at all.
     */
    private SecDownloadInfo mInfo;

    public SecNotifyThread(SecDownloadInfo info, Context context) {
        mInfo = info;
        mContext = context;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        SecDownloadHttpClient client = null;
        // Only an HTTP 200 reply clears this. Every early return passes through the finally block,
        // which checks it.
        boolean statusfail = true; // cleared once the server accepts the notification

        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecNotifyThread : run : Notify Thread Started");
        }

        if (mInfo != null) {

            // Built from the row id, and later used for the final state update on both the success
            // and failure paths.
            Uri contentUri = Uri.parse(Impl.CONTENT_CDURI + "/" + mInfo.mId);

            try {
                String userAgent = mInfo.mUserAgent;

                if (userAgent == null) {
                    userAgent = SecConstants.DEFAULT_USER_AGENT;
                }
                // The client is created before the network check, so a return for no network still
                // reaches the finally block, which closes it.
                client = SecDownloadHttpClient.newInstance(userAgent);
                String RequestUrl;
                if (!SecHelpers.isNetworkAvailable(mContext)) {
                    return;
                }

                try {
                    URI MainUrl = new URI(mInfo.mUri);
                    // A relative notify URI replaces the last path segment of the download URI,
                    // while an absolute one is used unchanged. Any parse failure, including a null
                    // value, returns early and leaves the failure update to the finally block.
                    URI AbsoluteUri = MainUrl.resolve(mInfo.mNotifyURI);
                    RequestUrl = AbsoluteUri.toString();
                } catch (URISyntaxException e) {
                    Log.d("SecDownloader", "SecNotifyThread : run : URI Syntax Error:"
                            + mInfo.mUri + " : " + e);
                    return;
                } catch (Exception e) {
                    Log.d("SecDownloader", "SecNotifyThread : run : Exception:" + mInfo.mUri
                            + " : " + e);
                    return;
                }

                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecNotifyThread : run : Sending Notification to the URL: "
                                    + RequestUrl);
                }
                HttpPost request = new HttpPost(RequestUrl);

                try {
                    // The POST body is SecHelpers.getStatusText for the stored status, wrapped in
                    // a StringEntity with its default encoding.
                    String NotifyMessage = SecHelpers.getStatusText(mInfo.mStatus);
                    request.setEntity(new StringEntity(NotifyMessage));
                } catch (UnsupportedEncodingException e) {
                    Log.e("SecDownloader",
                            "SecNotifyThread : run : Unsupported Encoding for the URL: "
                                    + mInfo.mNotifyURI, e);
                    return;
                }

                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecNotifyThread : run : Sending Notification to the URL: "
                                    + mInfo.mNotifyURI);
                }
                // The default proxy is set only when all of these hold: the download came from the
                // browser package, the SIM operator code is one of those listed, the active
                // network is not Wi-Fi, the current proxy host differs from the listed one, and
                // the APN property is absent or "cmwap".
                if ("CMCC".equals(CscFeature.getInstance().getString(
                        "CscFeature_Web_EnableMultipleApn4"))) {
                    boolean isBrowserDownload = false;
                    boolean isCmccSim = false;
                    boolean isWifi = false;
                    boolean isCmriAp = false;

                    if (mInfo != null && mInfo.mPackage != null
                            && mInfo.mPackage.equals("com.android.browser")) {
                        isBrowserDownload = true;
                    }

                    String operator = SystemProperties.get("gsm.sim.operator.numeric", "");
                    if (operator.equals("46000") || operator.equals("46002")
                            || operator.equals("46007") || operator.equals("460078")
                            || operator.equals("45001")) {
                        isCmccSim = true;
                    }

                    ConnectivityManager cm = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo can return null, which counts as not Wi-Fi.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWifi = true;
                    }

                    ProxyInfo p = cm.getDefaultProxy();
                    if (p != null && p.getHost() != null && p.getHost().equals("192.168.230.8")) {
                        isCmriAp = true;
                    }

                    if (isBrowserDownload && isCmccSim && !isWifi && !isCmriAp) {
                        // The property is set by SecDownloadReceiver on an APN-change broadcast.
                        // Without one, the default "cmwap" applies and the proxy is used.
                        if (System.getProperty("android.com.browser.apn", "cmwap").equals("cmwap")) {
                            Log.d("SecDownloader", "cmwap notify");
                            ConnRouteParams
                                    .setDefaultProxy(client.getParams(), new HttpHost(
                                            "10.0.0.172", 80));
                        }
                    }
                }

                HttpResponse response;
                try {
                    // Both caught failures return with statusfail still set, so the finally block
                    // closes the client and writes the fallback state.
                    response = client.execute(request);
                } catch (IllegalArgumentException e) {
                    Log.e("SecDownloader",
                            "SecNotifyThread : run : Illegal Arg Exception trying to execute request for: "
                                    + mInfo.mNotifyURI + " : " + e);
                    return;
                } catch (IOException e) {
                    Log.e("SecDownloader", "SecNotifyThread : run : Request Execute Failed: "
                            + mInfo.mId, e);
                    return;
                }

                int statusCode = response.getStatusLine().getStatusCode();

                // The client is closed as soon as the status code is read and the variable is
                // nulled, so the failure update for a non-200 reply gets null and does not close
                // it again.
                if (client != null) {
                    client.close();
                    client = null;
                }

                // Only an exact 200 counts as accepted; any other code, including other 2xx
                // replies, takes the failure path.
                if (HttpStatus.SC_OK == statusCode) {
                    statusfail = false;
                    ContentValues values = new ContentValues();

                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecNotifyThread : run : Notification URL Success: "
                                        + mInfo.mNotifyURI);
                    }

                    // An error status maps to state 9; success and any other status both map to
                    // 10.
                    if (Impl.isStatusError(mInfo.mStatus)) {
                        values.put("state", 9);
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecNotifyThread : run : Notification Success: Download Fail: status:"
                                            + mInfo.mStatus);
                        }
                    } else {
                        if (Impl.isStatusSuccess(mInfo.mStatus)) {
                            if (SecConstants.LOGV) {
                                Log.v("SecDownloader",
                                        "SecNotifyThread : run : Notification Success: Download Install Successfully");
                            }
                            values.put("state", 10);
                        } else {
                            if (SecConstants.LOGV) {
                                Log.v("SecDownloader",
                                        "SecNotifyThread : run : Notification Success: Download State is Invalid");
                            }
                            values.put("state", 10);
                        }
                    }
                    mContext.getContentResolver().update(contentUri, values, null, null);
                    return;

                } else {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "SecNotifyThread : run : Notification Fail with HTTP Status Error: "
                                        + statusCode + " For the URL: " + mInfo.mNotifyURI);
                    }
                    return;
                }

            } catch (RuntimeException ex) {
                Log.e("SecDownloader", "SecNotifyThread : run : Exception for the URL: "
                        + mInfo.mNotifyURI, ex);
            } finally {
                if (true == statusfail) {
                    UpdateNotificationFailStatus(contentUri, client);
                }
            }
        }
    }

    /**
     * Closes the client if it is still open, then writes the same mapping as the success path: an
     * error status gives state 9, anything else gives 10. It reads mInfo without a null check, so
     * mInfo must be set; run calls this only when it is.
     */
    public void UpdateNotificationFailStatus(Uri contentUri, SecDownloadHttpClient client) {
        if (client != null)
            client.close();
        ContentValues values;
        values = new ContentValues();
        if (Impl.isStatusError(mInfo.mStatus)) {
            values.put("state", 9);
            if (SecConstants.LOGV) {
                Log.v("SecDownloader",
                        "SecNotifyThread : UpdateNotificationFailStatus : Notification Fail : Download Fail: status:"
                                + mInfo.mStatus);
            }
        } else {
            if (Impl.isStatusSuccess(mInfo.mStatus)) {
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader",
                            "SecNotifyThread : UpdateNotificationFailStatus : Notification Fail : Download Install Successfully");
                }
                values.put("state", 10);
            } else {
                Log.e("SecDownloader",
                        "SecNotifyThread : UpdateNotificationFailStatus : UpdateHandleStatus : Download Status Incorrect");
                values.put("state", 10);
            }
        }
        mContext.getContentResolver().update(contentUri, values, null, null);
    }
}
