/*
 * Schedules alarms on platforms without setWindow, sending both windowed and plain requests
 * through AlarmManager.set.
 */
package com.callator.mobile.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;

class LegacyAlarmScheduler implements AlarmScheduler {

	private static final String TAG = "LegacyAlarmApis";

	public LegacyAlarmScheduler() {
	}

	@Override
	public void scheduleWindow(
			AlarmManager alarmManager, int type, long triggerAtTime,
			long windowLengthMillis, PendingIntent operation) {
		
		// windowLengthMillis is dropped, so this call behaves the same as scheduleAlarm.
		alarmManager.set(type, triggerAtTime, operation);
	}
	
	@Override
	public void scheduleAlarm(AlarmManager alarmManager, int type,
			long triggerAtTime, PendingIntent operation) {
		
		alarmManager.set(type, triggerAtTime, operation);
	}
}
