/*
 * Handles show-ad requests on the IntentService worker thread and opens AdActivity for the ad
 * chosen for an event. Static entry points wrap each event in a parcelable AdTriggerContext. Most
 * of them first go through requestConsentThenShow, which shows the tracking-consent dialog and
 * checks permissions before starting the service with ACTION_SHOW_AD. onHandleIntent checks
 * permissions again, then dispatchShowAdIntent checks account status, starts DownloadService and
 * routes the request by trigger. SMS ads that arrive while the screen is off or locked are stored
 * through DeferredCampaignDao, and the UNLOCK trigger reads them back, holding delayed ones until
 * a configured time of day.
 */
package com.callator.mobile.sdk.service.ad;

import android.Manifest;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.ResultReceiver;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.dao.AdValidator;
import com.callator.mobile.dao.DeferredCampaignDao;
import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.features.callinfo.CallInfo;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.DeferredCampaignInfo;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.GetAdParams;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.AdActivity;
import com.callator.mobile.sdk.activity.AppTrackingConsentDialogActivity;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.model.SMSData;
import com.callator.mobile.sdk.permissions.CallatorPermission;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionResponse;
import com.callator.mobile.sdk.permissions.CallatorPermissionResultCallback;
import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.sdk.service.DownloadService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.screen.ScreenStateHelper;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service for displaying ads
 */
public class ShowAdService extends IntentService {

    /**
     * Broadcasted, when there is no ad to show.
     * Broadcast contains extra:
     * - AdTrigger EXTRA_AD_TRIGGER
     * @see AdTrigger
     * @see #EXTRA_AD_TRIGGER
     */
    public static final String ACTION_NO_AD_TO_SHOW = "no_ad_to_show";

    /**
     * Extra from broadcast 'no_ad_to_show' telling actual AdTrigger that not found ad for
     *
     * This is used just in case of AdTrigger.SHOW_ME_THE_OFFER, where there is GetAdParams passed
     */
    public static final String EXTRA_AD_TRIGGER = "extra_add_trigger";

    private static final String LOG_TAG = "ShowAdService";

    /**
     * The only action dispatchShowAdIntent accepts; an intent with any other action, or a null
     * intent, is ignored.
     */
    private static final String ACTION_SHOW_AD = "action_show_ad";

    /**
     * Key of the parcelable AdTriggerContext. Without it, dispatchShowAdIntent stops after
     * DownloadService has already been started.
     */
    private static final String EXTRA_AD_TRIGGER_CONTEXT = "ad_trigger_context";

    /**
     * Read only for the EOC trigger. If this extra and EXTRA_WEBM_URL are both present, the GIF
     * takes precedence.
     */
    private static final String EXTRA_ANIMATED_GIF_RESOURCE_NAME = "extra_animated_gif_resource_name";

    /**
     * Read only for the EOC trigger, and only when no GIF resource name is present.
     */
    private static final String EXTRA_WEBM_URL = "extra_webm_url";

    /**
     * AdService is needed by ShowAdService to get ads to be shown
     */
    private AdService adService;

    /**
     * Records the last EoC display time and the daily EoC count, and supplies the delay that
     * showAdAfterDelay waits after a call ends.
     */
    private AdSystemSettingsDao adSystemSettingsDao;

    /**
     * Shared between two triggers: the SMS path inserts deferred campaigns and the UNLOCK path
     * reads and deletes them.
     */
    private DeferredCampaignDao deferredCampaignDao;

