package com.callator.mobile.sdk.permissions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.os.ResultReceiver;

import com.callator.mobile.sdk.activity.CallatorPermissionActivity;

/**
 * Class which provides methods to launch Callator permission activity.
 */
class PermissionActivityLauncher {
    
    /**
     * The method launches the permission activity for the given permissions.
     * Title and message are not passed to the activity.
     */
    public static void launchPermissionActivity(Context context, String[] permissions, int requestCode, String title,
            String message, ResultReceiver resultReceiver) {
        
        Intent permissionIntent = new Intent(context, CallatorPermissionActivity.class);
        permissionIntent.putExtra("request_code", requestCode);
        // Title and message are not put in the intent; only the request code, the permissions and
        // the receiver reach the activity.
        permissionIntent.putExtra("permissions_array", permissions);
        permissionIntent.putExtra("result_receiver", resultReceiver);
        // NEW_TASK is required because the context may not be an Activity, for example a service
        // or the application.
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(permissionIntent);
        
    }
    
}
