/*
 * Cancels a running OMA DRM ROAP process at most once. A successful cancel sets cancelFlag. After
 * that, or with no manager held, or when cancelling throws, it returns false.
 */
package com.sec.android.providers.downloads;

import android.drm.mobile2.OMADRMException;
import android.drm.mobile2.OMADRMManager;

public class CDDrmHandler {
    
    OMADRMManager mDrmManager;
    boolean cancelFlag;
    
    public boolean CancelRoapProcess() {
        
        if(mDrmManager != null && !cancelFlag) {
        
            try {
                mDrmManager.cancelRoapProcess();
               cancelFlag = true;
            } catch(OMADRMException exc) {
               exc.printStackTrace();
               return false;
            }
            return true;
        }
        return false;
    }

}
