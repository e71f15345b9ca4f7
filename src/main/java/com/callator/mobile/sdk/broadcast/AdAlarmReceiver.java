package com.callator.mobile.sdk.broadcast;

import android.content.Context;
import android.content.Intent;

import com.callator.mobile.sdk.service.AdAlarmHelperService;
import com.callator.mobile.sdk.service.AdReminderHelperService;

/**
 * Hands ad alarms and reminders to their services as wakeful intents.
 */
public class AdAlarmReceiver extends WakefulCallatorBroadcastReceiver {

    @Override
    protected void onReceiveImpl(Context context, Intent intent) {
        Class<?> service = intent.getAction().endsWith(".callator.ACTION_AD_REMINDER")
                ? AdReminderHelperService.class : AdAlarmHelperService.class;
        startWakefulService(context, new Intent(intent).setClass(context, service));
    }
}
