/*
 * Schedules alarms through AlarmManager, passing windowed requests to setWindow and plain requests
 * to set.
 */
package com.callator.mobile.utils.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;

class KitKatAlarmScheduler implements AlarmScheduler {

	private static final String TAG = "KitKatAlarmApis";

	public KitKatAlarmScheduler() {
	}

	/**
	 * TargetApi only silences lint; setWindow first exists at API 19, so this class must not be
	 * used on older platforms.
	 */
	@Override
	@TargetApi(19)
	public void scheduleWindow(
			AlarmManager alarmManager, int type, long triggerAtTime,
			long windowLengthMillis, PendingIntent operation) {

		alarmManager.setWindow(type, triggerAtTime, windowLengthMillis,
				operation);
	}
	
	@Override
	public void scheduleAlarm(AlarmManager alarmManager, int type,
			long triggerAtTime, PendingIntent operation) {
		
		alarmManager.set(type, triggerAtTime, operation);
	}
	
}
