package com.callator.mobile.sdk.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

/**
 * Class encapsulating the request for permission granted or denied by the user.
 */
public class CallatorPermissionRequest {
    
    Context context;
    String[] permissions;
    String title;
    String message;
    int requestCode;
    CallatorPermissionResponse response;
    
    /**
     * Main constructor
     *
     * @param permissions
     *            array of required permissions
     */
    public CallatorPermissionRequest(final Context context, final String[] permissions, final int requestCode,
            final String title, final String message) {
        super();
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.title = title;
        this.message = message;
    }
    
    /**
     * Executes saved request in synchronous call. On SDK version < 23 ignores the request and returns response with
     * granted permissions.
     *
     * @throws InterruptedException
     *             when waiting for the result of the request.
     */
    public CallatorPermissionResponse call() throws InterruptedException {
        
        // Only a missing permission launches the activity; when all are already granted, no UI is
        // shown and the response is built locally.
        if (!CallatorPermissionUtil.hasPermission(context, permissions)) {
            final Object lock = new Object();
            final boolean[] done = { false };

            PermissionActivityLauncher.launchPermissionActivity(context, permissions, requestCode, title, message,
                    new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            
                            // The activity is expected to fill these two keys; if the bundle is
                            // null this throws inside the callback and the waiting thread is never
                            // notified.
                            int[] grantResults = resultData.getIntArray("grant_result");
                            String[] permissionsResults = resultData
                                    .getStringArray("permissions_array");
                            
                            // The field is assigned before notifyAll so the woken caller reads the
                            // new response when it returns.
                            response = new CallatorPermissionResponse(permissionsResults, grantResults, resultCode);
                            
                            // Notify the thread that is waiting for the result
                            synchronized (lock) {
                                done[0] = true;
                                lock.notifyAll();
                            }
                        }
                    });

            // Put the thread waiting for the result
            synchronized (lock) {
                // The flag guards wait(), so a notify that fires before this point, or a
                // spurious wakeup, does not hang the caller or return a stale response.
                while (!done[0]) {
                    lock.wait();
                }
            }
        } else {
           // A single PERMISSION_GRANTED entry stands for every requested permission, and
           // requestCode is passed where the activity path passes resultCode.
           response =  new CallatorPermissionResponse(permissions, new int[] { PackageManager.PERMISSION_GRANTED },
                    requestCode);
        }
        return response;
    }
    
    /**
     * Executes saved request in asynchronous call. On SDK version < 23 ignores the request and passes a response with
     * granted permissions to the callback.
     */
    public void enqueue(final CallatorPermissionResultCallback callback) {
        if (!CallatorPermissionUtil.hasPermission(context, permissions)) {
            PermissionActivityLauncher.launchPermissionActivity(context, permissions, requestCode, title, message,
                    new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            
                            int[] grantResults = resultData.getIntArray("grant_result");
                            String[] permissionsResults = resultData
                                    .getStringArray("permissions_array");

                            response = new CallatorPermissionResponse(permissionsResults, grantResults, resultCode);
                            // The callback gets its own response instance, while the field keeps a
                            // second one with the same data.
                            callback.onComplete(new CallatorPermissionResponse(permissionsResults, grantResults,
                                    resultCode));
                        }
                    });

        } else {
            callback.onComplete(new CallatorPermissionResponse(permissions,
                    new int[] { PackageManager.PERMISSION_GRANTED }, requestCode));
        }
    }
    
}
