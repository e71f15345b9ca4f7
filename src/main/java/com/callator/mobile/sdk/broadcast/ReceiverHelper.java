/*
 * Runs the shared background work that the broadcast receivers start through handleHookEvent. A
 * static timestamp limits accepted calls to one per ten seconds per process, and then the kill
 * switch, network connectivity and subscriber activation must each pass. After those checks it
 * starts a one-time alarm reschedule. It starts a download when a pending GCM attempt or the daily
 * download slot is due, and runs the daily tracking services gated by the stored last daily
 * download date. It also runs app tracking once the configured number of days has passed. Both
 * static fields are shared by every instance, so each receiver can create a fresh ReceiverHelper
 * per broadcast.
 */
package com.callator.mobile.sdk.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.features.calllog.CallLogTrackingService;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.sdk.service.AdAlarmHelperService;
import com.callator.mobile.sdk.service.AdTriggerEventsService;
import com.callator.mobile.sdk.service.AppTrackingService;
import com.callator.mobile.sdk.service.DownloadService;
import com.callator.mobile.sdk.service.SBSTService;
import com.callator.mobile.sdk.service.TrackingService;
import com.callator.mobile.sdk.service.gcm.GcmRegistrationIntentService;
import com.callator.mobile.utils.Clock;
import com.callator.mobile.utils.DateUtils;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.util.Calendar;
import java.util.Date;

public class ReceiverHelper {
	
	private static final String TAG = ReceiverHelper.class.getName();
	
	/**
	 * Minimum gap between accepted hook events; allowHookEvent compares the current time against
	 * lastHookTimeMillis plus this value.
	 */
	private static final long HOOK_DELAY_MS = 10000L;
	
	/**
	 * Upper bound on GCM-requested download attempts: tryGcm becomes false once
	 * getGcmAttemptedDownloads reaches 3. The count is only read in this class, never incremented.
	 */
	public static final int GCM_ATTEMPT_DOWNLOADS_LIMIT = 3;
	
	private static final String AGE_KEY = "age";

	private static final String GENDER_KEY = "gender";

	private static final String STORE_KEY = "store";

    /**
     * Hook source tags are passed to handleHookEvent, appear in its debug logs and are sent as the
     * hook source value of the daily status event.
     */
    public static final String HOOK_SOURCE_BOOT_RECEIVER = "btr";

    public static final String HOOK_SOURCE_LOCK_RECEIVER = "lkr";

    public static final String HOOK_SOURCE_UNLOCK_RECEIVER = "ulr";

    public static final String HOOK_SOURCE_SMS_RECEIVER = "smr";

    public static final String HOOK_SOURCE_OUTGOING_CALL_RECEIVER = "ocr";

    public static final String HOOK_SOURCE_PHONE_STATE_RECEIVER = "phr";

    public static final String HOOK_SOURCE_WIFI_RECEIVER = "wfr";

    public static final String HOOK_SOURCE_WIFI_AVAILABLE_RECEIVER = "wvr";

    public static final String HOOK_SOURCE_CHARGER_RECEIVER = "chr";

    public static final String HOOK_SOURCE_AIRPLANE_MODE_RECEIVER = "amr";

    public static final String HOOK_SOURCE_EOC_RECEIVER = "ecr";

    public static final String HOOK_SOURCE_PACKAGE_REMOVAL_RECEIVER = "prr";

	/**
	 * Wall-clock time of the last accepted hook, or -1 before the first one; static, so shared by
	 * every instance and receiver in the process.
	 */
	private static long lastHookTimeMillis = -1;
	
	/**
	 * Set once the reschedule service has been started; static, so the reschedule intent is sent
	 * at most once per process.
	 */
	private static boolean rescheduleScheduled = false;

