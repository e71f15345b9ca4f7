/*
 * Counts charger disconnections and shows an ad on every Nth one. Broadcasts in the first minute
 * after boot are dropped before anything else, including the hook handling. After the hook, the
 * screen must be interactive and the keyguard must not be restricting input. Only
 * ACTION_POWER_DISCONNECTED then records a POWER_CONNECTED_DISCONNECTED event and advances the
 * counter.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.broadcast.ReceiverHelper;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.screen.ScreenStateHelper;

public class PowerConnectionAdTrigger extends CallatorBroadcastReceiver {
		
	private final String TAG = "PowerConnectionAdTrigger";

    /**
     * Ignore config - approx. 1 minute of uptime
     */
    private static final long BOOT_GRACE_PERIOD_MS = 60000L;
	
	@Override
    public void onReceiveImpl(final Context context, final Intent intent) {

        // ignore boot with charger
        final long uptime = SystemClock.elapsedRealtime();
        if (uptime < BOOT_GRACE_PERIOD_MS) {
            Logger2.debug(TAG, "Ignoring event as it is too close to boot");
            return;
        }

        new ReceiverHelper().handleHookEvent(context, ReceiverHelper.HOOK_SOURCE_CHARGER_RECEIVER, null);

        // only allow ads when the screen is interactive
        if (!ScreenStateHelper.ScreenStateChecker.isScreenInteractive(context)) {
            Logger2.debug(TAG, "Ignoring event as the screen is not in an interactive state");
            return;
        }

        // get the keyguard manager
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // if the keyguard is running then don't show our ad
        final boolean restricted = km.inKeyguardRestrictedInputMode();
        if (restricted) {
            Logger2.debug(TAG, "Ignoring event as the keyguard is running");
            return;
        }

        AdSystemSettingsDao adSystemSettingsDao = new AdSystemSettingsDao(context);
        AdTriggerEventsDao eventsDao = new AdTriggerEventsDao(context);

        //check to determine if Ad needs to show
        String action = intent.getAction();
        // Connect broadcasts pass the earlier checks and run the hook, but never change the
        // counter.
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)){
            eventsDao.add(new AdTriggerEvent(AdTriggerEventType.POWER_CONNECTED_DISCONNECTED));
            //increment and save counter of events
            int currentAction = adSystemSettingsDao.incrementAndGetNumberOfChargerEvents();
            int actionAdConfig = adSystemSettingsDao.getNumberOfChargerEventsToTriggerAd();

            Logger2.debug(TAG, String.format("Power charger connected/disconnected %s times.", currentAction));

            // Example: with a configured value of 2, the 2nd, 4th and 6th counted disconnect show
            // the ad; disconnects while locked or with the screen off are not counted.
            if (currentAction % actionAdConfig == 0){
                Logger2.debug(TAG, "Showing the ad now with charger trigger");
                ShowAdService.showAdAfterPowerChargerEvent(context);
            }
        }
	}
}
