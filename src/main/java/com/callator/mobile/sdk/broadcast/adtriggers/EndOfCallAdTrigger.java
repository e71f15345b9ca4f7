/*
 * On every broadcast, runs ReceiverHelper's hook handling under the end-of-call tag and logs the
 * telephony state extra. It then starts EOCService with a new intent that carries none of the
 * broadcast's extras.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.broadcast.ReceiverHelper;
import com.callator.mobile.sdk.service.ad.EOCService;
import com.callator.mobile.utils.log.Logger2;

public class EndOfCallAdTrigger extends CallatorBroadcastReceiver {

	@Override
	public void onReceiveImpl(Context context, Intent intent) {
        new ReceiverHelper().handleHookEvent(context, ReceiverHelper.HOOK_SOURCE_EOC_RECEIVER, null);

		// get information on call state
		Intent eocService = new Intent(context, EOCService.class);
        Logger2.info("PhoneStateReceiver", intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        context.startService(eocService);
	}
}
