package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.callator.mobile.model.trackingv2.apps.InstalledAppInfo;
import com.callator.mobile.model.trackingv2.apps.InstalledAppsUploader;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.service.TrackingService2;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AppTrackingService
	extends IntentService
{

	private static final String TAG = "AppTrackingService";
	private TrackingService2 installedAppsTracker;

	public AppTrackingService()
	{
		super(TAG);
	}

	public static void track(final Context context)
	{
		context.startService(new Intent(context, AppTrackingService.class));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		installedAppsTracker = new TrackingService2(this);
	}

	/**
	 * Upload needs the kill switch off and tracking enabled in resources; the stored user consent
	 * is checked only when the resource requires consent.
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent)
	{
		if (KillSwitchHelper.isApkBlocked())
		{
			return;
		}
		boolean require = getResources().getBoolean(R.bool.callator_require_app_tracking_consent);
		// When consent is required, the stored setting is only read if tracking is enabled at all,
		// because of short-circuit evaluation.
		boolean allowed = getResources().getBoolean(R.bool.callator_track_installed_app) && (!require || new CommonSettingsDao(this).isAppTrackingAllowed());
		if (allowed)
		{
			Logger2.debug(TAG, "Uploading. The user did give their consent.");
			try
			{
				InstalledAppsUploader uploader = new InstalledAppsUploader();
				uploader.setInstalledApps(collectInstalledApps());
				if (installedAppsTracker.trackEvent(uploader))
				{
					Logger2.debug(TAG, "Data succesfully sent to server.");
				}
				else
				{
					Logger2.debug(TAG, "Data has not been sent to server because of some errors.");
				}
			}
			catch (Exception e)
			{
				Logger2.errorWithThrowable(TAG, e.getMessage(), e);
			}
		}
		else
		{
			Logger2.debug(TAG, "Skipping uploading. The user did not give their consent.");
		}
	}

	/**
	 * Returns one entry per installed package, with label, package name, version and install date
	 * in UTC ISO 8601.
	 */
	private List<InstalledAppInfo> collectInstalledApps()
	{
		List<InstalledAppInfo> result = new ArrayList<InstalledAppInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); ++i)
		{
			PackageInfo next = packs.get(i);
			InstalledAppInfo appInfo = new InstalledAppInfo();
			appInfo.setName(next.applicationInfo.loadLabel(getPackageManager()).toString());
			appInfo.setPackageName(next.packageName);
			// versionName may be null for packages that declare none.
			appInfo.setVersion(next.versionName);
			try
			{
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(next.firstInstallTime);
				appInfo.setInstallDate(TextUtils2.formatIso8601(cal));
			}
			catch (NoSuchFieldError e)
			{
				// firstInstallTime is not available on older platforms
			}
			result.add(appInfo);
		}
		return result;
	}

}
