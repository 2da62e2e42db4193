/*
 * Runs one download on its own thread and records the outcome in the downloads content provider.
 * run() first checks any partial file left by an earlier attempt, then sends an HTTP GET: with
 * Range and If-Match headers when resuming, with smart-card client keys when built for CAC, and
 * through a proxy when one applies. It then checks the response headers, picks the save file and
 * streams the body to disk, writing progress to the download's row as it goes. The labelled block
 * always ends in the finally section, which closes resources, deletes or syncs the file and writes
 * the final status through notifyDownloadCompleted and notifyThroughDatabase. mInfo is read
 * throughout, and its pause flag is read under its own monitor; mCAC and mCACfinished make sure
 * SecDownloadCAC is told of completion at most once.
 */
package com.sec.android.providers.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.FileUtils;
import android.os.SystemProperties;
import android.util.Log;

import com.sec.android.app.CscFeature;
import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpParams;

/**
 * Thread for a download
 */
public class SecDownloadThread extends Thread {

    /**
     * Used for the content resolver, proxy settings, connectivity checks and SecDownloadCAC
     * lookups.
     */
    private Context mContext;
    /**
     * Describes the download. The pause check in run() reads this object while holding its
     * monitor.
     */
    private SecDownloadInfo mInfo;
    /**
     * True when this thread was created for smart-card authentication. It makes the HTTP client
     * use SecDownloadCACKeyManager and makes finishCACDownload report back to SecDownloadCAC.
     */
    private boolean mCAC = false;
    /**
     * Set by the first finishCACDownload call, so any later call does nothing.
     */
    private boolean mCACfinished = false;


    /**
     * 
     * @param context The context
     * @param info The SecDownloadInfo object
     */
    public SecDownloadThread(Context context, SecDownloadInfo info) {
        // This constructor always builds a plain, non-CAC download thread.
        mContext = context;
        mInfo = info;
        mCAC = false;
    }

    /**
     * Same as the two-argument constructor, but the caller chooses whether to use smart-card
     * client keys. SecDownloadCAC is expected to build the CAC variant when it retries a download
     * that failed with 403.
     */
    public SecDownloadThread(Context context, SecDownloadInfo info, boolean bCACUse) {
        mContext = context;
        mInfo = info;
        mCAC = bCACUse;
    }



    /**
     * Returns the user agent provided by the initiating app, or use the default
     * one
     */
    private String userAgent() {
        // Uses the user agent stored for the download and falls back to
        // SecConstants.DEFAULT_USER_AGENT only when it is null. An empty string is passed through
        // unchanged.
        String userAgent = mInfo.mUserAgent;
        if (userAgent == null) {
            userAgent = SecConstants.DEFAULT_USER_AGENT;
        }
        return userAgent;
    }

    private boolean isHttpsUrl(String pszUrl) {
        boolean bResult = false;
        if (pszUrl != null && pszUrl.length() > 7) {
            String type = pszUrl.substring(0, 8);
            if (type.equalsIgnoreCase("https://")) {
                bResult = true;
            }
        }

        return bResult;
    }

    private boolean CACAvailable() {

        // SecDownloadCAC's availability check is only made for https URLs, so plain http downloads
        // never query smart-card policy.
        boolean bResultIsHttpUrl = isHttpsUrl(mInfo.mUri);
        if (bResultIsHttpUrl) {
            if (SecConstants.LOGV) {
                Log.e("SecDownloader", "CACAvailable() - URL:" + mInfo.mUri);
            }
        }
        boolean bResultCAC = false;
        if (bResultIsHttpUrl) {
            bResultCAC = SecDownloadCAC.isSmartCardAuthenticationAvailable(mContext);
            if (bResultCAC) {
                if (SecConstants.LOGV) {
                    Log.e("SecDownloader", "CACAvailable() - CACPolicyEnabled");
                }
            }
        }

        // True only when both conditions hold. The finally block of run() uses this to decide
        // whether to keep a failed partial file and whether to hand the download to
        // SecDownloadCAC.
        return bResultIsHttpUrl && bResultCAC;
    }

    private void finishCACDownload() {
        // The flag makes any later call do nothing, so SecDownloadCAC hears of each download once.
        if (mCAC && !mCACfinished) {
            mCACfinished = true;
            SecDownloadCAC.getInstance(mContext).finishedDownload();
        }
    }

    @Override
    public void run() {

        // Downloads run at background priority so they compete less with foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadThread : run : DownloadThread Started");
        }

        // Starting status, kept only when control leaves the try without assigning another one.
        // Every break of the download block assigns its own status first.
        int finalStatus = 491;

        // set to 1 once a redirect response has been seen
        int fileNeeded_status = 0;

        // Created inside the try and closed in finally. A null value means no client was ever
        // built.
        AndroidHttpClient client = null;
        // Output stream for the save file. Its lifetime varies with the destination: for
        // destination 0 it is closed after every chunk and reopened for the next write.
        FileOutputStream out = null;

        // True when a non-empty partial file is being continued. The request then carries a Range
        // header, and the response must be 206 instead of 200.
        boolean continuingDownload = false;

        // Total bytes in the save file. When resuming it starts at the existing file length, so
        // all progress values and size checks refer to the whole file.
        long progress = 0;

        // Resolved target of a redirect. notifyThroughDatabase writes it to the URI column, so the
        // next run requests the new location.
        String newUri = null;

        // Starts from the stored count, so the limit of five redirects spans several runs. The
        // count is written back in the high bits of the method column.
        int redirectionCount = mInfo.mRedirectCount;

        // Set once any body bytes have been read. When retrying, it makes numfailed restart at 1
        // instead of incrementing.
        boolean gotData = false;

        // Passed to notifyThroughDatabase, where it only controls how numfailed is updated.
        boolean retry = false;

        // Starts from the stored MIME type, normalised by sanitizeMimeType. A fresh download
        // replaces it with the response Content-Type.
        String mimeType = sanitizeMimeType(mInfo.mMimeType);

        // One instance collects every column. Values put for progress updates (data, title, total
        // bytes) are sent again with each later update and with the final notification.
        ContentValues values = new ContentValues();