	/**
	 * Process hook event
	 *
	 * @param context Context
	 * @param hookSource Who called us
	 * @param paramsBundle bundle with params of a hook
     */
	public void handleHookEvent(final Context context, final String hookSource, final Bundle paramsBundle) {

		// Throttling runs first and records the time even when a later check returns early, so an
		// offline or unactivated device still uses up the ten-second window.
		if (!allowHookEvent()) {
			Logger2.debug(TAG, String.format("handleHookEvent(%s): Too frequent, skipping", hookSource));
			return;
		}

		Logger2.debug(TAG, String.format("handleHookEvent(%s): Allowed, delay elapsed", hookSource));

		if (KillSwitchHelper.isApkBlocked()) {
			return; // emergency kill switch
		}
		
		// these checks do not depend on subscriber's activation status
		if (!isNetworkConnected(context)) {
			return; // no network - cannot download anything
		}

		SubscriberSettingsDao dao = new SubscriberSettingsDao(context);
		if (!dao.isActivated()) {
			return; // unregistered subscriber cannot download anything
		}

		// Reached only by activated subscribers with a network; the static flag inside makes every
		// call after the first a no-op.
		rescheduleAllAlarms(context);

		Logger2.debug(TAG, String.format("handleHookEvent(%s): Initial checks passed", hookSource));
		
		CommonSettingsDao commonSettingsDao = new CommonSettingsDao(context);
		AdSystemSettingsDao addDao = new AdSystemSettingsDao(context);
		
		int gcmAttemptedCount = addDao.getGcmAttemptedDownloads();
		// Example: with the attempt flag set and 2 attempts recorded, tryGcm is true; at 3
		// attempts it is false even though the flag is still set.
		boolean tryGcm = addDao.getGcmAttemptDownload() && gcmAttemptedCount < GCM_ATTEMPT_DOWNLOADS_LIMIT;
		boolean tryDaily = isAfterDailyDownloadTime() && !addDao.isLastDailyDownloadDateToday();
		boolean tryDownload = tryGcm || tryDaily;
		
		if (tryDownload) {
			if (tryGcm) {
				Logger2.debug(TAG, String.format("Trying for GCM, gcmAttemptedDownloads = %d", gcmAttemptedCount));
			}

			// One download start serves both the GCM case and the daily case.
			DownloadService.startServiceWithTryDownloadNow(context);

			if (tryDaily) {
				SBSTService.track(context);
                AdTriggerEventsService.track(context);
                CallLogTrackingService.track(context);
				trackDailyStatus(context, hookSource);
				ensureGcmRegistration(context, addDao);
				// Marked last, so if one of the tracking calls above throws, the date stays unset
				// and the next accepted hook retries the whole daily block.
				addDao.setLastDailyDownloadDateAsToday();
			}
		}
		// App tracking does not depend on tryDownload and runs on any hook that passes the initial
		// checks.
		if (needAppTracking(commonSettingsDao)) {
			AppTrackingService.track(context);
			commonSettingsDao.setUserAppTrackDateAsToday();
		}
	}

	private void rescheduleAllAlarms(Context context) {
		if (!rescheduleScheduled) {
			rescheduleScheduled = true;
			Intent intent = new Intent(context.getApplicationContext(), AdAlarmHelperService.class);
			intent.setAction("com.callator.ACTION_RESCHEDULE_ALL");
			context.getApplicationContext().startService(intent);
		}
	}

	/**
	 * Accepts a call when no hook has been recorded yet, when strictly more than HOOK_DELAY_MS has
	 * passed, or when the stored time lies in the future because the clock moved back. Example:
	 * with the last hook at 1000 ms, a call at 11000 is refused and one at 11001 is accepted.
	 * Refused calls leave the timestamp unchanged.
	 */
	private boolean allowHookEvent() {
		long nowUtcMillis = System.currentTimeMillis();
		boolean res = (lastHookTimeMillis == -1
				|| nowUtcMillis > lastHookTimeMillis + HOOK_DELAY_MS
				|| lastHookTimeMillis > nowUtcMillis);

		// if allowed, update the value before any logic goes further
		// if the value was -1 - this is OK to update as this is first ever time the method as been called
		// if it was more than 10 secs ago (or later) - this is OK as well
		if (res) {
			lastHookTimeMillis = nowUtcMillis;
		}

		return res;
	}

