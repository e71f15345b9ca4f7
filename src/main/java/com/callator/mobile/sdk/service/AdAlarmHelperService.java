/*
 * Handles reschedule and ad-alarm intents on the background thread that IntentService provides.
 * The reschedule action re-arms every stored alarm. An ad-alarm intent carries the ad row ID in
 * its data; the ad is looked up, and depending on the filters and on whether the screen is on and
 * unlocked, it is shown directly, shown as a notification, or not shown. After an alarm for a
 * valid ad, the alarm is rescheduled for tomorrow or cancelled, and the wake lock of the wakeful
 * intent is released once handling ends.
 */
package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.callator.mobile.model.Ad;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.activity.AdActivity;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;
import com.callator.mobile.utils.screen.ScreenStateHelper;

import java.util.ArrayList;
import java.util.List;

public class AdAlarmHelperService extends IntentService {

    /**
     * Matched exactly in onHandleIntent, while alarm intents are recognised only by their action
     * suffix.
     */
    public static final String ACTION_RESCHEDULE_ALL = "com.callator.ACTION_RESCHEDULE_ALL";

    /**
     * TAG to be used in Logger
     */
    private static final String TAG = "AdAlarmHelperService";
    private static final String LOG_TAG = "AdAlarmHelperService";


    public AdAlarmHelperService() {
        super("AdAlarmHelperService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Logger2.debug(TAG, String.format("onHandleIntent: action=%s #adalr", action));

            if (ACTION_RESCHEDULE_ALL.equals(action)) {
                // reschedule all stored alarms
                AdAlarmScheduler.rescheduleAllAlarms();
            } else if (action.endsWith(".callator.ACTION_AD_ALARM")) {
                // the alarm arrives as a wakeful intent, so the wake lock has to be released once it is handled

                try {
                    // the last path segment of the intent data is the ad ID
                    handleAlarm(intent.getData().getLastPathSegment());
                } finally {
                    // Placed in finally so the wake lock is released even when parsing the ID or
                    // showing the ad throws.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            }
        }
    }

    /**
     * The argument must be a decimal row ID; anything else, null included, is logged by the
     * NumberFormatException handler, and no alarm is cancelled.
     */
    private void handleAlarm(String rowIdAndScenario) {
        try {
            long rowIdLong = Long.valueOf(rowIdAndScenario);

            final AdService service = new AdService(getApplicationContext());

            Ad ad = service.findAdByRowIds(rowIdLong);

            // An ad that no longer exists or fails AdAlarmScheduler.isStillValid has its alarm
            // cancelled in the else branch instead of being shown.
            if (ad != null && AdAlarmScheduler.isStillValid(ad)) { // if there is such ad and it is still valid => show it

                boolean isScreenInteractive = false;

                KeyguardManager km = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
                // The screen counts as usable only when it is interactive and the keyguard is not
                // restricting input, meaning it is on and unlocked.
                if (ScreenStateHelper.ScreenStateChecker.isInteractive(this)) {
                    if (!km.inKeyguardRestrictedInputMode()) {
                        isScreenInteractive = true;
                    }
                }

                boolean ignoreScreenInteraction = !isScreenInteractive;
                int ignoreFlags = 0x82;
                // Bit 16 is added only when the screen is not usable: a locked or off screen gives
                // 0x82 | 16 = 0x92 (146), and an unlocked screen gives 0x82 (130).
                ignoreFlags |= (ignoreScreenInteraction ? 16 : 0);

                // Filtering decides only whether the ad is shown; the alarm is rescheduled or
                // cancelled below whether or not the ad passed.
                if (passesFilters(ad, ignoreFlags)) {
                    // Notifications don't go through that boolean flag
                    if (NotificationUiHelper.isNotificationType(ad.getDisplayFormat())) {
                        Logger2.debug(TAG, String.format("Notification Ad format, showing campaign: %d #adalr", rowIdLong));
                        showAd(service, ad);
                    } else if (isScreenInteractive) {
                        Logger2.debug(TAG, String.format("Screen is available, showing campaign: %d #adalr", rowIdLong));
                        showAd(service, ad);
                    } else {
                        Logger2.debug(TAG, String.format("Screen is not available, displaying notification instead: %d #adalr", rowIdLong));

                        try {
                            // Ads that are not notifications get an intermediate notification in
                            // place of the ad screen while the screen is off or locked; nothing is
                            // shown if the application info is unavailable.
                            NotificationUiHelper.showIntermediateNotification(getApplicationContext(), ad);
                        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
                            e.printStackTrace();
                        }
                    }


                } else {
                    // ad did not pass the filters
                    Logger2.debug(TAG, String.format("Ad did not pass filtering: %d (ignoreFlags: %d) #adalr", rowIdLong, ignoreFlags));
                }

                // if the campaign should be shown again tomorrow, reschedule it
                // otherwise, cancel it
                if (AdAlarmScheduler.isValidTomorrow(ad)) {
                    Logger2.debug(TAG, String.format("Rescheduling alarm for ad for tomorrow: %d #adalr", rowIdLong));
                    AdAlarmScheduler.scheduleAlarm(ad, false);
                } else {
                    Logger2.debug(TAG, String.format("Canceling alarm for ad that is not valid tomorrow: %d #adalr", rowIdLong));
                    AdAlarmScheduler.cancelAlarm(rowIdLong);
                }

            } else {
                Logger2.debug(TAG, String.format("Canceling alarm for invalid ad: %d #adalr", rowIdLong));
                AdAlarmScheduler.cancelAlarm(rowIdLong);
            }
        } catch (NumberFormatException e) {
            Logger2.debug(TAG, String.format("Invalid action, can not parse campaign ID: %s #adalr", rowIdAndScenario));
            e.printStackTrace();
        }

    }

    private void showAd(AdService adService, Ad ad) {
        // The trigger context comes from the time-of-day event factory with a null argument and is
        // passed to the ad screen together with the ad's category, format, overlay size and ratio.
        AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterTimeOfDayEvent(null);

        AdDeliveryHelper.AdCategory adCategory = adService.getAdCategory(ad);

        AdActivity.showAdActivity(this, ad.getId(), adCategory, ad.getDisplayFormat(), adTriggerContext,
                ad.getOverlaySize(), ad.getRatio());
    }

    /**
     * Wraps the single ad in a list so the shared AdService.filterAds can be reused with trigger
     * type 17 and a null argument; the ad passes if the returned list is not empty.
     */
    private boolean passesFilters(Ad ad, int ignoreFlags) {
        AdService service = new AdService(this);
        List<Ad> adsList = new ArrayList<>();
        adsList.add(ad);
        return service.filterAds(new AdTriggerType(17), null, adsList, ignoreFlags).size() > 0;
    }
}
