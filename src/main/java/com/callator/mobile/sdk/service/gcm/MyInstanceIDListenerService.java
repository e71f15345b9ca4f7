/*
 * When the Instance ID token is refreshed, starts GcmRegistrationIntentService with the wipe flag
 * set. That clears the stored token and registration state, so a new token is requested and sent
 * to the backend.
 */
package com.callator.mobile.sdk.service.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.callator.mobile.utils.log.Logger2;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "MyInstanceIDListenerService:Gcm";

    @Override
    public void onTokenRefresh()
    {
        Logger2.debug(TAG, "onTokenRefresh()");

        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        intent.putExtra(GcmRegistrationIntentService.EXTRA_WIPE, true);

        startService(intent);
    }
}
