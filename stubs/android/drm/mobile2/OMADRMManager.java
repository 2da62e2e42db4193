/*
 * Stand-in for the vendor's OMA DRM v2 agent (android.drm.mobile2), used by CDHandlerThread and
 * CDDrmHandler. No OMA DRM v2 agent exists on this host, so every call refuses with
 * OMADRMException.
 */
package android.drm.mobile2;

import java.io.IOException;

public class OMADRMManager {
    private OMADRMManager() {
    }

    private static OMADRMException noAgent() {
        return new OMADRMException("no OMA DRM v2 agent on this device");
    }

    public static OMADRMManager getInstance() throws OMADRMException {
        throw noAgent();
    }

    public String convertDM2DCF(String path) throws OMADRMException, IOException {
        throw noAgent();
    }

    public String getMimeType(String path) throws OMADRMException, IOException {
        throw noAgent();
    }

    public int[] getDrmFileInfo(String path) throws OMADRMException, IOException {
        throw noAgent();
    }

    public void addDrmFile(String path) throws OMADRMException, IOException {
        throw noAgent();
    }

    public int GetPermissionType(String path) throws OMADRMException, IOException {
        throw noAgent();
    }

    public int hasValidRights(String path, int permissionType) throws OMADRMException, IOException {
        throw noAgent();
    }

    public void cancelRoapProcess() throws OMADRMException {
        throw noAgent();
    }
}
