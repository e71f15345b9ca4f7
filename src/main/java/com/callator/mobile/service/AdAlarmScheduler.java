package com.callator.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callator.mobile.model.Ad;
import com.callator.mobile.model.DayPart;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.broadcast.AdAlarmReceiver;
import com.callator.sdk.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Alarms of time-of-day ads: each fires at the earliest day part start of the ad, keyed by its
 * campaign id (the last path segment of the alarm intent's data), while the ad is valid.
 */
public final class AdAlarmScheduler {

    private static Context context;

    private AdAlarmScheduler() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static boolean hasNotification(Ad ad) {
        return !ad.findTriggerTypesById(AdTriggerType.VALUE_TIME_OF_DAY).isEmpty();
    }

    public static boolean isStillValid(Ad ad) {
        return ad.isValidOnDate(Calendar.getInstance());
    }

    public static boolean isValidTomorrow(Ad ad) {
        Calendar time = nextAlarmTime(ad, false);
        return time != null && ad.isValidOnDate(time);
    }

    public static void scheduleAlarm(Ad ad) {
        scheduleAlarm(ad, true);
    }

    /**
     * @param today whether the alarm may still fire today; otherwise it fires tomorrow
     */
    public static void scheduleAlarm(Ad ad, boolean today) {
        if (hasNotification(ad)) {
            Calendar time = nextAlarmTime(ad, today);
            if (time != null && ad.isValidOnDate(time)) {
                alarmManager().set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent(ad.getCampaignId()));
            }
        }
    }

    /**
     * Schedules a notification reminder of the ad, callator_delay_since_last_reminder seconds from now.
     */
    public static void scheduleReminder(Ad ad) {
        Intent intent = new Intent(context.getPackageName() + ".callator.ACTION_AD_REMINDER",
                Uri.parse("callator://reminder/" + ad.getCampaignId()), context, AdAlarmReceiver.class);
        long delay = TimeUnit.SECONDS.toMillis(context.getResources().getInteger(R.integer.callator_delay_since_last_reminder));
        alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarm(long campaignId) {
        alarmManager().cancel(alarmIntent(campaignId));
    }

    public static void onAdDeleted(Ad ad) {
        cancelAlarm(ad.getCampaignId());
    }

    public static void rescheduleAllAlarms() {
        for (Ad ad : new AdService(context).getAllAds()) {
            scheduleAlarm(ad);
        }
    }

    public static void cancelAll() {
        for (Ad ad : new AdService(context).getAllAds()) {
            cancelAlarm(ad.getCampaignId());
        }
    }

    /**
     * @return today's (if allowed and still ahead) or tomorrow's earliest day part start, or null
     *         for an ad without day parts
     */
    static Calendar nextAlarmTime(Ad ad, boolean today) {
        Integer minutes = null;
        for (DayPart dayPart : ad.getDayParts()) {
            if (minutes == null || dayPart.getStart() < minutes) {
                minutes = dayPart.getStart();
            }
        }
        if (minutes == null) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (!today || !time.after(now)) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time;
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarmIntent(long campaignId) {
        Intent intent = new Intent(context.getPackageName() + ".callator.ACTION_AD_ALARM",
                Uri.parse("callator://alarm/" + campaignId), context, AdAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
