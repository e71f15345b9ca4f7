/*
 * Keeps one repeating, non-waking wall-clock alarm that broadcasts the background-monitor-disabled
 * reminder action. The PendingIntent is built once and reused, so schedule replaces any earlier
 * alarm and shutdown cancels it. The constructor also cancels any alarm left by an earlier
 * instance with the same intent.
 */
package com.bralatro.mcc.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceReminderScheduler {
    public static final String BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION = "com.bralatro.mcc.api.MccService.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION";

    private MccService mService;

    /*
        The pending intent used for the reminder alarm
     */
    private PendingIntent mReminderPendingIntent;

    public MccServiceReminderScheduler(MccService service) {
        mService = service;

        mReminderPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        //Clear the reminder alarm on init
        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mReminderPendingIntent);
    }

    /**
     * The first firing and the repeat period are both duration ms. RTC does not wake the device,
     * so a firing due while it sleeps is delivered when it next wakes. Failures are logged, not
     * thrown.
     */
    public void schedule(long duration) {
        try {
            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);

            //Un-schedule
            alarmManager.cancel(mReminderPendingIntent);

            //Reschedule
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + duration, duration, mReminderPendingIntent);

            // The logged time is computed from a second clock read, so it can differ slightly from
            // the scheduled time.
            String timestamp = BralatroTools.utcToTimestamp(System.currentTimeMillis() + duration);
            BralatroTools.log(getClass().getName(), "Scheduling BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION alarm to fire @ " + timestamp + " (" + duration/1000 + "s)");
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void shutdown() {
        try {
            //Un-schedule the alarm
            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mReminderPendingIntent);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
