/*
 * Decides whether the installed app version is shut off, and records that shutdown. When a server
 * error code matches the sleep code or the blocked code, kill stores the installed version code in
 * the "ksw" preferences and then logs out. isApkBlocked later compares the installed version code
 * with that stored value, so the block lasts until a different version code is installed.
 * setContext must run first, because every method that reads preferences, resources or logs out
 * goes through the static appContext.
 */
package com.callator.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public class KillSwitchHelper {
	
	private static final String LOG_TAG = "KillSwitchHelper";
	
	public static final String APP_SLEEP_ERROR = "error.app.sleep";
	
	private static final String PREFS_NAME = "ksw";
	private static final String VERSION_KEY = "c";
	
	/**
	 * Null until setContext runs; persistBlockedVersion, kill and isApkBlocked would throw
	 * NullPointerException before then.
	 */
	private static Context appContext = null;
	
	public static void setContext(Context appContext){
		KillSwitchHelper.appContext = appContext;
	}
	

	/**
	 * The return value tells the caller whether a kill happened; a null code never matches because
	 * equals is called on the constant.
	 */
	public static final boolean killIfSleepError(String errorCode){
		final boolean sleepError = isSleepError(errorCode);
		if(sleepError){
			KillSwitchHelper.kill();
		}
		return sleepError;
	}
	
	public static final boolean killIfBlockedCode(String errorCode){
		final boolean blockedCode = KillSwitchHelper.isBlockedCode(errorCode);
		if(blockedCode){
			KillSwitchHelper.kill();
		}
		return blockedCode;
	}
	
	private static boolean isSleepError(String errorCode){
		return APP_SLEEP_ERROR.equals(errorCode);
	}
	
	public static boolean isBlockedCode(String errorCode){
		return "ER1019F".equals(errorCode);
	}
	
	public static void persistBlockedVersion() {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		// -1 marks an unreadable version code; in that case nothing is written, so any earlier
		// stored version stays in place.
		int apkVersion = -1;
		try {
			apkVersion = PackageManagerHelper.getPackageInfo().versionCode;
		} catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
			Logger2.printStackTraceIfDebuggable(e);
		}
		
		if (apkVersion != -1) {
			Logger2.debug(LOG_TAG, String.format("Persisting blocked APK version %d", apkVersion));
			// commit writes synchronously, so the blocked version is stored before kill goes on to
			// log out.
			prefs.edit().putInt(VERSION_KEY, apkVersion).commit();
		} else {
			Logger2.debug(LOG_TAG, "Can not read apk version code - will not deactivate auto registration");
		}
	}
	
	public static void kill(){
		Logger2.debug(LOG_TAG, "doKill: Logging out");
		
		// The version is stored before logout, so isApkBlocked already reports true for this
		// install afterwards.
		persistBlockedVersion();
		new PersistanceService(appContext).logout();
	}
	
	/**
	 * Blocked when the callator_enabled resource is false, when the version code cannot be read, or
	 * when it equals the stored blocked version. Installing a different version code unblocks.
	 */
	public static boolean isApkBlocked() {
		boolean blocked = !appContext.getResources().getBoolean(R.bool.callator_enabled);

		if (!blocked) {
			SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
			int apkVersion = -1;
			try {
				apkVersion = PackageManagerHelper.getPackageInfo().versionCode;
			} catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
				Logger2.printStackTraceIfDebuggable(e);
			}
			// -1 is returned when nothing was stored. Example: stored 42 with 42 installed is
			// blocked, while installing 43 is not.
			int storedVersion = prefs.getInt(VERSION_KEY, -1);
		
			//Blocked if the version code is not readable, or if the installed
			//apk version is the one persisted as blocked
			if (apkVersion == -1 || storedVersion == apkVersion) {
				Logger2.debug(LOG_TAG, String.format("APK version %d is blocked", apkVersion));
				blocked=true;
			}
		}
		return blocked;
	}
	
}