        // Same row that notifyThroughDatabase later updates through ContentUris.withAppendedId.
        Uri updateUri = Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + mInfo.mId);

        // The request goes to pathUri, while the proxy check, log messages and redirect resolution
        // use mInfo.mUri directly.
        String pathUri = mInfo.mUri;

        
        // Null means no save file exists yet. The finally block chooses between deleting, syncing
        // or synthesising a name based on this value.
        String saveFilename = null;
        // Expected total length as a decimal string, or null when unknown. Long.parseLong is
        // applied to it later, so a malformed value raises NumberFormatException and ends as
        // status 491.
        String size = null;
        // Validator sent as If-Match when resuming. Its presence also decides whether an
        // interrupted transfer can be retried.
        String etag = null;
        try {
            // Every failure path leaves this block with break download after setting finalStatus,
            // so all outcomes end in the same finally handling.
            download: {
            // Read buffer of 102400 bytes. The same size is asked of discardPurgeableFiles when a
            // write fails.
            byte[] data = new byte[102400];
            // A file name stored by an earlier attempt means there may be partial data to resume.
            saveFilename = mInfo.mFileName;

            if (saveFilename != null) {
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadThread : fileName : " + saveFilename);
                }
                // Three cases follow. An empty file is discarded, data without an ETag cannot be
                // resumed unless integrity checks are waived, and anything else is continued.
                File file = new File(saveFilename);
                if (file.exists()) {
                    long fileLength = file.length();
                    // A zero-length file means no bytes were written, so a fresh start loses
                    // nothing.
                    if (fileLength == 0) {
                        // The download hadn't actually started, we can restart
                        // from scratch
                        file.delete();
                        Log.v("SecDownloader", "SecDownloadThread : file deleted : ");
                        // Clearing the name makes the fresh-download path choose a new save file.
                        saveFilename = null;
                    } else if (mInfo.mETag == null && !mInfo.mNoIntegrity) {
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader",
                                    "can't resume interrupted non-resumable download");
                        }
                        // Without an ETag the server cannot be asked to confirm the data is
                        // unchanged, so the partial file is removed and the download fails with
                        // 412.
                        file.delete();
                        finalStatus = 412;
                        Log.v("SecDownloader", "SecDownloadThread : Integrity check : ");
                        // Because this return is inside the try, the finally block reports the
                        // result afterwards.
                        return;
                    } else {
                        /* we're resuming a download that got interrupted */
                        out = new FileOutputStream(saveFilename, true);
                        // A stored total of -1 means unknown, so size stays null and no length
                        // check is made at the end.
                        if (mInfo.mTotalBytes != -1) {
                            size = Long.toString(mInfo.mTotalBytes);
                        }
                        
                        etag = mInfo.mETag;
                        Log.v("SecDownloader", "SecDownloadThread : continue download : "
                                + fileLength);
                        // The Range header asks for the first missing byte. For example, a
                        // 5000-byte file gives "bytes=5000-".
                        progress = fileLength;
                        continuingDownload = true;
                    }
                }
            }

            /* CAC Start */
            if (mCAC) {
                // The key manager supplies the smart-card client certificate during the TLS
                // handshake.
                KeyManager[] kms = new KeyManager[] { new SecDownloadCACKeyManager() };
                client = AndroidHttpClient.newInstance(userAgent(), null, kms);
                /* CAC End */
            } else {
                client = AndroidHttpClient.newInstance(userAgent());
            }
            Log.v("SecDownloader", "SecDownloadThread : use AndroidHttpClient : ");

            // Only this resume-time stream can be open here. The write loop reopens the file in
            // append mode whenever out is null.
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException ex) {
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader",
                                "exception when closing the file before download : " + ex);
                    }
                }
            }

            if (SecConstants.LOGV) {
                Log.v("SecDownloader", "SecDownloadThread : run : Actual URL: " + mInfo.mUri);
            }
                // A malformed pathUri can make HttpGet throw. That exception is not caught by the
                // execute handler below, so it ends in the RuntimeException catch as 491.
                HttpGet request = new HttpGet(pathUri);
                if (SecConstants.LOGV) {
                    Log.v("SecDownloader", "SecDownloadThread : run :Final URL "
                            + mInfo.mUri);
                }

                // Cookies and referer are copied from the stored download so the server sees the
                // same session as the requesting app.
                if (mInfo.mCookies != null) {
                    request.addHeader("Cookie", mInfo.mCookies);
                }
                if (mInfo.mReferer != null) {
                    request.addHeader("Referer", mInfo.mReferer);
                }
                // The If-Match header makes the server refuse the range if the resource has
                // changed. The non-206 check below then fails the download.
                if (continuingDownload) {
                    if (etag != null) {
                        request.addHeader("If-Match", etag);
                    }
                    request.addHeader("Range", "bytes=" + progress + "-");
                    Log.v("SecDownloader", "SecDownloadThread : Range Header : " + progress);
                }
                // Starts from the system proxy. The block below may replace it for one carrier
                // configuration.
                String host = Proxy.getHost(mContext);
                int port = Proxy.getPort(mContext);
                // Applies only when this CSC feature string matches. The proxy is then replaced
                // only for browser-initiated downloads on listed SIM operator codes, off Wi-Fi,
                // when the current proxy host is not the listed one and the browser APN property
                // has its default value.
                if ("CMCC".equals(CscFeature.getInstance().getString("CscFeature_Web_EnableMultipleApn4"))) {
                    boolean isBrowser = false;
                    if (mInfo != null && mInfo.mPackage != null) {
                        if (mInfo.mPackage.equals("com.android.browser")) {
                            isBrowser = true;
                        }
                    }
                    // Defaults to an empty string, so a missing property matches no operator code.
                    String plmn = SystemProperties.get("gsm.sim.operator.numeric", "");
                    boolean isCMCC = (plmn.equals("46000") || plmn.equals("46002")
                            || plmn.equals("46007") || plmn.equals("460078")
                            || plmn.equals("45001"));

                    ConnectivityManager cm = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isWifi = false;
                    // getActiveNetworkInfo can return null when no network is active; that case
                    // counts as not Wi-Fi.
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWifi = true;
                    }
                    // A null proxy, or one without a host, leaves isMagicLock false.
                    ProxyInfo proxyProperties = cm.getDefaultProxy();
                    boolean isMagicLock = false;
                    
                    if (proxyProperties != null && proxyProperties.getHost() != null) {
                        if (proxyProperties.getHost().equals("192.168.230.8")) {
                            isMagicLock = true;
                        }
                    }
                    if (isBrowser && isCMCC && !isWifi && !isMagicLock) {
                        // Reads a JVM system property, not a SystemProperties value. When it is
                        // unset the default is used, which takes the override branch.
                        String apnType = System.getProperty("android.com.browser.apn", "cmwap");
                        if (apnType.equals("cmwap")) {
                            Log.d("SecDownloader", "cmwap download");
                            host = "10.0.0.172";
                            port = 80;
                        }
                    }
                }
                // A proxy is used only when there is a host and a port other than -1.
                boolean useProxy = (host != null) && (-1 != port);
                try {
                    // Parsing checks that mInfo.mUri is a valid URI before anything is sent. A
                    // syntax error ends the download with 400 and no request.
                    URI pURI = new URI(mInfo.mUri);
                    new HttpHost(pURI.getHost(), pURI.getPort(), "http");
                    HttpParams params = client.getParams();
                    if (useProxy) {
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader", "SecDownloadThread :Set  Proxy Host:  "
                                    + host + "  ProxyPort :" + port);
                        }
                        // Sets the proxy on the client's parameters, so it covers every request
                        // this client makes.
                        ConnRouteParams.setDefaultProxy(params, new HttpHost(host, port));
                        
                    }

                } catch (URISyntaxException ex) {
                    if (SecConstants.LOGV) {
                        Log.d("SecDownloader",
                                "SecDownloadThread : run : URISyntaxException  Uri :  "
                                        + mInfo.mUri + " : " + ex);
                    }
                    finalStatus = 400;
                    break download;
                }

                HttpResponse response;
                try {
                    // Sends the request and waits for the status line and headers. The body is
                    // read later through the entity stream.
                    response = client.execute(request);
                } catch (IllegalArgumentException ex) {
                    if (SecConstants.LOGV) {
                        Log.d("SecDownloader",
                                "SecDownloadThread : run : Illegal Arg exception trying to execute request for "
                                        + pathUri + " : " + ex);
                    }
                    // An illegal argument is treated as a bad request that will not succeed on
                    // retry, so retry stays false.
                    finalStatus = 400;
                    request.abort();
                    break download;

                } catch (IOException ex) {
                    if (SecConstants.LOGV) {
                        Log.d("SecDownloader",
                                "SecDownloadThread : run : IOException trying to execute request for "
                                        + pathUri + " : " + ex);
                    }

                    // Both branches only log. The status is decided in the if chain below.
                    if (SecHelpers.isNetworkAvailable(mContext)) {
                        Log.i("SecDownloader",
                                "SecDownloadThread : run : Request Execute Failed " + mInfo.mId
                                        + ", Net Up");
                    } else {
                        Log.i("SecDownloader",
                                "SecDownloadThread : run : Request Execute Failed " + mInfo.mId
                                        + ", Net Down");
                    }
                    // With no network the download is always retried. With the network up it is
                    // retried while fewer than five failures are stored: for example mNumFailed 4
                    // retries and mNumFailed 5 gives 495.
                    if (!SecHelpers.isNetworkAvailable(mContext)) {
                        finalStatus = 193;
                        retry = true;
                    } else if (mInfo.mNumFailed < 5) {

                        finalStatus = 193;
                        retry = true;
                    } else {
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader",
                                    "SecDownloadThread : run : IOException trying to execute request for "
                                            + pathUri + " : " + ex);
                        }
                        finalStatus = 495;
                        retry = false;
                    }
                    // A handshake failure caused by a protocol error becomes 403 and overrides the
                    // retry status. In finally, 403 can send the download to SecDownloadCAC
                    // instead of recording it.
                    if (ex instanceof SSLHandshakeException 
                            && ex.getCause() instanceof SSLProtocolException) {
                        finalStatus = 403;
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader",
                                    "SecDownloadThread : run : SSLProtocolException trying to execute request for "
                                            + pathUri + " : " + ex);
                        }                                                
                    }
                    // Aborting releases the connection before the client is closed in finally.
                    request.abort();
                    break download;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                // Only these four redirect codes are followed. Any other 3xx is handled by the
                // error check further down.
                if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
                        || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                        || statusCode == HttpStatus.SC_SEE_OTHER
                        || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                    // Records that a redirect happened. Finally then skips synthesising a file
                    // name, unless the status is 497.
                    fileNeeded_status = 1;
                    if (SecConstants.LOGV) {
                        Log.v("SecDownloader", "SecDownloadThread : run : got HTTP redirect "
                                + statusCode);
                    }

                    // Uses the count carried across runs. For example, a stored count of 4 lets
                    // this redirect through and stores 5, and the next redirect ends the download
                    // with 497.
                    if (redirectionCount >= 5) {
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader",
                                    "SecDownloadThread : run : too many redirects for download "
                                            + mInfo.mId);
                        }
                        finalStatus = 497;
                        request.abort();
                        break download;
                    }

                    Header header = response.getFirstHeader("Location");
                    // without a Location header the response is handled as an HTTP error below
                    if (header != null) {
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadThread : run : Location :" + header.getValue());
                        }

                        try {
                            // Resolves the Location value against the current URI, so relative
                            // locations such as "../b" work as well as absolute ones.
                            newUri = new URI(mInfo.mUri).resolve(new URI(header.getValue())).toString();
                        } catch (URISyntaxException ex) {
                            if (SecConstants.LOGV) {
                                Log.d("SecDownloader",
                                        "SecDownloadThread : run : Couldn't resolve redirect URI "
                                                + header.getValue() + " for " + mInfo.mUri);
                            }
                            finalStatus = 400;
                            request.abort();
                            break download;

                        } catch (Exception ex) {
                            if (SecConstants.LOGV) {
                                Log.d("SecDownloader",
                                        "SecDownloadThread : run : Couldn't resolve redirect URI "
                                                + header.getValue() + " for " + mInfo.mUri
                                                + "Exception: " + ex);
                            }
                            finalStatus = 400;
                            request.abort();
                            break download;

                        }
                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadThread : run : New Redirected URL:" + newUri);
                        }
                        // The new URI is not requested in this run. The download ends with 193 and
                        // retry false, and newUri plus the incremented count are stored for the
                        // next run.
                        ++redirectionCount;
                        finalStatus = 193;
                        request.abort();
                        break download;
                    }
                }

                // Since && binds tighter than ||, this reads (fresh and not 200) or (resumed and
                // not 206). A redirect without a Location header also lands here.
                if (!continuingDownload && statusCode != HttpStatus.SC_OK || continuingDownload
                        && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                    if (SecConstants.LOGV) {
                        Log.d("SecDownloader", "http error " + statusCode + " for "
                                + mInfo.mUri);
                    } else {
                        Log.d("SecDownloader", "http error " + statusCode + " for download "
                                + mInfo.mId);
                    }

                    // Codes the provider classes as errors are stored as they are. Other 3xx codes
                    // give 493, a 200 on a resumed request (the server ignored Range) gives 412,
                    // and anything else gives 494.
                    if (Downloads.Impl.isStatusError(statusCode)) {
                        finalStatus = statusCode;
                    } else if (statusCode >= 300 && statusCode < 400) {
                        finalStatus = 493;
                    } else if (continuingDownload && statusCode == HttpStatus.SC_OK) {
                        finalStatus = 412;
                    } else {
                        finalStatus = 494;
                    }
                    request.abort();
                    break download;
                }

                        if (SecConstants.LOGV) {
                            Log.v("SecDownloader",
                                    "SecDownloadThread : run : received response for " + pathUri);
                        }

                        // Both stay null on resumed downloads because their headers are only read
                        // for fresh ones.
                        String transferEncoding = null;
                        String contentNego = null;
                        // Only fresh downloads parse headers and choose a file. A resumed download
                        // keeps the stored file, MIME type and size.
                        if (!continuingDownload) {
                            Header header = response.getFirstHeader("Accept-Ranges");
                            String acceptRangeType = null;
                            if (header != null) {
                                acceptRangeType = header.getValue();
                            }

                            header = response.getFirstHeader("Content-Disposition");
                            String contentdisp = null;

                            if (header != null) {
                                contentdisp = header.getValue();
                            }

                            header = response.getFirstHeader("Content-Location");
                            String contentLocation = null;
                            if (header != null) {
                                contentLocation = header.getValue();
                            }

                            // mime type guessed from the file extension, if any
                            String guessedMimeType = null;
                            // A missing Content-Type keeps the stored MIME type.
                            // ValidateHeaderData then rejects a null type with 610.
                            header = response.getFirstHeader("Content-Type");
                            if ( null == header )
                            {
                                if (SecConstants.LOGV) Log.v("SecDownloader", "SecDownloadThread : run : Content Type NULL");
                            }
                            else
                            {
                                mimeType = sanitizeMimeType(header.getValue());
                            
                                // Generic types give little information, so a type is guessed
                                // first from the Content-Disposition file name and then from the
                                // URI.
                                if (mimeType.equals("text/plain") ||
                                        mimeType.equals("application/octet-stream"))
                                {
                                    if (SecConstants.LOGV) Log.v("SecDownloader", "SecDownloadThread  Server Response Content-Type: " + mimeType);
                                    if (contentdisp != null) {
                                        String fileName = SecHelpers.parseContentDisposition(contentdisp);
                                        if (fileName != null) {
                                            guessedMimeType = SecHelpers.guessMimeTypeFromExtension(fileName);
                                        }
                                        if (guessedMimeType == null) {
                                            guessedMimeType = SecHelpers.guessMimeTypeFromExtension(mInfo.mUri);
                                        }
                                    } else if (mInfo.mUri != null) {
                                        guessedMimeType = SecHelpers.guessMimeTypeFromExtension(mInfo.mUri);
                                    }
                                    // A non-null guess also tells generateSaveFile that the type
                                    // was inferred.
                                    if (guessedMimeType != null)
                                        mimeType = guessedMimeType;
                                }
                            }
                                
                            // Stored with the download so a later run can resume with If-Match.
                            header = response.getFirstHeader("ETag");
                            if (header != null) {
                                etag = header.getValue();
                                values.put("etag", etag);
                            }

                            // When a transfer encoding is present, Content-Length is ignored and
                            // size stays null.
                            header = response.getFirstHeader("Transfer-Encoding");
                            if (header != null) {
                                transferEncoding = header.getValue();
                            }

                            // Parsed as an integer further down.
                            header = response.getFirstHeader("X-Oma-Drm-Separate-Delivery");
                            if (header != null)
                                contentNego = header.getValue();

                            long totalBytes = 0;

                            if (transferEncoding == null) {

                                header = response.getFirstHeader("Content-Length");
                                if (header != null) {
                                    size = header.getValue();
                                }
                            } else {
                                if (SecConstants.LOGV) {
                                    Log.v("SecDownloader",
                                            "SecDownloadThread : run : ignoring content-length because of xfer-encoding");
                                }
                            }

                            if (SecConstants.LOGV) {
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : Accept-Ranges: "
                                                + acceptRangeType);
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : Content-Disposition: "
                                                + contentdisp);
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : Content-Length: " + size);
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : Content-Location: "
                                                + contentLocation);
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : Transfer-Encoding: "
                                                + transferEncoding);

                            }

                            Log.v("SecDownloader",
                                    "SecDownloadThread : run : MIME Type: " + mimeType);

                            // Unless integrity checks are waived, the length must be known or the
                            // body must be chunked. Otherwise the end of the transfer could not be
                            // checked, so the download fails with 411.
                            if (mInfo.mNoIntegrity == false && size == null
                                    && (transferEncoding == null || !transferEncoding
                                            .equalsIgnoreCase("chunked"))) {
                                Log.d("SecDownloader",
                                        "can't know size of download, giving up");
                                finalStatus = 411;
                                request.abort();
                                retry = false;
                                break download;

                            }

                            int Status = 1;
                            // A missing length is passed on as 0. ValidateHeaderData treats 0 as
                            // "skip the size comparison".
                            if (size == null)
                            {
                                totalBytes = 0;
                            }
                            else
                            {
                                totalBytes = Long.parseLong(size);
                            }

                            // Returns 1 when the response may be saved. Any other value becomes
                            // the final status with no retry.
                            Status = ValidateHeaderData(mInfo, mimeType, totalBytes);
                            if (1 != Status) {
                                if (SecConstants.LOGV) {
                                    Log.d("SecDownloader",
                                            "SecDownloadThread : run : Mismatch Download Content");
                                }
                                request.abort();
                                finalStatus = Status;
                                retry = false;
                                break download;
                            }

                            if (mInfo.mNoIntegrity == false && size == null
                                    && (transferEncoding == null || !transferEncoding
                                            .equalsIgnoreCase("chunked"))) {
                                if (SecConstants.LOGV) {
                                    Log.d("SecDownloader",
                                            "SecDownloadThread : run : can't know size of download, giving up");
                                }
                                finalStatus = 411;
                                request.abort();
                                retry = false;
                                break download;
                            }

                            // A non-numeric header value throws NumberFormatException and ends as
                            // 491. Only values from 1 to 24 are stored.
                            if (contentNego != null) {
                                int omaSdv = Integer.parseInt(contentNego);
                                if (omaSdv > 0 && omaSdv < 25) {
                                    mInfo.mOmaSdDeliveryTime = omaSdv;
                                }
                            }

                            // Returns the chosen path together with an open stream. A null
                            // mFileName means no file could be created, and mStatus gives the
                            // reason.
                            SecDownloadFileInfo updateFileInfo = SecHelpers.generateSaveFile(mContext,
                                    mInfo.mUri, mInfo.mHint, contentdisp, contentLocation, mimeType,
                                    mInfo.mDestination, totalBytes, mInfo.mStorageType,
                                    guessedMimeType != null);
                            
                            // When save-as is enabled, the save-as manager may replace the file
                            // info. It reports failure through pStatus[0], which starts at 200;
                            // anything above 200 ends the download with that status.
                            if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_SupportDownloadSaveAs")) {
                                Log.v("SecDownloader",
                                        "SecDownloadThread : [saveas] update download start" + mInfo.mId);
                                int[] pStatus = {200};
                                updateFileInfo = SecDownloadSaveasManager
                                        .checkInfoForFileInfo(mContext, mInfo, updateFileInfo.mFileName,
                                                updateFileInfo.mStream, mimeType, pStatus);
                        
                                Log.v("SecDownloader",
                                        "SecDownloadThread : [saveas] update download end "
                                                + mInfo.mId + " pStatus " + pStatus[0]);
                                if (pStatus[0] > 200) {
                                    if (SecConstants.LOGV) {
                                        Log.v("SecDownloader",
                                                "SecDownloadService : [saveas] failed " + pStatus[0]);
                                    }
                                    finalStatus = pStatus[0];
                                    request.abort();
                                    retry = false;
                                    break download;
                                }
                            }
                            // Applies to both the generated file info and the save-as result.
                            if (updateFileInfo.mFileName == null) {
                                finalStatus = updateFileInfo.mStatus;
                                request.abort();
                                retry = false;
                                break download;
                            }
                            saveFilename = updateFileInfo.mFileName;
                            // The stream from generateSaveFile is written to directly, so the
                            // first chunk does not reopen the file.
                            out = updateFileInfo.mStream;

                                    // The title stored is the last path element of the save file.
                                    values.put(Downloads.Impl.COLUMN_DATA, saveFilename);
                                    String title = new File(saveFilename).getName();
                                    values.put(Downloads.Impl.COLUMN_TITLE, title);
                                    if (SecConstants.LOGV) Log.v("SecDownloader", "SecDownloadThread : run --> Url: " + mInfo.mUri + "  FileName:  " + saveFilename + "  Title : " + title);
                                            
                                if (mimeType != null) {
                                    values.put(Downloads.Impl.COLUMN_MIME_TYPE, mimeType);
                                }
                                // An unknown length is stored as -1, except for method-1
                                // downloads, whose stored total is left as it is.
                                if (size != null){
                                    values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, Long.parseLong(size));
                                } else {
                                    if (mInfo.mMethod != 1)
                                        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, -1L);
                                }
                                if (SecConstants.LOGV) Log.v("SecDownloader", "SecDownloadThread : run : Get Content Resolver update");
                                // Writes file, title, type and size before any body bytes are
                                // read, so the row shows the target file while the data arrives.
                                UpdateDatabase(updateUri, values);
                        }

                        InputStream entityStream;
                        try {
                            // Failing to open the body follows the same retry rules as a failed
                            // execute. The difference is that retry stays unchanged at 495.
                            entityStream = response.getEntity().getContent();
                        } catch (IOException ex) {

                            if (SecHelpers.isNetworkAvailable(mContext)) {
                                Log.i("SecDownloader",
                                        "SecDownloadThread : run : Get Response content Failed "
                                                + mInfo.mId + ", Net Up");
                            } else {
                                Log.i("SecDownloader",
                                        "SecDownloadThread : run : Get Response contentFailed "
                                                + mInfo.mId + ", Net Down");
                            }

                            if (!SecHelpers.isNetworkAvailable(mContext)) {
                                finalStatus = 193;
                                retry = true;
                            } else if (mInfo.mNumFailed < 5) {

                                finalStatus = 193;
                                retry = true;
                            } else {
                                if (SecConstants.LOGV) {
                                    Log.d("SecDownloader",
                                            "SecDownloadThread : run : IOException getting entity for "
                                                    + pathUri + " : " + ex);
                                }
                                finalStatus = 495;
                            }
                            request.abort();
                            break download;
                        }

                        // lastUpdate starts at 0, so the first chunk that passes the byte
                        // threshold is reported at once.
                        long lastUpdate = 0;
                        long lastReported = progress;
                        // Each pass reads one buffer, writes it, updates progress, then checks for
                        // pause and cancel. The loop only ends through break download.
                        for (;;) {
                            int bytesRead = 0;
                            try {
                                // Returns up to 102400 bytes, or -1 at the end of the body.
                                bytesRead = entityStream.read(data);
                                if (SecConstants.LOGV) {
                                    Log.v("SecDownloader",
                                            "SecDownloadThread : run : Data processing");
                                }
                            } catch (IOException ex) {
                                if (SecHelpers.isNetworkAvailable(mContext)) {
                                    Log.i("SecDownloader",
                                            "SecDownloadThread : run : Response Read Failed "
                                                    + mInfo.mId + ", Net Up");
                                } else {
                                    Log.i("SecDownloader",
                                            "SecDownloadThread : run : Response Read Failed "
                                                    + mInfo.mId + ", Net Down");
                                }

                                // Progress is saved before the failure is classified, so a later
                                // resume knows where to continue.
                                values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, progress);
                                UpdateDatabase(updateUri, values);
                                // Without an ETag an interrupted transfer cannot be safely
                                // resumed, so it fails with 412 and retry stays false. Otherwise
                                // the usual network and failure-count rules apply.
                                if (mInfo.mNoIntegrity == false && etag == null) {
                                    if (SecConstants.LOGV) {
                                        Log.v("SecDownloader",
                                                "download IOException for " + mInfo.mUri + " : "
                                                        + ex);
                                    } else {
                                        Log.d("SecDownloader",
                                                "download IOException for download " + mInfo.mId
                                                        + " : " + ex);
                                    }
                                    Log.d("SecDownloader",
                                            "can't resume interrupted download with no ETag");
                                    finalStatus = 412;
                                } else if (!SecHelpers.isNetworkAvailable(mContext)) {
                                    finalStatus = 193;
                                    retry = true;
                                } else if (mInfo.mNumFailed < 5) {
                                    finalStatus = 193;
                                    retry = true;
                                } else {
                                    if (SecConstants.LOGV) {
                                        Log.v("SecDownloader",
                                                "SecDownloadThread : run : IOException for "
                                                        + pathUri + " : " + ex);
                                    }
                                    finalStatus = 495;
                                }
                                request.abort();
                                break download;
                            }
                            // End of the body. The stored progress is finalised and the length
                            // checked.
                            if (bytesRead == -1) { // success, end of stream
                                                   // already reached
                                values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, progress);

                                // With no declared length, the bytes actually received become the
                                // total.
                                if (size == null) {
                                    values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, progress);
                                }
                                UpdateDatabase(updateUri, values);
                                // Compares whole-file sizes; on a resume both include the existing
                                // data. For example a declared 1000 with 800 received is a
                                // mismatch.
                                if (size != null && progress != Long.parseLong(size)) {
                                    // A short body without an ETag cannot be resumed, so it fails
                                    // with 411. Otherwise it is retried under the usual rules.
                                    if (mInfo.mNoIntegrity == false && etag == null) {
                                        if (SecConstants.LOGV) {
                                            Log.d("SecDownloader",
                                                    "mismatched content length " + pathUri);
                                        } else {
                                            Log.d("SecDownloader",
                                                    "mismatched content length for " + mInfo.mId);
                                        }
                                        finalStatus = 411;
                                        retry = false;
                                    } else if (!SecHelpers.isNetworkAvailable(mContext)) {
                                        finalStatus = 193;
                                        retry = true;
                                    } else if (mInfo.mNumFailed < 5) {
                                        finalStatus = 193;
                                        retry = true;
                                    } else {
                                        if (SecConstants.LOGV) {
                                            Log.v("SecDownloader", "closed socket for "
                                                    + pathUri);
                                        } else {
                                            Log.d("SecDownloader",
                                                    "closed socket for download " + mInfo.mId);
                                        }
                                        finalStatus = 495;
                                        retry = false;
                                    }
                                } else {
                                    if (SecConstants.LOGV) {
                                        Log.v("SecDownloader",
                                                "SecDownloadThread : run : download completed for "
                                                        + pathUri);
                                    }
                                    // finally then classifies 201 with
                                    // Downloads.Impl.isStatusSuccess, which decides whether the
                                    // file is synced.
                                    finalStatus = 201;
                                    retry = false;
                                }
                                break download;
                            }
                            // Marks that bytes were received before they are written. A write
                            // failure still counts as having got data.
                            gotData = true;
                            // Retries the write after discardPurgeableFiles frees space. When
                            // nothing can be freed the download fails with 492.
                            for (;;) {
                                try {
                                    if (out == null) {
                                        out = new FileOutputStream(saveFilename, true);
                                    }
                                    out.write(data, 0, bytesRead);
                                    if (mInfo.mDestination == 0) {
                                        try {

                                            out.close();
                                            out = null;
                                        } catch (IOException ex) {
                                            Log.v("SecDownloader",
                                                    "SecDownloadThread : run : exception when closing the file during download : "
                                                            + ex);
                                        }
                                    }

                                    break;
                                } catch (IOException ex) {
                                    if (SecHelpers.discardPurgeableFiles(mContext,
                                            102400L)) {
                                        continue;
                                    }

                                    finalStatus = Downloads.Impl.STATUS_FILE_ERROR;
                                    retry = false;
                                    break download;
                                }
                            }
                            // Only counts bytes after they are written, so progress always matches
                            // the file length.
                            progress += bytesRead;
                            long timeNow = System.currentTimeMillis();
                            // Both limits must pass: more than 4096 new bytes and more than 1500
                            // ms since the last write. This bounds provider updates to about one
                            // per 1.5 seconds on fast links.
                            if (progress - lastReported > 4096L
                                    && timeNow - lastUpdate > 1500L) {
                                values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, progress);
                                UpdateDatabase(updateUri, values);
                                lastReported = progress;
                                lastUpdate = timeNow;
                            }
                            if (SecConstants.LOGV) {
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : downloaded " + progress
                                                + " for " + pathUri);
                            }
                            // mControl is changed by another thread, so it is read under mInfo's
                            // monitor. The value 1 pauses the download as a retryable 193.
                            synchronized (mInfo) {
                                if (mInfo.mControl == 1) {
                                    if (SecConstants.LOGV) {
                                        Log.v("SecDownloader",
                                                "SecDownloadThread : run : download paused "
                                                        + pathUri);
                                    }
                                    finalStatus = 193;
                                    retry = true;
                                    request.abort();
                                    break download;
                                }
                            }

                            // A cancel status on mInfo ends the download without retry and without
                            // aborting the request; the client is closed in finally.
                            if (mInfo.mStatus == Downloads.Impl.STATUS_CANCELED) {
                                if (SecConstants.LOGV) {
                                    Log.d("SecDownloader",
                                            "SecDownloadThread : run : download canceled "
                                                    + mInfo.mUri);
                                }
                                finalStatus = Downloads.Impl.STATUS_CANCELED;
                                retry = false;
                                break download;
                            }
                        }
            }

            
        } catch (FileNotFoundException ex) {
            // Only the resume-time open reaches this handler, because the write loop catches its
            // own IOExceptions.
            if (SecConstants.LOGV) {
                Log.e("SecDownloader", "SecDownloadThread : run : FileNotFoundException for "
                        + saveFilename + " : " + ex);
            }
            finalStatus = Downloads.Impl.STATUS_FILE_ERROR;
        } catch (RuntimeException ex) {
            if (SecConstants.LOGV) {
                Log.d("SecDownloader", "SecDownloadThread : run : Exception for " + mInfo.mUri, ex);
            }
            finalStatus = 491;
        } finally {
            // Cleared first on every exit path. The smart-card hand-off below sets it back to
            // true.
            mInfo.mHasActiveThread = false;

            // Closing the client releases its connections, including any left open by a request
            // that was never aborted.
            if (client != null) {
                client.close();
                client = null;
            }

            // Closes whichever stream is still open, so the sync step below can reopen the file
            // itself.
            if (null != out) {
                try {
                    out.close();
                    out = null;
                } catch (IOException ex) {
                    Log.v("SecDownloader",
                            "SecDownloadThread : run : exception when closing the file after download : "
                                    + ex);
                }
            }

            // With a save file, an error deletes it and a success syncs it. Other statuses, such
            // as retry, keep the partial data for resuming.
            if (saveFilename != null) {
                // The partial file is kept only when this non-CAC thread's https download could be
                // retried with smart-card authentication.
                if (Downloads.Impl.isStatusError(finalStatus)) {
                    /* CAC Start */
                    // keep the file when the download may be retried with smart card authentication
                    if (!CACAvailable() || mCAC) {
                        (new File(saveFilename)).delete();
                    }
                    /* CAC End */
                } else if (Downloads.Impl.isStatusSuccess(finalStatus)) {
                    // Sets permissions, then reopens the file only to sync its descriptor, so the
                    // data is on storage before the row is marked complete.
                    FileUtils.setPermissions(saveFilename, 0644, -1, -1);
                    try {
                        out = new FileOutputStream(saveFilename, true);
                        out.getFD().sync();
                    } catch (FileNotFoundException ex) {
                        if (SecConstants.LOGV) {
                            Log.w("SecDownloader", "SecDownloadThread : run : file "
                                    + saveFilename + " not found: " + ex);
                        }
                    } catch (SyncFailedException ex) {
                        if (SecConstants.LOGV) {
                            Log.w("SecDownloader", "SecDownloadThread : run : file "
                                    + saveFilename + " sync failed: " + ex);
                        }
                    } catch (IOException ex) {
                        if (SecConstants.LOGV) {
                            Log.w("SecDownloader",
                                    "SecDownloadThread : run : IOException trying to sync "
                                            + saveFilename + ": " + ex);
                        }
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ex) {
                                Log.v("SecDownloader",
                                        "SecDownloadThread : run : exception when closing the file : "
                                                + ex);
                            }
                        }
                    }
                }
            } else if (fileNeeded_status == 0 || finalStatus == 497) {
            // Builds a file name when none was chosen and the run did not end in a followed
            // redirect, or when the redirect limit was hit.
            try {
                saveFilename = SecHelpers.chooseFilename(mInfo.mUri, null, null,
                        null, 0);

                String fileExtension = null;
                // Splits at the first dot. For example "a.tar.gz" gives base "a" and suffix
                // ".tar.gz". A name without a dot, or with one only at index 0, gets its suffix
                // from the stored MIME type.
                int dotIndex = saveFilename.indexOf('.');
                if (dotIndex > 0) {

                    fileExtension = saveFilename.substring(dotIndex);
                    saveFilename = saveFilename.substring(0, dotIndex);

                }

                if (fileExtension == null) {
                    fileExtension = SecHelpers.chooseExtensionFromMimeType(mInfo.mMimeType,
                            true, fileExtension);
                }

                // The name is placed in the temporary download directory for the storage type. No
                // file is created; only the path is recorded.
                saveFilename = SecHelpers.GetDownloadTempPath(mContext, mInfo.mStorageType) + File.separator + saveFilename + fileExtension;
                
                if (SecConstants.LOGV) {
                    Log.w("SecDownloader",
                            "SecDownloadThread : run : Filename Created: " + saveFilename);
                }
            } catch (Exception ex) {
                Log.w("SecDownloader",
                        "SecDownloadThread : run : Filename Creation failed - Exception: " + ex);
                // Any failure while building the name turns the final status into 491.
                finalStatus = 491;
            }
            
            }

            // Reports CAC completion before the hand-off decision, so a CAC thread always reports
            // even when it fails with 403.
            finishCACDownload();
            /* CAC Start */
            if (finalStatus == 403 && !mCAC && CACAvailable()) {
                // Sets the flag back to true and passes mInfo to SecDownloadCAC, and no final
                // status is written for this run.
                mInfo.mHasActiveThread = true;
                SecDownloadCAC.getInstance(mContext).addDownload(mContext, mInfo);
            } else {
                // Every other outcome, including retries and redirects, is written to the row in
                // one update.
                notifyDownloadCompleted(values, finalStatus, retry, 0, redirectionCount,
                        gotData, saveFilename,
                        newUri, mimeType);
            }
            /* CAC End */
        }

        // Logged after finally, so it only appears when run returns normally.
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadThread : run : Exiting DownloadThread");
        }
    }

    /**
     * notify the download complete info
     * 
     * @param values content values to update
     * @param status final status of the download
     * @param retry true if `status` indicates that the download can be retried
     * @param retryAfter value added to the stored method column
     * @param redirectCount number of redirects seen by this download
     * @param gotData true if any data has been successfully read from the
     *            network
     * @param filename the filename where the downloaded data was stored
     * @param uri the URI to which the download was ultimately directed
     * @param mimeType the mimeType that was determined by the http response
     *            headers (or inferred from other data)
     */

    private void notifyDownloadCompleted(ContentValues values, int status, boolean retry,
            int retryAfter, int redirectCount, boolean gotData, String filename, String uri,
            String mimeType) {
        // Logs, emits a fixed marker line and delegates to notifyThroughDatabase.
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadThread : notifyDownloadCompleted : notify database");
        }
        // Written whatever the status is, including failures and retries.
        Log.i("GATE", "<GATE-M>CONTENT_DOWNLOADED</GATE-M>");
        notifyThroughDatabase(values, status, retry, retryAfter, redirectCount, gotData, filename,
                uri, mimeType);
    }

    /**
     * Writes the download complete info to the database
     * 
     * @param values The downlowding info
     * @param status final status of the download
     * @param retry true if `status` indicates that the download can be retried
     * @param retryAfter value added to the stored method column
     * @param redirectCount number of redirects seen by this download
     * @param gotData true if any data has been successfully read from the
     *            network
     * @param filename the filename where the downloaded data was stored
     * @param uri the URI to which the download was ultimately directed
     * @param mimeType the mimeType that was determined by the http response
     *            headers (or inferred from other data)
     */
    private void notifyThroughDatabase(ContentValues values, int status, boolean retry,
            int retryAfter, int redirectCount, boolean gotData, String filename, String uri,
            String mimeType) {
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadThread : notifyThroughDatabase : update database");
        }
        // Adds the final columns to the same ContentValues that held progress, so those columns
        // are written again here.
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        // Error statuses set state to one of two values depending on whether a notify URI exists,
        // and success sets another. Retry and other statuses leave state unchanged.
        if (Downloads.Impl.isStatusError(status)) {
            if (mInfo.mNotifyURI != null)
                values.put("state", 6);
            else
                values.put("state", 9);
        } else if (Downloads.Impl.isStatusSuccess(status)) {
            values.put("state", 3);
        }

        // Can be null when no file was chosen, which writes null to the data column.
        values.put(Downloads.Impl.COLUMN_DATA, filename);
        
        // Only a redirect supplies a URI, so without one the stored URI is kept.
        if (uri != null)
            values.put(Downloads.Impl.COLUMN_URI, uri);
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, mimeType);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        // Packs the redirect count into bits 28 and up and adds retryAfter below. For example 3
        // redirects and 0 gives 805306368, and the limit of 5 still fits in a positive int.
        values.put("method", (redirectCount << 28) + retryAfter);
        // Not retrying resets numfailed to 0. A retry after data arrived sets it to 1, and a retry
        // with no data adds 1, so five such failures in a row with the network up end later
        // attempts with 495.
        if (!retry) {
            values.put("numfailed", 0);
        } else {
            if (gotData) {
                values.put("numfailed", 1);
            } else {
                values.put("numfailed", mInfo.mNumFailed + 1);
            }
        }

        // The return value is ignored, so an update that matches no row is not noticed.
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values,
                null, null);

    }

    private String sanitizeMimeType(String mimeType) {
        try {
            // Lower-cases with the English locale so the result does not depend on the device
            // language. Parameters after a semicolon are dropped: for example " Text/HTML;
            // charset=utf-8" becomes "text/html".
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

            final int semicolonIndex = mimeType.indexOf(';');
            if (semicolonIndex != -1) {
                mimeType = mimeType.substring(0, semicolonIndex);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            // no such thing as sanity
            return null;
        }
    }

    /**
     * Returns 1 when the response may be saved; every other value is used by run as the final
     * status. A null type gives 610, an unsupported DRM type with blocking enabled gives 610, a
     * method-1 mismatch gives 621, and other non-zero methods give 0.
     */
    private int ValidateHeaderData(SecDownloadInfo info, String contentType, long contentLength) {
        int Status = 1;
        if (contentType == null)
            Status = 610;
        else {
            /* Check for the DRM type */
            if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_BlockSDCDDownload")
                    && true == SecHelpers.isDrmMime(contentType)) {
                Log.d("SecDownloader",
                        "SecDownloadThread : ValidateHeaderData : This is a DRM Mime ");
                if (!SecHelpers.isSupportedDrmMime(contentType)) {
                    Log.d("SecDownloader",
                            "SecDownloadThread : ValidateHeaderData : DRM mime is not supported : "
                                    + contentType);
                    Status = 610;
                    return Status;
                }
            }

            // Method 0 and DRM types skip the checks that follow. Method 1 must match one of the
            // three expected MIME types.
            if (info.mMethod != 0
                    && true != SecHelpers.isDrmMime(contentType)) {
                if (1 == info.mMethod) {
                    if ((info.mPrimaryMimeType != null && info.mPrimaryMimeType
                                    .equalsIgnoreCase(contentType)) ||
                            (info.mSecMimeType1 != null &&
                                    info.mSecMimeType1.equalsIgnoreCase(contentType)) ||
                            (info.mSecMimeType2 != null &&
                                    info.mSecMimeType2.equalsIgnoreCase(contentType)) ||
                            true == SecHelpers.isDrmMime(contentType)) {
                        // A length of 0 means none was declared, so only a declared length is
                        // compared with mContentSize. For example 2048 against an expected 2000
                        // gives 621.
                        if (0 != contentLength && contentLength != info.mContentSize) {
                            if (SecConstants.LOGV) {
                                Log.d("SecDownloader",
                                        "SecDownloadThread : ValidateHeaderData : MisMatch Download Content Size ");
                            }
                            Status = 621;

                        }
                    } else {
                        if (SecConstants.LOGV) {
                            Log.d("SecDownloader",
                                    "SecDownloadThread : ValidateHeaderData : MisMatch Download Mime Type ");
                        }
                        Status = 621;
                    }
                } else {
                    Status = 0;
                }
            }
        }
        return Status;
    }

    /**
     * Used for progress and header updates on the download's row. Unlike notifyThroughDatabase, it
     * writes only the columns already put in values.
     */
    private void UpdateDatabase(Uri uri, ContentValues values) {
        if (SecConstants.LOGV) {
            Log.v("SecDownloader", "SecDownloadThread : UpdateDatabase : Provider Update Begin");
        }
        mContext.getContentResolver().update(uri, values, null, null);
    }
}
