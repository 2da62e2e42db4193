/*
 * Stand-in for the vendor's OMA DRM v2 agent failure (android.drm.mobile2).
 */
package android.drm.mobile2;

public class OMADRMException extends Exception {
    public OMADRMException(String message) {
        super(message);
    }
}
