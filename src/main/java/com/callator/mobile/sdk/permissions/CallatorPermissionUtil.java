package com.callator.mobile.sdk.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * the class with permission check methods.
 */
public class CallatorPermissionUtil {
    
    /**
     * The method checks if application has given permissions.
     *
     * @return true if app has all given permissions, false otherwise
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        // An empty array leaves this true, so no permissions means "all granted".
        boolean allPermissionsGranted = true;
        // Runtime permission checks exist only from API 23 (M); on older levels install-time
        // grants are assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // The loop stops at the first permission that is not granted, so the result is
                // false as soon as any one is missing.
                allPermissionsGranted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                if (!allPermissionsGranted) {
                    break;
                }
            }
        } else {
            // permission when < API LVL 23 is automatically granted
            allPermissionsGranted = true;
        }
        return allPermissionsGranted;
    }
    
    /**
     * The method checks if application has given permission.
     *
     * @return true if given permission is granted, false otherwise
     */
    public static boolean hasPermission(Context context, String permission) {
        // Convenience overload that wraps the single permission in a one-element array.
        return hasPermission(context, new String[] { permission });
    }
    
}