    /**
     * Subscriber settings dao is used to check whether the Advertising Id has changed
     */
    private SubscriberSettingsDao subscriberSettingsDao;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public ShowAdService() {
        super("ShowAdService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The DAOs and AdService are created once per service instance, before any intent is
        // handled, so each handler below can use the fields.
        adService = new AdService(this);

        adSystemSettingsDao = new AdSystemSettingsDao(this);
        deferredCampaignDao = new DeferredCampaignDao(this);
        subscriberSettingsDao = new SubscriberSettingsDao(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so the blocking permission request below
     * does not hold up the main thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // When permission dialogs are switched off through resources, the user is never prompted:
        // the intent proceeds only if the mandatory permissions are already granted. Otherwise it
        // is dropped with a debug log.
        if (getResources().getBoolean(R.bool.callator_disable_permission_dialogs)) {
            if (CallatorPermissionUtil.hasPermission(getApplicationContext(), CallatorPermissionConst.MANDATORY_PERMISSIONS)) {
                dispatchShowAdIntent(intent);
            } else {
                Logger2.debug(LOG_TAG, getString(R.string.callator_permissions_not_granted));
            }
            return;
        }

        CallatorPermissionResponse callatorPermissionResponse = null;
        try {
            // call() declares InterruptedException, which means it waits for the permission
            // outcome on this thread. requestConsentThenShow uses the asynchronous enqueue()
            // instead because it runs on the main looper.
            callatorPermissionResponse = CallatorPermission
                    .getPermission(getApplicationContext(), CallatorPermissionConst.PERMISSIONS, 123, "", "")
                    .call();
        } catch (InterruptedException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        // If permissions are not granted, the intent is dropped without logging or a broadcast.
        if (callatorPermissionResponse.isGranted()) {
            dispatchShowAdIntent(intent);
        }

    }

    /**
     * Applies the gates in a fixed order before any ad lookup: action, active account,
     * DownloadService start, presence of a trigger context. The trigger then picks the handler.
     */
    private void dispatchShowAdIntent(final Intent intent) {
        if (intent != null && ACTION_SHOW_AD.equals(intent.getAction())) {
            // Checked before DownloadService is started, so an inactive account neither downloads
            // nor shows anything.
            if (!CallatorService.getStatus(this).getAccountStatus().equals(AccountStatus.ACTIVE)) {
                Logger2.info(LOG_TAG, "Account is not ACTIVE and no ads will be shown.");
                return;
            }

            // DownloadService is started for every accepted intent. A changed advertising ID
            // selects the variant that tries to download immediately.
            if (subscriberSettingsDao.hasAdvertisingIdChangedSinceLastAdvertisingIdRegistration()) {
                DownloadService.startServiceWithTryDownloadNow(this);
            } else {
                DownloadService.startService(this);
            }

            if (!intent.hasExtra(EXTRA_AD_TRIGGER_CONTEXT)) {
                Logger2.warn(LOG_TAG, "EXTRA_AD_TRIGGER_CONTEXT is not present in the intent. No ad will be shown.");
                return;
            }

            AdTriggerContext adTriggerContext = intent.getParcelableExtra(EXTRA_AD_TRIGGER_CONTEXT);
            AdTrigger adTrigger = adTriggerContext.getAdTrigger();
            // EOC chooses among a GIF, a WebM or a call-based ad, depending on the extras.
            // SHOW_ME_THE_OFFER uses phone-number or tag filtering. Every other trigger goes to
            // showAdForTrigger.
            switch (adTrigger) {
                case EOC:
                if (intent.hasExtra(EXTRA_ANIMATED_GIF_RESOURCE_NAME)) {
                    String resourceName = intent.getStringExtra(EXTRA_ANIMATED_GIF_RESOURCE_NAME);
                    showAnimatedGif(resourceName, adTriggerContext);
                } else if (intent.hasExtra(EXTRA_WEBM_URL)) {
                    String webmUrl = intent.getStringExtra(EXTRA_WEBM_URL);
                    showWebm(webmUrl, adTriggerContext);
                } else {
                    showEocAd(adTriggerContext);
                }
                break;
                case SHOW_ME_THE_OFFER:
                    showNextOffer(adTriggerContext);
                    break;
                default:
                    showAdForTrigger(adTriggerContext);
                    break;
            }
        }
    }

    /**
     * When no offer is found, two broadcasts are sent. A local broadcast carries the trigger. A
     * global "com.callator.NO_AD_TO_SHOW" broadcast carries the filter tags, joined into a "tags"
     * extra only when there is at least one tag.
     */
    private void showNextOffer(final AdTriggerContext adTriggerContext) {
        // Kept in a local because the tags are used both for the lookup and for the global
        // broadcast when nothing is found.
        final String[] tags = adTriggerContext.getFilterTags();
        // Passing false as isSurKeyNeeded makes addFilterSurKey true in getNextOffer. As a result,
        // the fallback branch there adds no SUR_KEY validator for this path.
        Ad ad = getNextOffer(adService, adTriggerContext.getFilterPhoneNumber(),
                adTriggerContext.getCallDurationInMillis(),
                adTriggerContext.getCallDirection(),
                tags, adTriggerContext.getAllFilterTagsMustMatch(), false);
        if (ad != null) {
            AdActivity.showAdActivity(this, ad.getId(),
                    adService.getAdCategory(ad), ad.getDisplayFormat(),
                    adTriggerContext, ad.getOverlaySize(), ad.getRatio());
        } else {
            // The local broadcast reaches only receivers registered with LocalBroadcastManager in
            // this app process. The trigger it carries is always SHOW_ME_THE_OFFER.
            Intent noAddfoundIntent = new Intent(ACTION_NO_AD_TO_SHOW);
            noAddfoundIntent.putExtra(EXTRA_AD_TRIGGER, AdTrigger.SHOW_ME_THE_OFFER);
            LocalBroadcastManager.getInstance(ShowAdService.this).sendBroadcast(noAddfoundIntent);
            Intent sdkNoAddfoundIntent = new Intent("com.callator.NO_AD_TO_SHOW");
            if (tags != null && tags.length > 0) {
                sdkNoAddfoundIntent.putExtra("tags", TextUtils2.join(Arrays.asList(tags)));
            }
            // Sent through the application context as a normal system broadcast, so it is visible
            // outside the local broadcast manager.
            getApplicationContext().sendBroadcast(sdkNoAddfoundIntent);
        }
    }

    /**
     * Returns the next hot key offer to be shown for the callee
     * @param adService - initialized service for DB operations
     * @param calleeNumber - callee of the SUR key call, can be null
     * @param callDurationInMillis - duration from the call to the SUR key, can be null
     * @param callDirection - direction of the call to the SUR key, can be null
     *
     * @param tags - tags user might defined when requesting the offers
     *
     * @param allFilterTagsMustMatch - tags should be filtered or not
     *
     * @param isSurKeyNeeded - SUR key handling flag; its negation is passed on to the ad lookup
     *
     * @return the offer to show, or null if there is none
     */
    public static Ad getNextOffer(final AdService adService,
                                 final String calleeNumber, 
                                 final Long callDurationInMillis,
                                 final CallDirection callDirection, 
                                 final String[] tags, 
                                 final boolean allFilterTagsMustMatch, 
                                 final boolean isSurKeyNeeded) {
        // The lookup has a fixed priority: a non-blank callee number wins, then non-empty tags,
        // then a generic trigger lookup. callDirection is used only in the callee branch; tags and
        // allFilterTagsMustMatch are used only in the tags branch.
        Ad ad = null;
        final boolean thercHasCallee = !TextUtils2.isBlank(calleeNumber);
        final boolean thereHasTags = tags != null && tags.length > 0;
        // Inverted flag passed into the lookups. For example, isSurKeyNeeded=false gives
        // addFilterSurKey=true.
        final boolean addFilterSurKey = !isSurKeyNeeded;

        if (thercHasCallee) {
            Logger2.debug(LOG_TAG, String.format("getNextOffer: PhoneNumber=%s", calleeNumber));
        } else if (thereHasTags) {
            Logger2.debug(LOG_TAG, String.format("getNextOffer: Tags=%s", Arrays.toString(tags)));
        }

        if (thercHasCallee) {
            ad = adService.findAdToShowForCallWithOptions(calleeNumber, callDurationInMillis,
                    callDirection, addFilterSurKey);
        } else if (thereHasTags) {
            ad = adService.findAdToShowForTags(tags, allFilterTagsMustMatch, addFilterSurKey);
        } else {
            // The generic fallback. With isSurKeyNeeded=true, addFilterSurKey is false, so the
            // validator from applySurKeyFilter is attached and ads with hot key SUR_KEY are
            // rejected. With isSurKeyNeeded=false, no validator is attached.
            AdTriggerType adTriggerType = new AdTriggerType(0);
            if (!addFilterSurKey) {
                applySurKeyFilter(adTriggerType);
            }
            ad = adService.findAdToShowForTrigger(adTriggerType, callDurationInMillis);
        }
        return ad;
    }

    private static void applySurKeyFilter(final AdTriggerType adTriggerType) {
        // The validator rejects only ads whose hot key equals SUR_KEY. Because equals is called on
        // the literal, an ad with a null hot key passes.
        adTriggerType.setAdValidator(new AdValidator() {
            @Override
            public boolean isValid(Ad ad) {
                return !"SUR_KEY".equals(ad.getHotKey());
            }
        });
    }

    /**
     * The whole path is gated by canShowEoCAd. It first looks for an ad matched to the call's
     * other party, duration and direction. Only if none is found and shouldShowEoCAd allows it
     * does it fall back to a generic lookup, and only that fallback increments the daily EoC
     * count.
     */
    private void showEocAd(final AdTriggerContext adTriggerContext) {
        if (adService.canShowEoCAd()) {
            Ad ad = adService.findAdToShowForCall(adTriggerContext.getCallOtherPartyNumber(),
                    adTriggerContext.getCallDurationInMillis(), adTriggerContext.getCallDirection());
            if (ad != null) {
                // The display time is stored when the ad is scheduled, not when showAdAfterDelay
                // actually opens the activity.
                adSystemSettingsDao.setLastEoCAdDisplayDateTime();
                showAdAfterDelay(ad, adTriggerContext);
            } else if (adService.shouldShowEoCAd()) {
                AdTriggerType adTriggerType = new AdTriggerType(0);
                ad = adService.findAdToShowForTrigger(adTriggerType, adTriggerContext.getCallDurationInMillis());
                if (ad != null) {
                    adSystemSettingsDao.setLastEoCAdDisplayDateTime();
                    adSystemSettingsDao.incrementEoCShowedAdDailyCount();
                    showAdAfterDelay(ad, adTriggerContext);
                }
            }
        }

    }

    private void showAnimatedGif(final String animatedGifResourceName, final AdTriggerContext adTriggerContext) {
        if (animatedGifResourceName != null) {
            // A null resource name shows nothing. The flags are handed to AdActivity together with
            // the trigger context.
            int activityFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            AdActivity.showAnimatedGif(this, animatedGifResourceName, activityFlags, adTriggerContext);
        }
    }

    private void showWebm(final String webm, final AdTriggerContext adTriggerContext) {
        // A null URL shows nothing, using the same activity flags as the GIF path.
        if (webm != null) {
            int activityFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            AdActivity.showWebm(this, webm, activityFlags, adTriggerContext);
        }
    }

    /**
     * Each case looks up an ad from that trigger's data. The ad stays null when required data is
     * absent, for example an empty SSID list or a blank package name, and nothing is shown. A
     * non-null ad reaches AdActivity at the end unless the SMS case returns early.
     */
    private void showAdForTrigger(final AdTriggerContext adTriggerContext) {
        Ad ad = null;
        AdTrigger adTrigger = adTriggerContext.getAdTrigger();
        switch (adTrigger) {
            case WIFI:
                String ssid = (adTriggerContext == null) ? null : adTriggerContext.getWifiSsid();
                ad = adService.findAdToShowForWifiConnect(ssid);
                break;
            case WIFI_AVAILABLE:
                ArrayList<String> ssids = (adTriggerContext == null) ? null : adTriggerContext.getAvaiableWifiSsids();
                // Both null and empty lists skip the lookup.
                if (ssids != null && ssids.size() > 0) {
                    ad = adService.findAdToShowForWifiAvailable(ssids);
                }
                break;
            case POWER_CHARGER:
                ad = adService.findAdToShow(new AdTriggerType(3));
                break;
            case UNINSTALL:
                String packageName = (adTriggerContext == null) ? null : adTriggerContext.getPackageName();
                if (!TextUtils2.isBlank(packageName)) {
                    ad = adService.findAdToShowForUninstall(packageName);
                }
                break;
            case WIFI_TO_MOBILE:
                ad = adService.findAdToShow(new AdTriggerType(6));
                break;
            case AIRPLANE_MODE:
                ad = adService.findAdToShow(new AdTriggerType(4));
                break;
            case ROAMING:
                ad = adService.findAdToShow(new AdTriggerType(5));
                break;
            case GCM:
                Long campaignId = (adTriggerContext == null) ? null : adTriggerContext.getCampaignId();
                // A GCM push names the campaign row directly, so no matching is done; a missing ID
                // shows nothing.
                if (campaignId != null) {
                    ad = adService.findAdByRowIds(campaignId);
                }
                break;
            case SMS:
                SMSData smsData = (adTriggerContext == null) ? null : adTriggerContext.getSmsData();
                // Deactivation runs before the lookup, so the lookup sees the ad state after the
                // incoming SMS has been applied.
                adService.deactivateSmsAds(smsData);
                ad = adService.findAdToShowForSms(smsData);

                // When the screen is off or locked, the ad is stored instead of shown, and the
                // early return skips AdActivity. The UNLOCK case later picks it up.
                if (ad != null && !isScreenOnAndUnlocked(this)) {
                    Logger2.debug(LOG_TAG, "SMS: Deferring campaign displaying to unlock");
                    // Stored with the current time and the delayed flag false, so on the next
                    // unlock it is shown without the time-of-day check in isAdDelayExpired.
                    DeferredCampaignInfo delayedCampaign = new DeferredCampaignInfo(ad.getCampaignId(), (new Date()).getTime(), false);
                    deferredCampaignDao.insert(delayedCampaign);
                    return;
                }
                break;
            case REBOOT:
                ad = adService.findAdToShow(new AdTriggerType(12));
                break;
            case UNLOCK:
                ad = null;

                List<DeferredCampaignInfo> delayedCampaigns = deferredCampaignDao.findAll();
                if (delayedCampaigns.isEmpty() || delayedCampaigns == null) {
                    ad = null;
                } else {
                    Logger2.debug(LOG_TAG, "UNLOCK: Deferring campaign displaying on unlock");
                    // Prefers the first campaign that is not delayed. If every stored campaign is
                    // delayed, the first in list order is tried.
                    DeferredCampaignInfo delayedCampaign = findUndelayedCampaign(delayedCampaigns);

                    if (delayedCampaign == null) {
                        delayedCampaign = delayedCampaigns.get(0);
                    }

                    ad = adService.findAdByRowIds(delayedCampaign.getAdCampaignId());

                    // ad campaign is delayed
                    if (ad != null && delayedCampaign.isDelayed()) {
                        // A delayed campaign is shown and deleted only once isAdDelayExpired
                        // passes. Before that it stays stored for a later unlock, and the ad is
                        // cleared so the generic unlock lookup runs instead.
                        if (isAdDelayExpired(delayedCampaign.getAddedTime())) {
                            deferredCampaignDao.delete(delayedCampaign);
                        } else {
                            ad = null;
                        }
                    } else {
                        // Reached for non-delayed campaigns and when the stored ID no longer finds
                        // an ad. Either way the record is removed, so it is not retried on the
                        // next unlock.
                        deferredCampaignDao.delete(delayedCampaign);
                    }
                }

                if (ad == null) {
                    // Only one deferred campaign is examined per unlock. When it yields nothing, a
                    // generic unlock-trigger ad is looked up.
                    ad = adService.findAdToShow(new AdTriggerType(11));
                } else {
                    Logger2.debug(LOG_TAG, "UNLOCK: Displaying deferred campaign on unlock");
                }

                // with no ad found, start a WiFi scan if enabled and a location permission is granted
                if (ad == null) {
                    if (getResources().getBoolean(R.bool.callator_enable_wifi_scan)) {
                        // Either fine or coarse location is enough to attempt the scan.
                        boolean isLocationPermissionGranted = CallatorPermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                CallatorPermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (isLocationPermissionGranted) {
                            WifiManager wifiManager = (WifiManager) getApplicationContext().
                                    getSystemService(Context.WIFI_SERVICE);
                            // startScan() may throw, e.g. a SecurityException
                            try {
                                boolean result = wifiManager.startScan();
                                Logger2.debug(LOG_TAG, String.format("startScan() returns %b", result));
                            } catch (Exception e) {
                                Logger2.printStackTraceIfDebuggable(e);
                            }
                        } else {
                            Logger2.debug(LOG_TAG, "No location permission. Skipping WiFi scan.");
                        }
                    }
                }
                break;
            case LOCK:
                ad = adService.findAdToShow(new AdTriggerType(14));
                if (ad != null) {
                    // Overrides the stored display format on this Ad object, so lock-screen ads
                    // always reach AdActivity as a notification.
                    ad.setDisplayFormat("notification");
                }
                break;
            default:
                break;
        }

        // Every trigger except EOC shows the ad immediately; only showEocAd goes through the
        // delay.
        if (ad != null) {
            AdActivity.showAdActivity(this, ad.getId(), adService.getAdCategory(ad), ad.getDisplayFormat(), adTriggerContext, ad.getOverlaySize(), ad.getRatio());
        }
    }

    /**
     * Each call creates a new Timer whose task runs on the Timer's own thread after onHandleIntent
     * has returned. The delay is the call-ended delay in milliseconds from AdSystemSettingsDao.
     * The anonymous task captures the ad, the trigger context and the service as the context used
     * for the activity start.
     */
    private void showAdAfterDelay(final Ad ad, final AdTriggerContext adTriggerContext) {
        Timer timer = new Timer();
        final int delay = adSystemSettingsDao.getCallEndedDelay();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.debug(LOG_TAG, "Ad showed after " + delay + " ms delay");
                AdActivity.showAdActivity(ShowAdService.this, ad.getId(), adService.getAdCategory(ad), ad.getDisplayFormat(), adTriggerContext, ad.getOverlaySize(), ad.getRatio());
            }
        }, delay);
    }

