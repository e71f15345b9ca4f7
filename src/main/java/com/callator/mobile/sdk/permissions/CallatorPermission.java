package com.callator.mobile.sdk.permissions;

import android.content.Context;

/**
 * Entry point for runtime permission requests.
 */
public class CallatorPermission {

    public static CallatorPermissionRequest getPermission(Context context, String[] permissions, int requestCode,
            String title, String rationale) {
        return new CallatorPermissionRequest(context, permissions, requestCode, title, rationale);
    }
}
