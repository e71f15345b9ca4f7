package com.bralatro.mcc.api.remotesettings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * IntentService which performs a settings check.
 * 
 */
public class MccServiceRemoteSettingsHttpIntentService extends IntentService {
	
	/**
	 * Boolean extra; when absent the check counts as manual and the last-check timestamp is
	 * neither consulted nor stored.
	 */
	public static final String IS_SCHEDULED_SETTINGS_CHECK_EXTRA = "is_scheduled_settings_check_extra";
	
	//*****************************************************************************
	//* Variables & Constants
	//*****************************************************************************
	
	public static boolean isRunning = false;
	
	//*****************************************************************************
	//* Constructor and Service Entry Point
	//*****************************************************************************
	
	public MccServiceRemoteSettingsHttpIntentService() {
		// The name only labels the IntentService worker thread.
		super("MccServiceRemoteSettingsHttpIntentService");
	}
	
	public MccServiceRemoteSettingsHttpIntentService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so this flag mainly guards
		// against the thread variant running a check at the same moment.
		try {			
			// Skip if a settings check is already running
			if (isRunning) {
				return;
			}
			
			boolean isScheduledSettingsCheck = intent.getBooleanExtra(IS_SCHEDULED_SETTINGS_CHECK_EXTRA, false);
			
			// Mark the service as running.
			isRunning = true;
			
			BralatroTools.log(getClass().getName(), "Starting settings check intent service (scheduled=" + isScheduledSettingsCheck + ") ...");
			
			// Update the settings object
			MccServiceSettings.updateSettings(this);
			
			// Initiate Settings Check
			MccServiceRemoteSettingsHttpThread.performSettingsCheck(this, isScheduledSettingsCheck);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// Reached on every path, including the early return and any exception, so the flag never
		// stays set.
		isRunning = false;
	}
	
	//*****************************************************************************
	//* Public Static Methods
	//*****************************************************************************
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Returns true when no check was ever stored or the interval has elapsed; any exception yields
	 * false.
	 */
	public static boolean isNextScheduledCheckDue(Context context) {
		boolean isCheckDue = false;
		
		try {
			// Get the last settings check timestamp
			long lastSettingsCheckTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_settings_check_timestamp", 0);
			long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
			// Intervals under 10 minutes (600000 ms), including zero or negative, are replaced by
			// 1 hour (3600000 ms).
			if (settingsCheckInterval < 10 * 60 * 1000) {
				// The settings check interval should never be lower than 10 minutes
				settingsCheckInterval = 1 * 60 * 60 * 1000; // 1h as sane default
			}
			
			// Compare with current time
			long timeSinceLastSettingsCheck = System.currentTimeMillis() - lastSettingsCheckTimestamp;
			
			// A timestamp of 0 means never checked or cleared by resetLastSendingTimestamp.
			if (lastSettingsCheckTimestamp == 0 || timeSinceLastSettingsCheck > settingsCheckInterval) {
				// We are overdue for a settings check
				isCheckDue = true;
			} else {
				// No settings check due now
				isCheckDue = false;
			}
		} catch (Exception e) {
		}
		
		return isCheckDue;
	}
	
	/**
	 * Returns an absolute wall-clock time in ms; the fallback of 86400000 is a duration, not a
	 * timestamp, and is returned only if an exception occurs.
	 */
	public static long getNextScheduledCheckTime(Context context) {
		long nextScheduledCheckTime = 1 * 24 * 60 * 60 * 1000; // Fallback value
		
		try {
			// Get the last settings check timestamp
			long lastSettingsCheckTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_settings_check_timestamp", 0);
			long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
			if (settingsCheckInterval < 10 * 60 * 1000) {
				// The settings check interval should never be lower than 10 minutes
				settingsCheckInterval = 1 * 60 * 60 * 1000; // 1h as sane default
			}
			
			// Compare with current time
			long timeSinceLastSettingsCheck = System.currentTimeMillis() - lastSettingsCheckTimestamp;
			
			// Overdue checks run after min(1h, interval); with the 10-minute floor this is between
			// 10 and 60 minutes from now.
			if (lastSettingsCheckTimestamp == 0 || timeSinceLastSettingsCheck > settingsCheckInterval) {
				// We are overdue for a settings check, schedule it within the next hour at most
				nextScheduledCheckTime = System.currentTimeMillis() + Math.min(60 * 60 * 1000, settingsCheckInterval);
			} else if (timeSinceLastSettingsCheck < settingsCheckInterval) {
				// We have not reached the settings check time yet, calculate next
				nextScheduledCheckTime = System.currentTimeMillis() + Math.max(60 * 1000, settingsCheckInterval - timeSinceLastSettingsCheck);
			}
		} catch (Exception e) {
		}
		
		return nextScheduledCheckTime;
	}
}
