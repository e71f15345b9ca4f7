/*
 * Exposes a Cordova plugin whose execute method matches JavaScript action names case-insensitively
 * and routes them to a background service, settings and network helpers from the mcc library.
 * Starting the service or a speed test first checks three location and phone-state permissions.
 * When one is missing, the callback is parked in pendingCallback and a permission request is
 * raised with code 0 (service) or 1 (speed test), and onRequestPermissionResult resumes that
 * action. The enabled and notification flags are saved to the "aptus" preferences file before the
 * service is started or stopped, and package-level static readers return them.
 */
package com.bralatro.cordova.plugin.aptus;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aptus extends CordovaPlugin {

	static final String LOG_TAG = "AptusCordovaPlugin";
	/**
	 * Private SharedPreferences file that setServiceEnabled writes and isServiceEnabled and
	 * isNotificationEnabled read; renaming it leaves previously stored flags unread.
	 */
	private static final String PREFS_NAME = "aptus";
	private SpeedTestPlugin speedTest;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Created once here so it exists before any execute call; speedtestStart and speedtestStop
		// both reuse this instance.
		speedTest =  new SpeedTestPlugin(cordova.getActivity());
	}

	/**
	 * All three must be granted; the check and both permission requests use this same list.
	 */
	private static final String[] PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * Holds only the most recent deferred callback, so a second deferred request arriving before
	 * the first result replaces it.
	 */
	private CallbackContext pendingCallback = null;
	/**
	 * A field rather than a local because case 0 of onRequestPermissionResult needs the value
	 * parsed here in execute.
	 */
	private boolean displayNotification = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		Context appContext = cordova.getActivity().getApplicationContext();

		// Settings are refreshed on every action, before dispatch.
		MccServiceSettings.updateSettings(appContext);

		if (action.equalsIgnoreCase("startService")) {
			// Reset first so a previous call's choice does not carry over when the argument omits
			// the key.
			displayNotification = false;
			try {
				if(args.length() > 0) {
					// The first argument is a JSON string such as {"display_notification":true};
					// only that key is read, and a parse failure is logged while the service still
					// starts without a notification.
					String arg = args.getString(0);
					if(arg != null) {
						JSONObject jsonObject = new JSONObject(arg);
						if(jsonObject.has("display_notification")) {
							displayNotification = jsonObject.optBoolean("display_notification", false);
						}
					}
				}
			} catch (Exception e) {
				BralatroLogger.getInstance().logException(LOG_TAG, e);
			}

			if(hasRequiredPermissions()) {
				setServiceEnabled(appContext, true, displayNotification);
				callbackContext.success();
			} else {
				// The permission result arrives later through onRequestPermissionResult with
				// request code 0.
				pendingCallback = callbackContext;
				cordova.requestPermissions(this, 0, PERMISSIONS);
			}
			return true;
		} else if (action.equalsIgnoreCase("stopService")) {
			setServiceEnabled(appContext, false, false);
			callbackContext.success();
			return true;
		} else if (action.equalsIgnoreCase("setMsisdn")) {
			String msisdn = null;

			try {
				if(args.length() > 0) {
					// With no argument, msisdn stays null and is passed on as null.
					msisdn = args.getString(0);
				}
			} catch (Exception e) {
				BralatroLogger.getInstance().logException(LOG_TAG, e);
			}

			setMsisdn(appContext, msisdn);
			callbackContext.success();
			return true;
		} else if (action.equalsIgnoreCase("getMsisdn")) {
			String msisdn = getMsisdn(appContext);
			PluginResult resultOk = new PluginResult(PluginResult.Status.OK, msisdn);
			callbackContext.sendPluginResult(resultOk);
			return true;
		} else if (action.equalsIgnoreCase("getRegistrationId")) {
			String regId = getRegistrationId2(appContext);
			PluginResult resultOk = new PluginResult(PluginResult.Status.OK, regId);
			callbackContext.sendPluginResult(resultOk);
			return true;
		} else if (action.equalsIgnoreCase("requestSettings")) {
			startRemoteSettingsService(appContext);
			callbackContext.success();
			return true;
		} else if (action.equalsIgnoreCase("sendData")) {
			startHttpService(appContext);
			callbackContext.success();
			return true;
		} else if(action.equalsIgnoreCase("speedtestStart")) {
			// The speed test needs the same permissions, deferred under request code 1.
			if(hasRequiredPermissions()) {
				speedTest.startTest(cordova.getActivity(), callbackContext);
			} else {
				pendingCallback = callbackContext;
				cordova.requestPermissions(this, 1, PERMISSIONS);
			}
			return true;
		} else if(action.equalsIgnoreCase("speedtestStop")) {
			speedTest.stopTest();
			return true;
		} else if(action.equalsIgnoreCase("isWifiConnected")) {
			if(BralatroNetworkTools.isWifiConnected(cordova.getActivity())) {
				callbackContext.success();
			} else {
				// A negative answer is signalled through the error callback, so JavaScript tells
				// the two cases apart by which callback fires.
				callbackContext.error("false");
			}
			return true;
		} else if (action.equalsIgnoreCase("hasDataConnection")) {
			if(BralatroNetworkTools.hasDataConnection(cordova.getActivity())) {
				callbackContext.success();
			} else {
				callbackContext.error("false");
			}
			return true;
		}

		// Returning false tells Cordova the action name is not handled by this plugin.
		return false;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// A single denied permission fails the whole deferred action with an error; only when none
		// is denied does the code below run.
		for(int r:grantResults)
		{
			if(r == PackageManager.PERMISSION_DENIED)
			{
				pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permissions denied"));
				return;
			}
		}
		Context appContext = cordova.getActivity().getApplicationContext();

		// Request codes match those passed in execute: 0 resumes startService with the saved
		// displayNotification, 1 resumes speedtestStart.
		switch (requestCode) {
			case 0:
				setServiceEnabled(appContext, true, displayNotification);
				pendingCallback.success();
				break;
			case 1:
				speedTest.startTest(cordova.getActivity(), pendingCallback);
				break;
		}
	}

	/**
	 * Writes both flags with commit, which is synchronous, so isServiceEnabled already sees the
	 * new value by the time the service is started or stopped.
	 */
	private void setServiceEnabled(Context context, boolean enable, boolean notification) {
		// Persist status in prefs file
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("background_service_enabled", enable);
		editor.putBoolean("background_service_notification", notification);
		editor.commit();

		// Start/Stop aptus service
		if (enable) {
			startMccService(context, notification);
		} else {
			stopMccService(context);
		}
	}

	static boolean isServiceEnabled(Context context) {
		// Returns false when the flag has never been written.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("background_service_enabled", false);
	}

	static boolean isNotificationEnabled(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("background_service_notification", false);
	}

	private static void setMsisdn(Context context, String msisdn) {
		MccServiceSettings.setMsisdn(context, msisdn);
	}

	private static String getMsisdn(Context context) {
		return MccServiceSettings.getMsisdn(context);
	}

	private static String getRegistrationId2(Context context) {
		return RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
	}

	/**
	 * Does nothing when MccService reports missing permissions; notification extras are attached
	 * only when showNotification is true, and any exception is logged rather than thrown.
	 */
	static void startMccService(Context context, boolean showNotification) {
		try {
			if (MccService.hasRequiredPermissions(context)) {
				Intent MccServiceIntent = new Intent(context, MccService.class);

				if (showNotification) {
					// Build a main intent for notification tap action
						Intent notificationIntent = null;
					try {
						// The app's launch intent becomes the notification tap action;
						// FLAG_ACTIVITY_SINGLE_TOP keeps a new instance from being launched when
						// the activity is already at the top of the stack.
						notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						if (notificationIntent != null) {
							notificationIntent.setAction(Intent.ACTION_MAIN);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
					} catch (Exception e) {
					}
					if (notificationIntent != null) {
						MccServiceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA", notificationIntent);
					}

					// Check if we have a custom title resource to display in the notification
					int resId = context.getResources().getIdentifier("aptus_notification_title", "string", context.getPackageName());
					String title = resId != 0 ? context.getResources().getString(resId) : null;
	                MccServiceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA", title != null ? title : getAppName(context));

					// Check if we have a custom text resource to display in the notification
					resId = context.getResources().getIdentifier("aptus_notification_text", "string", context.getPackageName());
					String text = resId != 0 ? context.getResources().getString(resId) : null;
					// Default text is built from the app name, for example an app labelled "Foo"
					// gets "Foo is running ...".
					MccServiceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA", text != null ? text : getAppName(context) + " is running ...");

					// Check if we have a custom icon resource to display in the notification
					resId = context.getResources().getIdentifier("aptus_notification_icon", "drawable", context.getPackageName());
					// The icon extra is omitted entirely when no drawable is found, rather than
					// sending 0.
					if (resId != 0) {
	                	MccServiceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA", resId);
					}

					// The priority extra is only added on API level 16 (Jelly Bean) and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						MccServiceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA", Notification.PRIORITY_DEFAULT);
					}
				}

				context.startService(MccServiceIntent);
			}
		} catch (Exception e) {
			BralatroLogger.getInstance().logException(LOG_TAG, e);
		}
	}

	private static void stopMccService(Context context) {
		try {
			// Builds an intent for the same MccService class used by startMccService so
			// stopService targets that service.
			Intent MccServiceIntent = new Intent(context, MccService.class);
			context.stopService(MccServiceIntent);
		} catch (Exception e) {
			BralatroLogger.getInstance().logException(LOG_TAG, e);
		}
	}

	/**
	 * Starts the intent service with no extras and returns at once; the plugin does not wait for
	 * or report its outcome.
	 */
	static void startRemoteSettingsService(Context context) {
		try {
			Intent remoteSettingsIntent = new Intent(context, MccServiceRemoteSettingsHttpIntentService.class);
			context.startService(remoteSettingsIntent);
		} catch (Exception e) {
			BralatroLogger.getInstance().logException(LOG_TAG, e);
		}
	}

	/**
	 * Like the remote settings start, this only starts the intent service and logs any exception;
	 * success is sent to JavaScript regardless.
	 */
	static void startHttpService(Context context) {
		try {
			Intent httpIntent = new Intent(context, MccServiceHttpIntentService.class);
			context.startService(httpIntent);
		} catch (Exception e) {
			BralatroLogger.getInstance().logException(LOG_TAG, e);
		}
	}

	/**
	 * Asks Cordova about each permission in order and returns false at the first one not granted.
	 */
	private boolean hasRequiredPermissions() {
		for(String permission : PERMISSIONS) {
			if(!cordova.hasPermission(permission)){
				return false;
			}
		}
		return true;
	}

	private static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
		// instead of a string resource.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

}
