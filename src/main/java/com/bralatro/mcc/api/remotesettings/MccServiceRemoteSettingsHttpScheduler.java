/*
 * Drives periodic remote settings refreshes for an MccService with a one-shot AlarmManager alarm
 * that re-arms itself. The constructor builds the PendingIntent for REFRESH_SETTINGS_ACTION,
 * cancels any alarm already set with it, and registers this receiver; scheduleRefresh arms the
 * first alarm. Each REFRESH delivery arms the next alarm from the stored last-check time and, with
 * a valid data connection, asks the service for a scheduled refresh. A MANUAL delivery calls the
 * service's refresh directly. shutdown cancels the alarm and unregisters the receiver.
 */
package com.bralatro.mcc.api.remotesettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Broadcast receiver that handles all remote settings refresh.
 *
 */
public class MccServiceRemoteSettingsHttpScheduler extends BroadcastReceiver {
	
	//*****************************************************************************
	//* Constants
	//*****************************************************************************
	
	public static final String REFRESH_SETTINGS_ACTION = "com.bralatro.mcc.api.remotesettings.REFRESH_SETTINGS_ACTION";
	/**
	 * No alarm uses this action; it reaches onReceive only when broadcast elsewhere.
	 */
	public static final String MANUAL_REFRESH_SETTINGS_ACTION = "com.bralatro.mcc.api.remotesettings.MANUAL_REFRESH_SETTINGS_ACTION";
	
	//*****************************************************************************
	//* Private Members
	//*****************************************************************************
	
	private PendingIntent mRefreshSettingsPendingIntent;
	private MccService mService;
	
	/**
	 * Wall-clock time in milliseconds of the alarm last armed; 0 until scheduleRefresh or a
	 * REFRESH delivery sets it.
	 */
	private long mNextRefreshTime = 0;
	
	//*****************************************************************************
	//* Constructor
	//*****************************************************************************
	
	public MccServiceRemoteSettingsHttpScheduler(MccService service) {
		mService = service;
		
		// Set up the pending intent
		Intent intent = new Intent(REFRESH_SETTINGS_ACTION);
		// onReceive compares this extra with its own package name and ignores refresh broadcasts
		// that carry a different one.
		intent.putExtra("package_name", service.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity each time,
		// so a cancel also clears alarms armed by an earlier scheduler instance.
		mRefreshSettingsPendingIntent = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Disable any old alarms
		AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mRefreshSettingsPendingIntent);
		
		// Set the receiver
		mService.registerReceiver(this, new IntentFilter(REFRESH_SETTINGS_ACTION));
		mService.registerReceiver(this, new IntentFilter(MANUAL_REFRESH_SETTINGS_ACTION));
	}

	//*****************************************************************************
	//* Scheduling
	//*****************************************************************************
	
	public void scheduleRefresh() {
		// The first alarm always fires five seconds out, whatever the stored last-check time.
		mNextRefreshTime = System.currentTimeMillis()+5000;
		
		AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mRefreshSettingsPendingIntent);
		am.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);
		
		long refreshTimeMilli = MccServiceSettings.getSettingsCheckDefault(mService);
		
		// refreshTimeMilli only feeds the log line below; a configured 300000 ms is under the
		// 600000 ms floor and is logged as 3600s.
		if (refreshTimeMilli < 10 * 60 * 1000) {
			// The settings check interval should never be lower than 10 minutes
			refreshTimeMilli = 1 * 60 * 60 * 1000; // 1h as sane default
		}
		
		String time = BralatroTools.utcToTimestamp(mNextRefreshTime);
		BralatroTools.log(getClass().getName(), "Scheduling first REFRESH_SETTINGS_ACTION alarm to fire @ " + time + " (" + (refreshTimeMilli/1000) + "s)");
	}
	
	public long syncTime(long now, long timeToSync) {
		if (timeToSync != 0) {
			// Rounds up to the next multiple strictly after now: now=125000, timeToSync=60000
			// gives (2+1)*60000=180000, and an exact 120000 still gives 180000. A zero period
			// returns now instead of dividing by zero.
			return ((now / timeToSync) + 1) * timeToSync;
		}
		return now;
	}
	
	//*****************************************************************************
	//* Shutdown / Onreceive
	//*****************************************************************************
	
	public final void shutdown() {
		// remove any alarms
		try {
			// Cancel and unregister sit in separate try blocks, so a failed cancel still lets the
			// receiver be unregistered.
			BralatroTools.log(getClass().getName(), "Un-scheduling all setting refresh alarms");
			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mRefreshSettingsPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// remove any receivers
		try {
			// unregisterReceiver throws if the receiver is not registered, so a repeated shutdown
			// is swallowed here.
			mService.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		long now = System.currentTimeMillis();
		
		try {
			BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
			
			String action = intent.getAction();
			
			// A broadcast without an action makes this call throw, and the outer catch logs it.
			if (action.equals(REFRESH_SETTINGS_ACTION) || action.equals(MANUAL_REFRESH_SETTINGS_ACTION)) {
				
				// Make sure the intent is from our own package
				String packageName = intent.getStringExtra("package_name");
				// A missing package_name extra passes this check and is handled as this package's
				// own.
				if (packageName != null && !context.getPackageName().equals(packageName)) {
					BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
				} else {
					if (action.equals(REFRESH_SETTINGS_ACTION)) {
						long refreshTimeMilli = MccServiceSettings.getSettingsCheckDefault(mService);
						
						// schedule next refresh from settings
						mNextRefreshTime = MccServiceRemoteSettingsHttpIntentService.getNextScheduledCheckTime(context);
						
						AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
						// The alarm is one-shot, so it is re-armed before the connection test and
						// the chain continues even when this round skips or fails the refresh.
						am.cancel(mRefreshSettingsPendingIntent);
						am.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);
						
						String time = BralatroTools.utcToTimestamp(mNextRefreshTime);
						if (MccServiceSettings.isCurrentDataConnectionValid(context)) {
							// perform refresh
							BralatroTools.log(getClass().getName(), "Scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + time + " (" + (refreshTimeMilli/1000) + "s)");
							performSettingsRefresh();
						} else {
							BralatroTools.log(getClass().getName(), "No data connection, scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + time + " (" + (refreshTimeMilli/1000) + "s)");
						}
					} else {
						// MANUAL_REFRESH_SETTINGS_ACTION
						mService.performSettingsRefresh();
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public void performSettingsRefresh() {
		mService.performScheduledSettingsRefresh();
	}
}
