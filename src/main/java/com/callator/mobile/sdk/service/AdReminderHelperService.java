package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;

public class AdReminderHelperService extends IntentService {

    public static final String ACTION_RESCHEDULE_ALL = "com.callator.ACTION_RESCHEDULE_ALL";

    /**
     * TAG to be used in Logger
     */
    private static final String TAG = "AdAlarmHelperService";
    private static final String LOG_TAG = "AdAlarmHelperService";


    public AdReminderHelperService() {
        super("AdAlarmHelperService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Logger2.debug(TAG, String.format("onHandleIntent: action=%s #adalr", action));


            // Matched by suffix like the alarm action; a null action would throw here.
            if (action.endsWith(".callator.ACTION_AD_REMINDER")) {
                // the reminder arrives as a wakeful intent, so the wake lock has to be released once it is handled

                try {
                    // the last path segment of the intent data is the ad ID
                    showReminder(intent.getData().getLastPathSegment());
                } finally {
                    // Always releases the wake lock of the wakeful intent, even if parsing or
                    // display throws.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            }
        }
    }

    private void showReminder(String rowIdAndScenario) {
        try {
            // A non-numeric segment is logged and no reminder is shown.
            long rowIdLong = Long.valueOf(rowIdAndScenario);

            final AdService service = new AdService(getApplicationContext());

            Ad ad = service.findAdByRowIds(rowIdLong);

            // Unlike the alarm path, no validity, screen or filter check is applied; any stored ad
            // gets a notification reminder.
            if (ad != null) {// if there is such ad => show it
                // show notification reminder
                try {
                    NotificationUiHelper.showIntermediateNotification(getApplicationContext(), ad);
                } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        } catch (NumberFormatException e) {
            Logger2.debug(TAG, String.format("Invalid action, can not parse campaign ID: %s #adalr", rowIdAndScenario));
            e.printStackTrace();
        }

    }

}
