/*
 * The HTTP client of the install-notify report: an AndroidHttpClient with the report's user agent.
 */
package com.sec.android.providers.downloads;

import android.net.http.AndroidHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;

/**
 * The constructor is private, so newInstance is the only way to get one; each call makes a new
 * AndroidHttpClient with the user agent it is given.
 */
public final class SecDownloadHttpClient {
    private final AndroidHttpClient mClient;

    private SecDownloadHttpClient(AndroidHttpClient client) {
        mClient = client;
    }

    public static SecDownloadHttpClient newInstance(String userAgent) {
        return new SecDownloadHttpClient(AndroidHttpClient.newInstance(userAgent));
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Shuts down the wrapped client; the client is not meant to be used after this.
     */
    public void close() {
        mClient.close();
    }
}
