/*
 * Shows at most one ad per roaming stretch. On a connectivity change with an ACTIVE account, a
 * connected mobile network that is roaming records a ROAMING event and shows the ad once, guarded
 * by a stored consumed flag. A later connected non-roaming mobile network clears the flag, so the
 * next roaming connection can trigger again. Wi-Fi connections and disconnected states leave the
 * flag as it is, and this receiver never calls ReceiverHelper.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.DeviceInfo;
import com.callator.mobile.utils.log.Logger2;

/**
 * Broadcast receiver responsible for catching network type change-events
 */
public class RoamingAdTrigger extends CallatorBroadcastReceiver {

    private final String TAG = "RoamingAdTrigger";

    @Override
    public void onReceiveImpl(final Context context, final Intent intent) {

        if (!CallatorService.getStatus(context).getAccountStatus().equals(AccountStatus.ACTIVE)) {
            Logger2.info(TAG, "Account is not ACTIVE. Skipping event.");
            return;
        }

        AdSystemSettingsDao adSystemSettingsDao = new AdSystemSettingsDao(context);
        AdTriggerEventsDao eventsDao = new AdTriggerEventsDao(context);

        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // With no active network there is nothing to classify, and the roaming flag is left
            // unchanged.
            if (netInfo == null) {
                Log.w(TAG, "Null network info object");
                return;
            }

            //proceed only if we are using mobile-data
            if (netInfo.isConnected() && DeviceInfo.isMobileNetworkType(netInfo.getType())) {
                //check if we've roamed onto mobile network
                if (netInfo.isRoaming()) {
                    //check if we've already consumed this roaming event
                    if (!adSystemSettingsDao.isRoamingEventConsumed()) {
                        Logger2.debug(TAG, "Connected to roaming mobile data. Setting flag, attempting to show ad.");
                        //will NOT attempt to show ad until next 'roaming'->'non-roaming' toggle
                        adSystemSettingsDao.setRoamingEventConsumed(true);
                        // The event is recorded and the ad requested only after the flag is
                        // stored, so a failure here does not cause a retry on the next broadcast
                        // while still roaming.
                        eventsDao.add(new AdTriggerEvent(AdTriggerEventType.ROAMING));
                        ShowAdService.showAdAfterRoamingEvent(context);
                    } else {
                        Logger2.debug(TAG, "Connected to roaming mobile data. Flag already set. Skipping.");
                    }
                } else {
                    //we've roamed off of the mobile network
                    Logger2.debug(TAG, "Connected to non-roaming mobile data. Wiping flag if necessary.");
                    // Cleared only when set, so repeated non-roaming broadcasts do not write the
                    // flag again.
                    if (adSystemSettingsDao.isRoamingEventConsumed()) adSystemSettingsDao.setRoamingEventConsumed(false);
                }

            }

        }
    }
}
