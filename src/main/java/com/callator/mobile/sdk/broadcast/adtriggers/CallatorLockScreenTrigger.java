/*
 * On ACTION_SCREEN_OFF with an ACTIVE account, runs ReceiverHelper's hook handling and then asks
 * ShowAdService for the lock-screen ad; any other action is ignored.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.content.Context;
import android.content.Intent;

import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.broadcast.ReceiverHelper;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.log.Logger2;

/**
 * CallatorLockScreenTrigger receiver
 * This will send an ad request
 *
 */
public class CallatorLockScreenTrigger extends CallatorBroadcastReceiver {

    public static final String TAG = CallatorLockScreenTrigger.class.getSimpleName();
    @Override
	public void onReceiveImpl(Context context, Intent intent) {

        if  (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // The status check comes before the hook call here, so inactive accounts skip the
            // shared hook work on screen-off.
            if (!CallatorService.getStatus(context).getAccountStatus().equals(AccountStatus.ACTIVE)) {
                Logger2.info(TAG, "Account is not ACTIVE. Skipping event.");
                return;
            }

            new ReceiverHelper().handleHookEvent(context, ReceiverHelper.HOOK_SOURCE_LOCK_RECEIVER, null);
            ShowAdService.showAdAfterLockScreenEvent(context);
        }
	}


}