    private boolean isScreenOnAndUnlocked(final Context context) {

        // The keyguard is queried only when the screen is on. A screen that is off is treated as
        // locked.
        boolean screenOn = ScreenStateHelper.ScreenStateChecker.isScreenOn(context);
        boolean notLocked = false;

        if (screenOn) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            notLocked = !km.inKeyguardRestrictedInputMode();
        }

        return screenOn && notLocked;
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param callInfo
     */
    public static final void showAdAfterEoc(final Context context, final CallInfo callInfo) {
        // Goes through the consent dialog and permission check before the service is started.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterEoc(callInfo);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the ShowAdService to show the animated gif
     *
     * @param context
     * @param gifName
     */
    public static final void showAnimatedGifAfterEoc(final Context context, final String gifName) {
        // Starts the service directly, without the consent dialog. Permissions are still checked
        // in onHandleIntent.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAnimatedGifAfterEoc();
        Intent intent = new Intent(context, ShowAdService.class);
        intent.setAction(ACTION_SHOW_AD);
        intent.putExtra(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        intent.putExtra(EXTRA_ANIMATED_GIF_RESOURCE_NAME, gifName);
        context.startService(intent);
    }

    /**
     * Start the ShowAdService to show the webm
     *
     * @param context
     * @param webmToShowUrl
     */
    public static final void showWebmAfterEoc(final Context context, final String webmToShowUrl) {
        // Starts the service directly, like the GIF path. The URL is carried as an extra and read
        // only under the EOC trigger.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowWebmAfterAdEoc();
        Intent intent = new Intent(context, ShowAdService.class);
        intent.setAction(ACTION_SHOW_AD);
        intent.putExtra(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        intent.putExtra(EXTRA_WEBM_URL, webmToShowUrl);
        context.startService(intent);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterAirplainEvent(final Context context) {
        // Unlike most entry points, this skips requestConsentThenShow and starts the service
        // directly.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterAirplaneEvent();
        startShowAdService(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterPowerChargerEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterPowerChargerEvent();
        requestConsentThenShow(context, adTriggerContext);

    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param ssid
     */
    public static final void showAdAfterWifiEvent(final Context context, final String ssid) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterWifiEvent(ssid);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param ssids
     */
    public static final void showAdAfterWifiAvailableEvent(final Context context, ArrayList<String> ssids) {
        // Also starts the service directly, without the consent dialog. An empty or null list
        // yields no ad in showAdForTrigger.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterWifiAvailableEvent(ssids);
        startShowAdService(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param packageName
     */
    public static final void showAdAfterUninstallEvent(final Context context, final String packageName) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterUninstallEvent(packageName);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterWifiToMobileEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterWifiToMobileEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterRoamingEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterRoamingEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterShowMeTheOfferEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterShowMeTheOfferEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param getAdParams
     */
    public static final void showAdAfterShowMeTheOfferEvent(final Context context, final GetAdParams getAdParams) {
        // The GetAdParams are carried inside the trigger context, where showNextOffer reads the
        // phone number, tags and match mode.
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterShowMeTheOfferEvent(getAdParams);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterUnlockEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterUnlockEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param campaignId
     */
    public static final void showAdAfterGcmEvent(final Context context, final Long campaignId) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterGcmEvent(campaignId);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     * @param smsData
     */
    public static final void showAdAfterSmsEvent(final Context context, final SMSData smsData) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterSmsEvent(smsData);
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterLockScreenEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterLockEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    /**
     * Builds the intent that dispatchShowAdIntent accepts. The GIF and WebM entry points build the
     * same intent inline, with one more extra each.
     */
    private static final void startShowAdService(final Context context, final AdTriggerContext adTriggerContext) {
        Intent intent = new Intent(context, ShowAdService.class);
        intent.setAction(ACTION_SHOW_AD);
        intent.putExtra(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        context.startService(intent);
    }

    /**
     * Start the service ShowAdService to show the ad
     *
     * @param context
     */
    public static final void showAdAfterRebootEvent(final Context context) {
        final AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterRebootEvent();
        requestConsentThenShow(context, adTriggerContext);
    }

    private static void requestConsentThenShow(final Context context, final AdTriggerContext adTriggerContext) {
        // A ResultReceiver bound to a main-looper Handler delivers the dialog result on the main
        // thread. resultCode and resultData are not examined; the permission checks below decide
        // whether the service starts.
        AppTrackingConsentDialogActivity.showAppTrackingConsent(context, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Mirrors the resource switch in onHandleIntent, so permissions are checked both
                // before the service starts and again inside it.
                if (context.getResources().getBoolean(R.bool.callator_disable_permission_dialogs)) {
                    if (CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.MANDATORY_PERMISSIONS)) {
                        startShowAdService(context, adTriggerContext);
                    } else {
                        Logger2.debug(LOG_TAG, context.getString(R.string.callator_permissions_not_granted));
                    }
                    return;
                }

                // enqueue() delivers the outcome through a callback rather than waiting, because
                // this code runs on the main looper. A denied response starts nothing.
                CallatorPermission
                        .getPermission(context, CallatorPermissionConst.PERMISSIONS, 123, "", "")
                        .enqueue(new CallatorPermissionResultCallback() {
                            @Override
                            public void onComplete(CallatorPermissionResponse callatorPermissionResponse) {
                                if (callatorPermissionResponse.isGranted()) {
                                    startShowAdService(context, adTriggerContext);
                                }
                            }
                        });
            }
        });
    }

    /**
     * The delay time is a minute of the day taken from configuration; null or 0 selects the
     * default. For a campaign added before today's midnight, or today before the delay time, the
     * result is true once the current time is past today's delay time. For a campaign added today
     * at or after that time, the result is false for the rest of the day. Example with 1080
     * minutes: added at 19:30 yesterday, an unlock at 17:00 gives false and one at 18:05 gives
     * true; added at 19:00 today gives false until tomorrow after 18:00.
     */
    private boolean isAdDelayExpired(Long campaignAddedTime) {

        Integer callator_ad_delay_timer_default = AppConfig.getInstance().getInteger("ad_delay_timer_default");
        if (callator_ad_delay_timer_default == null || callator_ad_delay_timer_default == 0) {
            callator_ad_delay_timer_default = 960 + 120; // 18:00
        }

        // Today at the configured minute, in the device's default time zone.
        Calendar adDelayTime = getTimeAtMinuteOfToday(callator_ad_delay_timer_default);
        Date adDelayTimeDate = adDelayTime.getTime();

        // Minute 0 gives today's midnight, the boundary between yesterday's campaigns and today's.
        Calendar startDayTime = getTimeAtMinuteOfToday(0);
        Date startDayTimeDate = startDayTime.getTime();

        Date campaignTime = new Date(campaignAddedTime);
        Date currentTime = new Date();

        if (campaignTime.getTime() < startDayTimeDate.getTime()) {
            return isAfter(adDelayTimeDate, currentTime);
        } else {
            if (campaignTime.getTime() < adDelayTimeDate.getTime()) {
                return isAfter(adDelayTimeDate, currentTime);
            } else {
                return false;
            }
        }
    }

    private boolean isAfter(Date adDelayTime, Date currentTime) {
        // A strict comparison: a current time exactly equal to the delay time does not count as
        // expired.
        return currentTime.getTime() > adDelayTime.getTime();
    }

    /**
     * Finds time today at given minute of day
     *
     * @param delayTimeMinuteOfDay
     * @return Calendar object with adjusted hour and minute today
     */
    @NonNull
    private Calendar getTimeAtMinuteOfToday(final int delayTimeMinuteOfDay) {

        // The default Calendar is lenient, so a MINUTE value above 59 rolls into hours once
        // HOUR_OF_DAY is set to 0. For example, 1080 minutes becomes 18:00 today, and values of
        // 1440 or more roll into a later day.
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date();

        calendar.setTime(currentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, delayTimeMinuteOfDay);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    private DeferredCampaignInfo findUndelayedCampaign(final List<DeferredCampaignInfo> delayedCampaigns) {
        // Returns the first campaign in list order whose delayed flag is false, or null when every
        // campaign is delayed or the list is empty.
        for (DeferredCampaignInfo campaign : delayedCampaigns) {
            if (!campaign.isDelayed()) {
                return campaign;
            }
        }
        return null;
    }
}
