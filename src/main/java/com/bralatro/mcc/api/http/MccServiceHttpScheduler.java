/*
 * Drives periodic sending with an AlarmManager alarm that broadcasts SEND_DATA_ACTION back to this
 * receiver, which is registered on the owning MccService. Each alarm that arrives first re-arms
 * itself from MccServiceHttpIntentService.getNextScheduledCheckTime. Then, if the data connection
 * is valid, it asks the service for either a registration check or a full HTTP refresh. The
 * constructor registers the receiver and cancels any pending alarm, scheduleSendData starts the
 * chain, and shutdown cancels the alarm and unregisters.
 */
package com.bralatro.mcc.api.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceHttpScheduler extends BroadcastReceiver {
	
	private MccService mService;
	
	/**
	 * Built once with request code 0 and FLAG_UPDATE_CURRENT, so every cancel and set call in this
	 * class targets the same single alarm.
	 */
	private PendingIntent mSendDataPendingIntent;
	
	public static final String SEND_DATA_ACTION = "com.bralatro.mcc.api.MccServiceScheduler.SEND_DATA";
	
	public MccServiceHttpScheduler(MccService service) {
		mService = service;
		
		mService.registerReceiver(this, new IntentFilter(SEND_DATA_ACTION));
		Intent intent;
		intent = new Intent(SEND_DATA_ACTION);
		// The package name lets onReceive discard the same action when it is broadcast by another
		// app's copy of this scheduler.
		intent.putExtra("package_name", mService.getPackageName());
		mSendDataPendingIntent = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		// Clears any alarm left over from an earlier instance, so nothing fires until
		// scheduleSendData is called.
		alarmManager.cancel(mSendDataPendingIntent);
	}
		
	public void scheduleSendData(long timeFromNow) {
		try {
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
			
			// Set first alarm for 1 sec after call
			timeFromNow += 1000L;
			// Because of the extra second, a delay of 0 fires one second from now. The log line
			// reports the configured sending interval, not this delay.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeFromNow, mSendDataPendingIntent);
	
			String timestamp = BralatroTools.utcToTimestamp(System.currentTimeMillis() + timeFromNow);
			BralatroTools.log(getClass().getName(), "Scheduling first SEND_DATA alarm to fire @ " + timestamp + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		try {
			// Unregistering a receiver that is not registered throws, and catching that here lets
			// shutdown be called more than once.
			mService.unregisterReceiver(this);
		} catch (Exception e) { /* May not be registered */ }
	}
	
	/**
	 * Called when a SEND_DATA alarm is signalled 
	 */	
	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
		
		if (intent.getAction().equals(SEND_DATA_ACTION)) {
			String packageName = intent.getStringExtra("package_name");
			// A missing package extra is treated as local and is handled normally.
			if (packageName != null && !context.getPackageName().equals(packageName)) {
				// Received a message from another app's MccService scheduled call so IGNORE
				BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
			} else {
				// Schedule next refresh
				long time = MccServiceHttpIntentService.getNextScheduledCheckTime(context);
				// Re-arming happens before the connection check, so the alarm chain continues even
				// when this round is skipped for lack of a data connection.
				AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(mSendDataPendingIntent);
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, mSendDataPendingIntent);
				
				String timestamp = BralatroTools.utcToTimestamp(time);
				if (MccServiceSettings.isCurrentDataConnectionValid(context)) {
					// Log schedule message
					BralatroTools.log(getClass().getName(), "Scheduling next SEND_DATA alarm to fire @ " + timestamp + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");
					
					// Kick off a refresh
					if (MccServiceSettings.isMonitoringDisabled(mService)) {
						// When monitoring is disabled, only the registration check runs instead of
						// a full HTTP refresh.
						performRegistrationCheck();
					} else {
						performHttpRefresh();
					}
				} else {
					BralatroTools.log(getClass().getName(), "No data connection, scheduling next SEND_DATA alarm to fire @ " + timestamp + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");
				}
			}
		}
	}
	
	public void performRegistrationCheck() {
		mService.performScheduledRegistrationCheck();
	}
	
	public void performHttpRefresh() {
		mService.performScheduledHttpRefresh();
	}
	
	public boolean isRefreshing() {
		return mService.isRefreshing();
	}
}