	private void ensureGcmRegistration(Context context, AdSystemSettingsDao addDao) {
        // Any state other than the exact string COMPLETE, including null, leads to a registration
        // attempt, but only when a non-empty sender id is configured.
        if (!"COMPLETE".equals(addDao.getGcmRegistrationState())) {
            String gcmSenderId = ConfigurationManager.getInstance().getString("gcm_sender_id");
            if (TextUtils.isEmpty(gcmSenderId)) { return; }
            Logger2.debug(TAG, "GCM registration is not complete yet. Attempting to finalize.");
			Intent intent = new Intent(context, GcmRegistrationIntentService.class);
			context.startService(intent);
		}
	}

	private void trackDailyStatus(Context context, String hookSource) {
		// Collects the permission-dialog resource flag and five permission-group checks, each
		// under a short key, adds the hook source, and sends them all as one daily_status tracking
		// event.
		boolean disablePermissionDialogs = context.getResources().getBoolean(R.bool.callator_disable_permission_dialogs);
		boolean hasMandatoryPermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.MANDATORY_PERMISSIONS);
		boolean hasAllPermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.PERMISSIONS);
		boolean hasPhoneStatePermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.PHONE_STATE_PERMISSIONS);
		boolean hasLocationPermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.LOCATION_PERMISSIONS);
        boolean hasSmsPermission = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.SMS_PERMISSIONS);
		Bundle params  = new Bundle();
		params.putBoolean("dpd", disablePermissionDialogs);
		params.putBoolean("hps", hasMandatoryPermissions);
		params.putBoolean("hap", hasAllPermissions);
		params.putBoolean("hrpsp", hasPhoneStatePermissions);
		params.putBoolean("hlp", hasLocationPermissions);
		params.putBoolean("hsp", hasSmsPermission);
        params.putString("hsr", hookSource);
		
		TrackingService.track(context, "daily_status", params);
	}
	
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		// With no active network this is null, which counts as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		Logger2.info("DailyDownloadReceiver", "Info: " + info + ", " + 
							(info != null ? info.isConnected() : ""));
		return info != null && info.isConnected();
	}
	
	/**
	 * Download time is set once a day
	 * Current local time should be greater compared to download time
	 * 
	 * If condition is fulfilled, ads need to be downloaded
	 */
	private boolean isAfterDailyDownloadTime(){
		Calendar today = Calendar.getInstance();
		// Downloads will be performed if
		// todays time greater download time for current device
		Date now = today.getTime();
		long nowDate = now.getTime();

		// Retrieve daily download time from the app configuration
		String dailyDownloadStr = AppConfig.getInstance().getString("config_daily_ads_download");

		// Attempts to translate the daily download string to a date
		String[] dailyDownloadStrSplit = dailyDownloadStr.split(":");

		// The config value is read as hour and minute separated by a colon. For example, "14:30"
		// moves today's calendar to 14:30:00 local time, so a call at 15:00 returns true and one
		// at 14:00 returns false.
		today.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dailyDownloadStrSplit[0]));
		today.set(Calendar.MINUTE, Integer.parseInt(dailyDownloadStrSplit[1]));
		today.set(Calendar.SECOND, 0);
		Date dailyDownload = today.getTime();
		long dailyDate = dailyDownload.getTime();

		// Checks the current date against the configured download time date
		return nowDate > dailyDate;
	}
	
	/**
	 * Whether app tracking is due
	 */
	private boolean needAppTracking(CommonSettingsDao commonSettingDao){
		boolean result = false;

		Date lastAppTrackingData = commonSettingDao.getUserAppTrackDate();

		// This will track if this is the first time ever for tracking to occur
		boolean isFirstTrack = lastAppTrackingData == null;

		if (isFirstTrack) {
			result = true;
		} else {
			// Example: with a configured gap of 7, a stored date 7 days back gives true and 6 days
			// back gives false. A null stored date means tracking has never run, and the method
			// returns true.
			long daysPassed = DateUtils.daysSince(new Clock(), lastAppTrackingData);
			long daysToPassBeforeTracking =
					AppConfig.getInstance().getInt("config_app_tracking_days_diff");

			if (daysPassed >= daysToPassBeforeTracking) {
				result = true;
			}
		}
		return result;
	}

}
