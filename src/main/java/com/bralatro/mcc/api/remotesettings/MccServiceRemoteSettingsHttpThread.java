package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Implements a Thread which should perform a settings check.
 * 
 */
public class MccServiceRemoteSettingsHttpThread extends Thread {
	
	//*****************************************************************************
	//* Constants
	//*****************************************************************************
	
	private static final String TAG = "MccServiceRemoteSettingsHttpThread";
	
	//*****************************************************************************
	//* Variables & Constants
	//*****************************************************************************
	
	private Context mContext = null;
	/**
	 * Scheduled checks honour and update the stored last-check timestamp; manual ones do neither.
	 */
	private boolean mIsScheduledSettingsCheck = false;
	
	/**
	 * Shared with the static performSettingsCheck, which clears it when done; it is a plain
	 * static, not volatile, so threads may not see each other's updates.
	 */
	public static boolean isRunning = false;
	
	//*****************************************************************************
	//* Constructor and Thread Entry Point
	//*****************************************************************************
	
	public MccServiceRemoteSettingsHttpThread(Context context) {
		mContext = context;
		mIsScheduledSettingsCheck = false;
	}
	
	public MccServiceRemoteSettingsHttpThread(Context context, boolean isScheduledSettingsCheck) {
		mContext = context;
		mIsScheduledSettingsCheck = isScheduledSettingsCheck;
	}
	
	@Override
	public void run() {
		try {			
			// Skip if a settings check is already running
			if (isRunning) {
				return;
			}
			
			// Mark the thread as running.
			isRunning = true;
			
			// The static call below sets and clears the flag itself.
			performSettingsCheck(mContext, mIsScheduledSettingsCheck);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		
		isRunning = false;
	}
	
	//*****************************************************************************
	//* Public Static Methods
	//*****************************************************************************
	
	public static void performSettingsCheck(Context context, boolean isScheduledSettingsCheck) {
		// Set here as well so direct callers, such as the intent service, are also covered.
		isRunning = true;
		
		boolean settingsUpdated = performSettingsCheck(context, isScheduledSettingsCheck, false);
		boolean settingsDevUpdated = false;
		if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.USE_MCCCOLLECTDEV) {
			// The dev check runs only when both debug flags are on, and never reads or writes the
			// check timestamp.
			settingsDevUpdated = performSettingsCheck(context, isScheduledSettingsCheck, true);
		}
		
		// Either check returning true triggers a reinitialise broadcast.
		if (settingsUpdated || settingsDevUpdated) {
			// Reinitialise the service
			reinitService(context);
		}
		
		// Mark as no longer running
		isRunning = false;
	}
	
