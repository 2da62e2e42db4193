/*
 * Turns content-change notifications into permits on a semaphore shared with the creator, so a
 * thread blocked on acquire wakes once per change.
 */
package com.sec.android.providers.downloads.saveas;

import android.database.ContentObserver;
import android.util.Log;

import com.sec.android.providers.downloads.SecConstants;

import java.util.concurrent.Semaphore;

class SecDownloadSaveAsContentObserver extends ContentObserver {
    Semaphore mSem;
    SecDownloadSaveAsContentObserver (Semaphore sem) {
        // With no handler, onChange runs directly on the notifying thread.
        super(null);
        mSem = sem;
    }
    
    @Override
    public void onChange(boolean selfChange) {
        if(SecConstants.LOGV) Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] SecDownloadSaveAsContentObserver on changed");
        // Each change adds one permit, so changes arriving before an acquire are not lost.
        mSem.release();
    }
}
