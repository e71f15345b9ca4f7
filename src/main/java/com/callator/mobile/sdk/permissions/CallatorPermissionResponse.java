package com.callator.mobile.sdk.permissions;

import android.content.pm.PackageManager;

/**
 * Outcome of a permission request.
 */
public class CallatorPermissionResponse {

    private final int[] grantResults;

    public CallatorPermissionResponse(String[] permissions, int[] grantResults, int resultCode) {
        this.grantResults = grantResults;
    }

    /**
     * True when there is at least one result and every result is a grant.
     */
    public boolean isGranted() {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
