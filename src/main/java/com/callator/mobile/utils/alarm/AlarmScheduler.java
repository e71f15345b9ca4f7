/*
 * Abstracts alarm scheduling behind two calls; the KitKat implementation honours delivery windows,
 * while the legacy one ignores them.
 */
package com.callator.mobile.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;

public interface AlarmScheduler {

	public void scheduleWindow(AlarmManager alarmManager,
			int type, long triggerAtTime, long windowLengthMillis, PendingIntent operation);
	
	public void scheduleAlarm(AlarmManager alarmManager, int type,
			long triggerAtTime, PendingIntent operation);
	
}
