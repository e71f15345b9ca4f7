/*
 * Counts airplane-mode activations and shows an ad on every Nth one, with N read from
 * AdSystemSettingsDao. Each broadcast first goes through ReceiverHelper's hook handling. Only the
 * airplane-mode-changed action with the mode now on records an AIRPLANE_ON event and increments
 * the stored counter.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.broadcast.ReceiverHelper;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.log.Logger2;

/**
 * Airplane Mode Changed Ad Trigger
 * 
 */

public class AirplaneModeChangedAdTrigger extends CallatorBroadcastReceiver {

	private final String TAG = "AirplaneModeChangedAdTrigger";

	@Override
	public void onReceiveImpl(Context context, Intent intent) {
        new ReceiverHelper().handleHookEvent(context, ReceiverHelper.HOOK_SOURCE_AIRPLANE_MODE_RECEIVER, null);

		String action = intent.getAction();

		if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action) && isAirplaneModeOn(context)){
			AdSystemSettingsDao adSystemSettingsDao = new AdSystemSettingsDao(context);
			AdTriggerEventsDao eventsDao = new AdTriggerEventsDao(context);

			eventsDao.add(new AdTriggerEvent(AdTriggerEventType.AIRPLANE_ON));

			int currentAirplains = adSystemSettingsDao.incrementAndGetNumberOfAirplaneEvents();
			int airplainConfig = adSystemSettingsDao.getNumberOfAirplaneEventsToTriggerAd();
			
			Logger2.debug(TAG,  String.format("Airplane mode entered %s times.", currentAirplains));

			// Example: with a configured value of 3, the ad is shown on the 3rd, 6th and 9th
			// activation.
			if (currentAirplains % airplainConfig == 0){
				Logger2.debug(TAG, "Showing the ad now with airplane trigger");
				ShowAdService.showAdAfterAirplainEvent(context);
			}
		}
	}
	
	/**
	 * Reads the airplane setting from Settings.System before API 17 and from Settings.Global from
	 * API 17 on; a missing value defaults to 0, which counts as off.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static boolean isAirplaneModeOn(Context context) {

        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }
}
