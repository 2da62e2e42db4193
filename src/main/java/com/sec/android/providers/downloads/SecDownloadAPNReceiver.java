/*
 * Copies the APN named in a broadcast's apn_setting extra into a process-wide system property, so
 * later reads of that property in this process see it. This happens only when the CSC multiple-APN
 * feature string has one specific value.
 */
package com.sec.android.providers.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.android.app.CscFeature;

/**
 * Receives notifications when the browser APN is changed.
 */
public class SecDownloadAPNReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.BROWSER_APN_CHANGED") &&
                     "CMCC".equals(CscFeature.getInstance().getString("CscFeature_Web_EnableMultipleApn4"))){
   		String browserApn = intent.getStringExtra("apn_setting");
                // A missing extra leaves any earlier property value unchanged.
                if(browserApn != null){
                        System.setProperty("android.com.browser.apn",browserApn);
                        Log.d("SecDownloader","SecDownloadAPNReceiver: use proxy for " + browserApn);
                }
        }
    }
}