	/**
	 * Returns true when the body finished without an exception, including when the request was
	 * skipped because it was not due; that makes the public method reinitialise the service even
	 * without a server call.
	 */
	private static boolean performSettingsCheck(Context context, boolean isScheduledSettingsCheck, boolean isDev) {
		String connectionResponse = "";
		String requestXml = "";
		String connectionUrl = "";
		PowerManager.WakeLock wakeLock = null;
		boolean checkCompleted = false;
		// Cleared when the check is skipped or fails with an I/O error
		boolean storeCheckTimestamp = true;
		
		try {
			
			if (BralatroTools.checkSelfPermission(context, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {
				// Acquire a wake lock so that phone does not fall asleep while uploading data
				try {
					wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MccServiceRemoteSettingsHttpThread");
					// The 60s timeout releases the lock even if the explicit release below is
					// never reached.
					wakeLock.acquire(60 * 1000); // Acquire the lock for 60s max
				} catch (Throwable tr) {
				}
			}
			
			// Check if the user is currently roaming, in which case we only check
			// the settings if we are on Wi-Fi
			if (MccServiceSettings.isUserRoaming(context)) {
				if (!BralatroNetworkTools.isWifiConnected(context)) {
					BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting settings HTTP manager");
					if (wakeLock != null) {
						try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable tr) { }
					}
					// Early return without storing a timestamp or logging the request.
					return false;
				}
			} else if (!BralatroNetworkTools.hasDataConnection(context)) {
				// Only check settings if we have a data connection
				BralatroTools.logWarning(TAG, "No data connection, aborting settings HTTP manager");
				// Release the wake lock (if acquired)
				if (wakeLock != null) {
					try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable tr) { }
				}
				return false;
			}
			
			boolean isSettingsCheckDue = true;
			
			if (isScheduledSettingsCheck && !isDev) {
				try {
					// Get the last settings check timestamp
					long lastSettingsCheckTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_settings_check_timestamp", 0);
					long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
					
					// Check whether it's still too early for the next settings check
					long timeSinceLastCheck = System.currentTimeMillis() - lastSettingsCheckTimestamp;
					
					BralatroTools.log(TAG, "Time since last settings refresh: " + BralatroTools.utcToTimestamp(lastSettingsCheckTimestamp) + " (" + timeSinceLastCheck + " ms ago), interval: " + settingsCheckInterval + " ms");
					
					// Checks within 10 s before the interval ends still run, so an alarm firing
					// slightly early is not skipped. A negative elapsed time, from a clock moved
					// back, also forces a check.
					if (timeSinceLastCheck <= (settingsCheckInterval - 10000) && timeSinceLastCheck >= 0) {
						isSettingsCheckDue = false;
					}
				} catch (Exception e) {
					BralatroTools.logException(TAG, e);
					isSettingsCheckDue = true;
				}
			}
			
			// Check if we have a valid data connection
			if (isSettingsCheckDue && MccServiceSettings.isCurrentDataConnectionValid(context)) {
				BralatroTools.log(TAG, "Starting MccServiceRemoteSettingsHttpThread (dev=" + isDev + ") ...");
				
				RegistrationDetails registrationDetails = RegistrationManager.getInstance(context).getRegistrationDetails();
				
				MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);
				settings.setExternalSettingsKeys(MccServiceSettings.getExternalSettingsKeys());
				
				String xmlRequest = settings.xmlRequestString();
				
				BralatroTools.log(TAG, "Settings XML Request: " + xmlRequest);
				
				String urlAddress = isDev ? MccServiceSettings.getRemoteSettingsDevUrl() : MccServiceSettings.getRemoteSettingsUrl();
				urlAddress += "?operatorid=" + MccServiceSettings.getAppOperator();
				
				if (registrationDetails.isRegistered()) {
					urlAddress += "&registrationid=" + registrationDetails.getRegistrationId();
					if (registrationDetails.getMsisdn() != null) urlAddress += "&msisdn=" + URLEncoder.encode(registrationDetails.getMsisdn(), "UTF-8");
				} else {
					urlAddress += "&registrationid=0";
				}
				
				urlAddress += "&apptype=" + URLEncoder.encode(MccServiceSettings.getAppType(), "UTF-8");
				
				connectionUrl = urlAddress;
				requestXml = xmlRequest;
				
				// The request body is the raw XML bytes although the content type is
				// multipart/form-data.
				connectionResponse = HttpTools.postData(context, urlAddress, xmlRequest.getBytes(), "multipart/form-data", true);
				
				BralatroTools.logInfo(TAG, "Settings XML=" + connectionResponse);
				
				// Parse the Settings returned from the server
				boolean settingsChanged = settings.parseSettingsXml(context, connectionResponse);
				if (settingsChanged) {
					BralatroTools.log(TAG, "Settings updated:" + settings.toString());
				}
			} else {
				storeCheckTimestamp = false;
				if (!isSettingsCheckDue) {
					BralatroTools.logInfo(TAG, "Skipping settings check since check is not scheduled yet");
				} else {
					BralatroTools.logInfo(TAG, "No valid data connection, aborting settings HTTP manager");
				}
			}
			
			checkCompleted = true;
		} catch (HttpResponseException e) {
			// HTTP status failures still store the timestamp and so delay the next scheduled check
			// by a full interval; I/O errors below do not.
			connectionResponse = e.toString();
			BralatroTools.logException(TAG, e);
		} catch (IOException e) {
			connectionResponse = e.toString();
			BralatroTools.logException(TAG, e);
			storeCheckTimestamp = false;
		} catch (Exception e) {
			connectionResponse = e.toString();
			BralatroTools.logException(TAG, e);
		}
		
		if (isScheduledSettingsCheck && storeCheckTimestamp && !isDev) {
			// Store the time of the last settings check
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_settings_check_timestamp", System.currentTimeMillis()).commit();
		}
		
		// Runs on success and failure; url and request stay empty if no request was built.
		MccServiceSettings.logRequest(context, isDev ? "settings_dev_POST_request.txt" : "settings_POST_request.txt", connectionUrl, requestXml, connectionResponse);
		
		// Release the wake lock (if acquired)
		if (wakeLock != null) {
			try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable tr) { }
		}
		
		return checkCompleted;
	}
	
	private static void reinitService(Context context) {
		Intent intent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
		intent.putExtra("package_name", context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Forces the next call to {@link #performSettingsCheck(Context, boolean)} to be executed independent
	 * of the last scheduled settings check interval.
	 * @param context {@link Context}
	 */
	public static void resetLastSendingTimestamp(Context context) {
		try {
			// Clear the last settings check timestamp
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("last_settings_check_timestamp").commit();
		} catch (Exception e) {
		}
	}
}
