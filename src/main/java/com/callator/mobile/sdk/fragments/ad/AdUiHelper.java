package com.callator.mobile.sdk.fragments.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.AdLog;
import com.callator.mobile.sdk.activity.BrowserActivity;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.dialogs.YesNoDialogBuilder;
import com.callator.mobile.sdk.dialogs.YesNoDialogListener;
import com.callator.mobile.sdk.service.CampaignHelperService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.PermissionChecker;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * UI helper for handling ad clicks.
 */
public class AdUiHelper {

    /**
     * Mad.me campaign URI.
     */
    public static final String CALLATOR_CAMPAIGN_URI = "callator://campaign/";

	private static final String LOG_TAG = "AdUiHelper";
    private static final int OPEN_TYPE_IN_APP = 1;

    /**
     * Gets reference date.
     *
     * @return reference date
     */
    public static Date getRefDate() {
        // Date is an instant in UTC milliseconds, so the time zone here does not change the value;
        // it is the timestamp written to the stat log and appended to URLs as "ts".
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    /**
     * Handles rating.
     *
     * @param ad           the ad
     * @param statLog      the stat log
     * @param rating       the rating
     * @param adService    the ad service
     * @param adSystemSettingsDao the ad system settings dao
     * @return the string
     */
    public static String handleRating(Ad ad,
                                      AdLog statLog,
                                      int rating,
                                      AdService adService,
                                      AdSystemSettingsDao adSystemSettingsDao) {
        // Clicks are counted before the log is filled, so a rating always counts as a click on the
        // ad and in the global total.
        final Date refDate = getRefDate();
        adService.incrementClicks(ad);
        adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();
        statLog.setDateOfAction(refDate);
        // The rating number itself becomes the hot key data, e.g. a rating of 4 is stored and
        // returned as "4".
        String flags = String.valueOf(rating);
        statLog.setHotKeyData(flags);
        return flags;
    }

    /**
     * Handle click and perform action defined in hot key.
     *
     * Hot key may be one of:
     * • 'G' - "Go to Internet page"
     * • 'P' - "Call phone number"
     * • 'R' - "Rating", not handled
     * • 'S' - "Send SMS"
     * • 'A' - "Open application"
     *
     * @param context      Android context
     * @param newTask      flag for Intent. for launch activity -
     *                     if true - additionally set flag FLAG_ACTIVITY_NEW_TASK
     * @param confirmGKey  whether G and S key actions should be confirmed by a dialog first
     * @param ad           the ad
     * @param adService    the ad service
     * @param adSystemSettingsDao the ad system settings dao
     * @param subscriberSettingsDao the subscriber settings dao
     * @param statLog      the stat log
     * @param gaWrapperData receives tracking data of the performed action
     * @param eventProperties the event properties to track - optional
     * @return true/false                   whether the given hotkey has been handled or
     *                                      not (i.e.: executed or ignored)
     */
    public static boolean handleClick(Context context,
                                      boolean newTask,
                                      boolean confirmGKey,
                                      final Ad ad,
                                      AdService adService,
                                      AdSystemSettingsDao adSystemSettingsDao,
                                      SubscriberSettingsDao subscriberSettingsDao,
                                      final AdLog statLog,
                                      Bundle gaWrapperData,
                                      Bundle eventProperties) {
        boolean result = false;
		// Any key other than G, P, R, S or A falls through every branch and returns false without
		// counting a click.
		final String hotKey = ad.getHotKey();
		final Date refDate = getRefDate();
		// The result is discarded; the correlation id is read again later where it is needed.
		ad.getCorrelationId();
		// "G" - Go to Internet page
		if ("G".equals(hotKey)) {
            // The click is counted as soon as the key is recognised, even if the user later
            // declines the confirmation dialog.
            adService.incrementClicks(ad);
            adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();

            final String gKeyData2 = ad.getHotKeyData2();
            final boolean hasGKeyData2 = !TextUtils.isEmpty(gKeyData2);
            // A second data value names a package; when that package has a launch intent, the URL
            // in the first data value is opened instead of the app.
            final Intent launchIntent = (hasGKeyData2) ? getLaunchIntent(context, gKeyData2) : null;
            // Open the URL when there is no package name, or when the named app is installed;
            // otherwise fall back to the app or store path below.
            if ((launchIntent != null) || !hasGKeyData2) {

                // The dialog needs an Activity and is shown only when the caller asks for it and
                // the app config value is positive; otherwise the URL opens at once.
                if (confirmGKey && context instanceof Activity && (AppConfig.getInstance().getInt("config_enable_confirm_g_key_dialog") > 0)) {
                    confirmGKeyAction((Activity) context, subscriberSettingsDao, ad, statLog, gaWrapperData, eventProperties);
                } else {
                    performGKeyAction(statLog, context, subscriberSettingsDao, ad, newTask, gaWrapperData, eventProperties);
                }

                // Counts as handled even if the dialog is later declined or the URL fails to open;
                // the real outcome goes into gaWrapperData.
                result = true;
            } else if (hasGKeyData2){
                // Reached only when the package is not installed, so this opens its store page
                // with the referrer.
                result = launchAppOrStore(context, ad, adService, adSystemSettingsDao, statLog, gaWrapperData, refDate, gKeyData2);
            }
		} else if ("P".equals(hotKey)) {
            adService.incrementClicks(ad);
            adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();
			statLog.setDateOfAction(refDate);
			// The number is URI-encoded so characters such as '#' or '+' survive in the tel: URI;
			// ACTION_DIAL only fills in the dialer and does not call.
			Intent intent = new Intent(android.content.Intent.ACTION_DIAL,
					Uri.parse("tel:" + Uri.encode(ad.getHotKeyData())));
    		if (newTask) {
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		}
			// Without FLAG_ACTIVITY_NEW_TASK this throws when the context is not an Activity, so
			// callers outside an Activity must pass newTask.
			context.startActivity(intent);
            result = true;
		} else if ("R".equals(hotKey)) {
			//ratings are not handled here
            result = false;
		} else if ("S".equals(hotKey)) {
            adService.incrementClicks(ad);
            adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();
			// With SEND_SMS granted, the message is sent directly; without it, the SMS app is
			// opened with the text filled in for the user to send.
			if (PermissionChecker.hasPermission(context, android.Manifest.permission.SEND_SMS)) {
				// The same confirmGKey flag also gates the SMS consent dialog, but without the app
				// config check used for G.
				if (confirmGKey && context instanceof Activity) {
					confirmSKeyAction((Activity) context, ad, statLog);
				} else {
					performSKeyAction(ad, context, statLog);
				}
			} else {
				statLog.setDateOfAction(refDate);
				final String smsTo = "smsto:" + ad.getHotKeyData();
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
				// A single space is used when the body is empty, so the composer always gets a
				// non-empty text.
				intent.putExtra("sms_body", (TextUtils.isEmpty(ad.getSmsBody())) ? " " : ad.getSmsBody());
				intent.putExtra("compose_mode", true);
				if (newTask) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// The S path never sets result, so it always returns false even when the SMS was
				// sent or composed.
				context.startActivity(intent);
			}
		}

        // A separate if rather than else-if, but hot keys are exclusive so at most one branch
        // runs.
        if ("A".equals(hotKey)) {
            adService.incrementClicks(ad);
            adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();
            // The first hot key data value holds the package name to launch or look up in the
            // store.
            result = launchAppOrStore(context, ad, adService, adSystemSettingsDao, statLog, gaWrapperData, refDate, ad.getHotKeyData());
        }
		return result;
	}

    /**
     * Launch application with given package name; if app is not present on device, get it on Google Play.
     *
     * @param context           the context
     * @param ad                the ad
     * @param adService         the ad service
     * @param adSystemSettingsDao the ad system settings dao
     * @param statLog           statLog with pre-populated values
     * @param gaWrapperData     the ga wrapper data
     * @param refDate           click reference date to put into log
     * @param packageName       the package name
     *
     * @return whether application launch / store redirection was successful
     */
    private static boolean launchAppOrStore(final Context context, final Ad ad, AdService adService, AdSystemSettingsDao adSystemSettingsDao,
                                            final AdLog statLog, final Bundle gaWrapperData, final Date refDate, final String packageName) {
        boolean appLaunchSuccess;
        statLog.setDateOfAction(refDate);
        final Intent launchIntent = getLaunchIntent(context, packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            // The caller reads "executed" and "target" to report whether the app ("APP") or the
            // store ("GP") was opened.
            gaWrapperData.putBoolean("executed", true);
            gaWrapperData.putString("target", "APP");
            appLaunchSuccess = true;
        } else {
            Logger2.warn(LOG_TAG,
                    String.format("Application with package name %s is not installed and will not be launched",
                            packageName));

            //referrer processing
            String referrerPart = "";
            final String referrer = ad.getReferrer();
            if (!TextUtils.isEmpty(referrer)) {
                // The referrer value is itself a query string, so its separators are sent as %3D
                // and %26 in the store URL. For example, referrer "abc", campaign 7 and ad 9 give
                // "&referrer=utm_source%3Dabc%26utm_campaign%3D7%26utm_content%3D9%26utm_medium%3Dbanner".
                try {
                    //appending url parameters - '&referrer=' part
                    //then add encoded referrer
                    //after single-encoded '&' first utm_parameter comes utm_source - referrer
                    //after that appending - encoded '&' - then we can append utm_campaign
                    referrerPart = "&referrer=utm_source%3D" + URLEncoder.encode(referrer, "UTF-8") + "%26utm_campaign%3D" + ad.getCampaignId();
                    final Long adId = ad.getAdId();
                    if (adId != null) {
                        // utm_content is left out when the ad has no id.
                        referrerPart += "%26utm_content%3D" + adId;
                    }
                    referrerPart += "%26utm_medium%3D" + URLEncoder.encode("banner", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Reset so a partly built referrer never ends up in the store URL.
                    referrerPart = "";//to make sure referrerPart is empty
                    e.printStackTrace();
                }
            }
            Logger2.debug(LOG_TAG, "Constructing Google Play URI with referrerPart: " + referrerPart);

            //build play store URI for app
            try {
                //try market url
                final Uri marketUri = Uri.parse("market://details?id=" + packageName + referrerPart);
                Logger2.debug(LOG_TAG, String.format("Opening Google Play via intent URI: %s", marketUri.toString()));
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                // NEW_TASK is always set here, whatever the caller asked, so this also works from
                // a non-Activity context.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
                appLaunchSuccess = true;
            } catch (Exception ex1) {
                Logger2.printStackTraceIfDebuggable(ex1);
                try {
                    // Web fallback with the same package and referrer; if this fails too, the
                    // method returns false.
                    final Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + referrerPart);
                    Logger2.debug(LOG_TAG, String.format("Opening Google Play via HTTP URL: %s", uri.toString()));
                    final Intent androidIntent = new Intent(Intent.ACTION_VIEW, uri);
                    androidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(androidIntent);
                    appLaunchSuccess = true;
                } catch (Exception ex2) {
                    Logger2.printStackTraceIfDebuggable(ex2);
                    appLaunchSuccess = false;
                }

            }
            gaWrapperData.putBoolean("executed", appLaunchSuccess);
            gaWrapperData.putString("target", "GP");
        }
        return appLaunchSuccess;
    }

    /**
     * Gets launch Intent for the application with given package name.
     *
     * @param context       the context
     * @param packageName   the package name
     * @return Intent for launching application with given package name
     */
	private static Intent getLaunchIntent(final Context context, final String packageName) {
        // Returns null when the package is not installed or has no launcher activity; callers
        // treat null as "not installed".
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}

    /**
     * Opens given URL.
     *
     * @param context           the context
     * @param subscriberSettingsDao the subscriber settings dao
     * @param urlString         uri for intent
     * @param newTask           if true - additionally set flag FLAG_ACTIVITY_NEW_TASK
     * @param corrid            correlation id - optional
     * @param gaWrapperData     gaw wrapper data
     * @param eventProperties   the event properties to track - optional
     * @param refDate           reference date appended to network URLs
     * @param openType          true to open inside the app, false to open via an external app
     * @return whether the URL was successfully opened or not
     */
    private static boolean openAdURL(Context context,
                                     SubscriberSettingsDao subscriberSettingsDao,
                                     String urlString,
                                     boolean newTask,
                                     String corrid,
                                     Bundle gaWrapperData,
                                     Bundle eventProperties,
                                     Date refDate,
                                     boolean openType) {
        // Assumed true unless the URL is empty or no activity can be found.
        boolean urlOpenedSuccessfully = true;
        if (!TextUtils.isEmpty(urlString)) {
            // process callator:// URL scheme
            if (urlString.toLowerCase().startsWith(CALLATOR_CAMPAIGN_URI)) {
                return handleCallatorCampaignLink(context, urlString);

            } else {
                boolean isURLNetworkUrl = URLUtil.isNetworkUrl(urlString);
                if (isURLNetworkUrl) {
                    // Appends with '&' when the URL already has a query string, otherwise with '?'.
                    urlString += (urlString.contains("?") ? "&" : "?") + "ts=" + String.valueOf(refDate.getTime());
                }

                Logger2.debug(LOG_TAG, String.format("openAdURL: Using URI string: %s", urlString));

                final Intent intent;
                // openType true means the ad's open type is OPEN_TYPE_IN_APP (1).
                if (openType) {
                    //opening inside the app
                    Logger2.debug(LOG_TAG, "openAdURL: Opening in app");
                    intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("url", urlString);
                    if (corrid != null) {
                        intent.putExtra("corrid", corrid);
                    }
                    if (eventProperties != null) {
                        intent.putExtra("eprops", eventProperties);
                    }
                } else {
                    //opening via external app
                    Logger2.debug(LOG_TAG, "openAdURL: Opening via external app");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                }
                if (newTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                //only if opened externally and internet address - try to find proper app to open
                if (!openType && isURLNetworkUrl) {
                    //use optimization or not
                    boolean isUseOptimization = context.getResources().getBoolean(R.bool.callator_enable_g_key_http_optimization);
                    final PackageManager pm = context.getPackageManager();
                    try {
                        // defaultResolveInfo is used below without a null check; a null result
                        // throws, which the catch below turns into using the intent with no target
                        // set.
                        final ResolveInfo defaultResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveInfoList != null) {
                            ResolveInfo maxPreferredOrderResolvInfo = null;
                            int maxPreferredOrderValue = Integer.MIN_VALUE;
                            ResolveInfo maxPreferredOrderResolvInfoForChrome = null;
                            int maxPreferredOrderValueForChrome = Integer.MIN_VALUE;
                            int candidatesCount = 0;

                            boolean isDefaultResolvIsInCandidates = false;
                            for (ResolveInfo resolveInfo : resolveInfoList) {
                                // Entries missing any name are skipped and do not count as
                                // candidates.
                                if ((resolveInfo.activityInfo != null)
                                        && (resolveInfo.activityInfo.name != null)
                                        && (resolveInfo.activityInfo.packageName != null)
                                        && (resolveInfo.activityInfo.applicationInfo != null)
                                        && (resolveInfo.activityInfo.applicationInfo.packageName != null)) {
                                    Logger2.debug(LOG_TAG, String.format("openAdURL: Candidate: package:%s, activity:%s", resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                                    candidatesCount++;
                                    if (!isDefaultResolvIsInCandidates
                                            && (defaultResolveInfo.activityInfo != null)
                                            && (defaultResolveInfo.activityInfo.name != null)
                                            && (defaultResolveInfo.activityInfo.packageName != null)) {
                                        if (resolveInfo.activityInfo.name.equals(defaultResolveInfo.activityInfo.name)
                                                && resolveInfo.activityInfo.packageName.equals(defaultResolveInfo.activityInfo.packageName)) {
                                            Logger2.debug(LOG_TAG, "openAdURL: Candidate is default");
                                            isDefaultResolvIsInCandidates = true;
                                        }
                                    }
                                    // Tracks the candidate with the highest preferredOrder; on
                                    // ties the first one seen is kept.
                                    if (resolveInfo.preferredOrder > maxPreferredOrderValue) {
                                        Logger2.debug(LOG_TAG, "openAdURL: Candidate is highest priority");
                                        maxPreferredOrderValue = resolveInfo.preferredOrder;
                                        maxPreferredOrderResolvInfo = resolveInfo;
                                    }
                                    // Only counts for choice if it ranks at least as high as the
                                    // best overall candidate, see isChromeExists.
                                    if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.chrome")
                                            && resolveInfo.preferredOrder > maxPreferredOrderValueForChrome) {
                                        Logger2.debug(LOG_TAG, "openAdURL: Candidate is Chrome");
                                        maxPreferredOrderValueForChrome = resolveInfo.preferredOrder;
                                        maxPreferredOrderResolvInfoForChrome = resolveInfo;
                                    }
                                }
                            }

                            // Chrome wins only when its order is not below the best overall, e.g.
                            // Chrome 0 against others 0 qualifies, Chrome 0 against one at 5 does
                            // not.
                            final boolean isChromeExists = (maxPreferredOrderResolvInfoForChrome != null) && (maxPreferredOrderValueForChrome >= maxPreferredOrderValue);
                            String pkgToSet = null;
                            String activityToSet = null;

                            // Priority: the system default handler, then Chrome, then the
                            // highest-ranked candidate.
                            if (isDefaultResolvIsInCandidates) {
                                activityToSet = defaultResolveInfo.activityInfo.name;
                                pkgToSet = defaultResolveInfo.activityInfo.packageName;
                            } else if (isChromeExists) {
                                activityToSet = maxPreferredOrderResolvInfoForChrome.activityInfo.name;
                                pkgToSet = maxPreferredOrderResolvInfoForChrome.activityInfo.packageName;
                            } else if (maxPreferredOrderResolvInfo != null) {
                                activityToSet = maxPreferredOrderResolvInfo.activityInfo.name;
                                pkgToSet = maxPreferredOrderResolvInfo.activityInfo.packageName;
                            }

                            // gst1 to gst5 record the choice for tracking even when the
                            // optimization is off and the intent keeps its implicit target.
                            gaWrapperData.putBoolean("gst1", isDefaultResolvIsInCandidates);
                            gaWrapperData.putBoolean("gst2", isChromeExists);
                            gaWrapperData.putInt("gst3", candidatesCount);
                            if (!TextUtils.isEmpty(activityToSet)) {
                                gaWrapperData.putString("gst4", FieldValueEncoder.encodeField("gst4", activityToSet));
                            }
                            if (!TextUtils.isEmpty(pkgToSet)) {
                                gaWrapperData.putString("gst5", FieldValueEncoder.encodeField("gst5", pkgToSet));
                            }

                            // OPTIMIZATION START 1
                            //if available and possible - then provide specific package + activity for intent
                            if (isUseOptimization
                                    && !TextUtils.isEmpty(activityToSet)
                                    && !TextUtils.isEmpty(pkgToSet)) {
                                Logger2.debug(LOG_TAG,
                                        String.format("openAdURL: Sending intent to: package:%s, activity:%s",
                                        pkgToSet,
                                        activityToSet));
                                intent.setClassName(pkgToSet, activityToSet);
                            }
                            //OPTIMIZATION END - access to several other activity-handlers on device will be lost,
                            // thus only single activity will be used
                        }
                    } catch (Exception e) {
                        // Any failure while choosing leaves the intent as it is, so it can still
                        // be started below.
                        Logger2.printStackTraceIfDebuggable(e);
                    }
                }

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger2.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                    urlOpenedSuccessfully = false;
                }
            }
        } else {
            //empty URL - notify by returning false
            urlOpenedSuccessfully = false;
            Logger2.debug(LOG_TAG, "openAdURL: url is empty");
        }

        return urlOpenedSuccessfully;
    }

    /**
     * Handle callator:// URI. Check if the last path segment looks like a long.
     * If so - pass it as campaign id to {@link #validateAndShowInAppAd(Context, long)}.
     *
     * @param context   the context
     * @param urlString the url string
     * @return  true, if deep link was correctly processed
     */
    private static boolean handleCallatorCampaignLink(Context context, String urlString) {
        boolean result;

        Logger2.debug(LOG_TAG, String.format("handleCallatorCampaignLink: Received campaign URI string: %s", urlString));
        final Uri uri = Uri.parse(urlString);
        if (uri != null) {
            final String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment)) {
                try {
                    long campaignId = Long.valueOf(lastPathSegment);
                    // True means the request was handed to the service, not that an ad was shown.
                    validateAndShowInAppAd(context, campaignId);
                    result = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Displays confirmation dialog for "G" hot key - "Go to Internet page".
     * After dialog confirmation - perform action for that "G" hot key.
     * @see #performGKeyAction(AdLog, Context, SubscriberSettingsDao, Ad, boolean, Bundle, Bundle)
     */
    private static void confirmGKeyAction(final Activity activity,
                                          final SubscriberSettingsDao subscriberSettingsDao,
                                          final Ad ad,
                                          final AdLog statLog,
                                          final Bundle gaWrapperData,
                                          final Bundle eventProperties) {
        final int titleResource = R.string.callator_dialog_confirm_g_key;
        final int messageResource = R.string.callator_dialog_confirm_g_key_message;
        YesNoDialogBuilder builder = new YesNoDialogBuilder(activity, titleResource, messageResource);

        builder.setListener(new YesNoDialogListener() {
            @Override
            public void onYesClicked() {
                // newTask is false because the context here is always an Activity.
                performGKeyAction(statLog, activity, subscriberSettingsDao, ad, false, gaWrapperData, eventProperties);
            }

            @Override
            public void onNoClicked() {
                //NOP
            }
        });
        builder.show();
    }

    /**
     * Performs “G“ hot key action - "Go to Internet page".
     * 
     * @param statLog
     * @param context
     * @param subscriberSettingsDao
     * @param ad 
     * @param newTask flag for Intent. If true - additionally set flag FLAG_ACTIVITY_NEW_TASK
     * @param gaWrapperData - for GA tracking wrapper data
     * @param eventProperties the event properties to track - optional
     */
	protected static void performGKeyAction(final AdLog statLog,
                                            Context context,
                                            SubscriberSettingsDao subscriberSettingsDao,
                                            final Ad ad,
                                            boolean newTask, Bundle gaWrapperData, Bundle eventProperties) {
        final Date refDate = getRefDate();

        statLog.setDateOfAction(refDate);
        final boolean openType = ad.getOpenType() == OPEN_TYPE_IN_APP;
        final boolean openSucess = openAdURL(context, subscriberSettingsDao, ad.getHotKeyData(), newTask, ad.getCorrelationId(), gaWrapperData, eventProperties, refDate, openType);
        // The caller reads "executed" and "target" ("URI") for the result of this action.
        gaWrapperData.putBoolean("executed", openSucess);
        gaWrapperData.putString("target", "URI");
    }

    /**
     * Displays confirmation dialog for "S" hot key - "Send SMS".
     * After dialog confirmation - perform action for that "S" hot key.
     * @see #performSKeyAction(Ad, Context, AdLog)
     */
    private static void confirmSKeyAction(final Activity activity, final Ad ad, final AdLog statLog) {
        final int titleResource = R.string.callator_dialog_confirm_s_key;
        final String message = ad.getConsentMessage();
        final int icon = android.R.drawable.ic_dialog_info;
        
        YesNoDialogBuilder builder = new YesNoDialogBuilder(activity, titleResource, message);
        builder.setIcon(icon);

        builder.setListener(new YesNoDialogListener() {
            @Override
            public void onYesClicked() {
                performSKeyAction(ad, activity, statLog);
                // The hosting activity is closed only after a confirmed send; declining leaves it
                // open.
                activity.finish();
            }

            @Override
            public void onNoClicked() {
                //NOP
            }
        });
        builder.show();

    }

    /**
     * Performs "S" hot key action - "Send SMS".
     */
	protected static void performSKeyAction(Ad ad, Context context, final AdLog statLog) {
		final Date refDate = getRefDate();
		try {
			final SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(ad.getHotKeyData(), null,
					(TextUtils.isEmpty(ad.getSmsBody())) ? " " : ad.getSmsBody(), null, null);
			Toast.makeText(context, R.string.callator_sms_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
			Toast.makeText(context, R.string.callator_sms_fail, Toast.LENGTH_SHORT).show();
			Logger2.errorWithThrowable(LOG_TAG, e.getMessage(), e);
		} finally {
			// The action date is set whether sending worked or threw.
			statLog.setDateOfAction(refDate);
		}
	}

    /**
     * Sets last successful event date for group
     * if needed - if current ad belong to any group.
     *
     * @param context               the context
     * @param ad                    the ad
     * @param interactionDateDate   the interaction dateDate
     */
    public static void setLastEventDateForGroupIfNeeded(Context context,
                                                        Ad ad,
                                                        Date interactionDateDate) {
        final String adGroupId = ad.getAdGroupId();
        // Ads with a null or blank group id leave group state unchanged.
        if (!TextUtils2.isBlank(adGroupId)) {
            CommonSettingsDao crossCampaignSettingsDao = new CommonSettingsDao(context);
            crossCampaignSettingsDao.setLastEventDateForGroup(adGroupId, interactionDateDate);
        }
    }

    /**
     * Validates and shows in app ad.
     *
     * @param context     the context
     * @param campaignIds the campaign ids
     */
    public static void validateAndShowInAppAd(Context context, long campaignIds) {
        //the campaign id is handed over to CampaignHelperService
        Intent validateAndShowInAppAd = new Intent(context.getApplicationContext(), CampaignHelperService.class);
        validateAndShowInAppAd.putExtra("cmd", "dic");
        // The id is sent as a string under "cids", with command "dic".
        validateAndShowInAppAd.putExtra("cids", String.valueOf(campaignIds));
        // The application context is used so the service start does not hold on to an Activity.
        context.getApplicationContext().startService(validateAndShowInAppAd);
    }


}
