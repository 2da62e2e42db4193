/*
 * Runs downloads that need smart-card authentication one at a time over a single connection to the
 * card helper. addDownload queues work and, when fully idle, opens the connection and arms a
 * 15-second timeout. The helper's onInitComplete or onStatusChanged callback, or the timeout, then
 * moves the state to connected or disconnected. Once connected, checkPendingAndStart launches one
 * SecDownloadThread, and finishedDownload closes the session and reconnects if more items wait.
 * The state, the running count and the static queue are shared by all these paths, which is why
 * most methods are synchronized on the single instance.
 */
package com.sec.android.providers.downloads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardHelper;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.harmony.xnet.provider.jsse.NativeCrypto;

public class SecDownloadCAC implements SmartCardHelper.Callback {
    /**
     * Milliseconds setTimer waits for the helper to answer before checkConnectedState treats the
     * attempt as failed.
     */
    private int timeout_ms = 15000;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * DISCONNECTED becomes CONNECTING when a connection is requested, and CONNECTED once the
     * helper reports success. RECONNECTING is set when a download finishes while others wait, so
     * the next disconnect report opens a fresh connection instead of settling.
     */
    enum STATE {
        CAC_STATE_DISCONNECTED,
        CAC_STATE_CONNECTING,
        CAC_STATE_CONNECTED,
        CAC_STATE_RECONNECTING
    }

    /**
     * Downloads started but not yet reported through finishedDownload; checkPendingAndStart starts
     * a new one only while this is zero.
     */
    private int downloadCount = 0;
    /**
     * Queue consumed from the front, so downloads start in the order addDownload received them.
     */
    static private ArrayList<DownloadItem> pendingItems = new ArrayList<DownloadItem>();

    private Context mContext;
    private SmartCardHelper mSmartCardHelper;
    private STATE mState = STATE.CAC_STATE_DISCONNECTED;

    /**
     * Keeps the application context, so the singleton holds no reference to the caller's possibly
     * shorter-lived context.
     */
    private SecDownloadCAC(Context context) {
        mContext = context.getApplicationContext();
        mSmartCardHelper = SmartCardHelper.getInstance(mContext);
    }

    /**
     * Any exception while looking up or querying the browser smart-card policy counts as
     * authentication not available.
     */
    static public boolean isSmartCardAuthenticationAvailable(Context context) {
        try {
            SmartCardBrowserPolicy policy = SmartCardBrowserPolicy.getInstance(context);
            return policy.isAuthenticationEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private static SecDownloadCAC instance_ = null;
    /**
     * Created lazily on first use. A null context yields null only before the instance exists;
     * after that the argument is ignored and the existing instance is returned.
     */
    public static synchronized SecDownloadCAC getInstance(Context context) {
        if (instance_ == null) {
            if(context == null) {
                return null;
            }
            instance_ = new SecDownloadCAC(context);
        }

        return instance_;
    }

    /**
     * Cancels any pending timeout. Unless already disconnected, it releases the native key
     * reference and the helper on a background thread and marks the state DISCONNECTED only after
     * that work completes.
     */
    public synchronized void finalize() {
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
        timerTask = null;

        if (mState != STATE.CAC_STATE_DISCONNECTED) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    NativeCrypto.EVP_PKEY_delete_RSA_SECPkcs11();
                    mSmartCardHelper.unregisterProvider();
                    mSmartCardHelper.finalize();
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    mState = STATE.CAC_STATE_DISCONNECTED;
                }
            }.execute();
        }
    }

    /**
     * Arms a one-shot timeout on a new Timer; onInitComplete and onStatusChanged cancel it if the
     * helper answers first.
     */
    private synchronized void setTimer() {
        timerTask = new TimerTask() {
          @Override
          public void run() {
              checkConnectedState();
          }
        };
        timer = new Timer();
        timer.schedule(timerTask, timeout_ms);
    }

    /**
     * Runs on the timer thread when the helper has not answered in time. Any state other than
     * CONNECTED is turned into status -1, which onStatusChanged handles as a disconnect.
     */
    private synchronized void checkConnectedState() {
        if(SecConstants.LOGV) {
            Log.v("SecDownloadCAC", "checkConnectedState()");
        }
        
        // Cancelled so its thread ends once this task returns, and cleared so the following
        // onStatusChanged call does not cancel it again.
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
        
        if(mState != STATE.CAC_STATE_CONNECTED) {
            if(SecConstants.LOGV) {
                Log.e("SecDownloadCAC", "checkConnectedState() - timeout :" + mState);
            }
            this.onStatusChanged(-1);
        }
    }
    
    /**
     * Decrements the running count; the state then decides whether the card session is torn down
     * or a new one is opened.
     */
    public synchronized void finishedDownload() {
        if (SecConstants.LOGV) {
            Log.v("SecDownloadCAC", "finishdDownload()");
        }

        downloadCount --;
        // A connected session is closed after every download. The state chosen first, RECONNECTING
        // when items wait and DISCONNECTED otherwise, decides what onCACDisconnected does when the
        // helper reports the disconnect.
        if(mState == STATE.CAC_STATE_CONNECTED) {
            if(pendingItems.size() > 0) {
                mState = STATE.CAC_STATE_RECONNECTING;
            }
        	else {
        		mState = STATE.CAC_STATE_DISCONNECTED;
        	}
        	
            // disconnect to CAC
            mSmartCardHelper.unregisterProvider();
            mSmartCardHelper.finalize();
        }
        else {
            // With no connection and items still waiting, a new connection and timeout are started
            // directly.
            if(pendingItems.size() > 0) {
                mState = STATE.CAC_STATE_CONNECTING;
                // start CAC Connection
                mSmartCardHelper.initialize(this);
                setTimer();
            }
        }
    }

    /**
     * Pairs a context with a download's info so the thread can be built later, once a connection
     * is ready.
     */
    private class DownloadItem
    {
        private Context mContext;
        private SecDownloadInfo mInfo;

        public DownloadItem(Context context, SecDownloadInfo info)
        {
            mContext = context;
            mInfo = info;
        }

        public Context GetContext()
        {
            return mContext;
        }

        public SecDownloadInfo GetInfo()
        {
            return mInfo;
        }
    }

    /**
     * Starts only while nothing is running, and returns right after starting one item, so
     * downloads never overlap. Queued items with status 490 are dropped, with mHasActiveThread
     * cleared so they are not left marked as running. If the loop ends without starting anything,
     * because the queue ran empty or a download is still counted, any open session is closed.
     */
    public synchronized void checkPendingAndStart() {
        if(SecConstants.LOGV) {
            Log.v("SecDownloadCAC", "checkPendingAndStart() - pending items : " + pendingItems.size());
        }

        while (downloadCount == 0 && pendingItems.size() > 0) {
            DownloadItem pdi = pendingItems.get(0);
            pendingItems.remove(0);

            if(pdi.mInfo.mStatus == Downloads.Impl.STATUS_CANCELED) {
                /*
                 * maybe cancelled
                 * need to set mHasActiveThread false or
                 * delete active thread in downloads
                 */

                if(pdi.mInfo.mHasActiveThread) {
                    pdi.mInfo.mHasActiveThread = false;
                    if(SecConstants.LOGV) {
                        Log.v("SecDownloadCAC", "checkPendingAndStart() - maybe cancelled set false mHasActiveThread "
                            + Integer.toString(pdi.mInfo.mId) + " " + pdi.mInfo.mUri);
                    }
                }
                continue;
            }

            SecDownloadThread dthread = new SecDownloadThread(pdi.GetContext(), pdi.GetInfo(), true);
            
            dthread.start();

            // Counted before returning, so later calls wait until finishedDownload brings the
            // count back to zero.
            downloadCount ++;

            if (SecConstants.LOGV) {
                Log.v("SecDownloadCAC", "checkPendingAndStart() - CAC Download Start" +
                    Integer.toString(pdi.mInfo.mId) + pdi.mInfo.mUri);
            }

            return;
        }

        // Also resets RECONNECTING, so no reconnect follows this disconnect.
        if (mState != STATE.CAC_STATE_DISCONNECTED) {
            mState = STATE.CAC_STATE_DISCONNECTED;

            // disconnect to CAC
            mSmartCardHelper.unregisterProvider();
            mSmartCardHelper.finalize();
        }
    }

    /**
     * needInit is decided before the item is added, because afterwards the queue is never empty. A
     * connection is opened only when disconnected, nothing is running and nothing is queued.
     * Example: with one download running, a second call only queues it, and finishedDownload later
     * closes the session in RECONNECTING so the next connection serves the new item.
     */
    public synchronized void addDownload(Context context, SecDownloadInfo pInfo) {
        boolean needInit = false;

        if(mState == STATE.CAC_STATE_DISCONNECTED && downloadCount == 0 && pendingItems.size() == 0) {
            needInit = true;
        }

        DownloadItem idi = new DownloadItem(context, pInfo);
        pendingItems.add(idi);

        if(SecConstants.LOGV) {
            Log.v("SecDownloadCAC", "addDownload() " + mState + "pending items : " + Integer.toString(pendingItems.size()));
        }

        if(needInit) {
            if(SecConstants.LOGV) {
                Log.v("SecDownloadCAC", "call SmartCardHelper.initialize");
            }
            mState = STATE.CAC_STATE_CONNECTING;
            // start CAC Connection
            mSmartCardHelper.initialize(this);
            setTimer();
        }
    }
    
    /**
     * Registers the provider only on the transition into CONNECTED, so repeated success reports do
     * not register it twice. It then tries to start a queued download.
     */
    private synchronized void onCACConnected() {
        if(SecConstants.LOGV) {
            Log.e("SecDownloadCAC", "onCACConnected() - " + mState);
        }
        
        if(mState != STATE.CAC_STATE_CONNECTED) {
            mSmartCardHelper.registerProvider();
        }

        mState = STATE.CAC_STATE_CONNECTED;
        checkPendingAndStart();
    }

    /**
     * The native key reference is deleted on every disconnect. From RECONNECTING a new connection
     * and timeout are started; any other state settles as DISCONNECTED and calls
     * checkPendingAndStart.
     */
    private synchronized void onCACDisconnected() {
        if(SecConstants.LOGV) {
            Log.e("SecDownloadCAC", "onCACDisconnected() - " + mState);
        }

        NativeCrypto.EVP_PKEY_delete_RSA_SECPkcs11();

        if (mState == STATE.CAC_STATE_RECONNECTING) {
            mState = STATE.CAC_STATE_CONNECTING;
            mSmartCardHelper.initialize(this);
            setTimer();
        } else {
            mState = STATE.CAC_STATE_DISCONNECTED;
            checkPendingAndStart();
        }
    }
    
    /**
     * Success callback: the timeout is cancelled first, so checkConnectedState cannot later turn
     * this success into a failure.
     */
    public synchronized void onInitComplete() {
        if(timer != null) {
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        
        onCACConnected();
    }

    /**
     * Statuses 0 and -9 count as connected. Every other value, including values not listed, is
     * handled as a disconnect.
     */
    public synchronized void onStatusChanged(int pStatus) {
        if(SecConstants.LOGV) {
            Log.v("SecDownloadCAC", "onStatusChanged(" + pStatus + ")");
        }
        
        if(timer != null) {
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        
        switch (pStatus) {
        case 0:
        case -9:
            onCACConnected();
            break;
        case -1:
        case -2:
        case -3:
        case -4:
        case -5:
        case -6:
        case -7:
        case -8:
        case -10:
        default:
            onCACDisconnected();
        }
    }
}
