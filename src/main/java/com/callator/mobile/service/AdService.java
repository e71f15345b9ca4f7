/*
 * Keeps a local store of downloaded ads in step with a remote ad server and picks which stored ad
 * to show for a given event. A download sizes its request from free cache space and connection
 * type, retries queued failing deliveries, sends pending ad and device logs, then applies the
 * response: it saves ads, terminates listed campaigns, and refreshes trigger filtering, delivery
 * rules and ad groups, all under one process-wide lock. Selection loads ads for a trigger type and
 * runs them through a chain of filters that a bitmask can switch off. It then sorts them and
 * avoids repeating the last seen campaign. Further methods manage the gallery, favourites, clicks,
 * clean-up and the pacing of end-of-call displays.
 */
package com.callator.mobile.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.callator.mobile.dao.AdGroupDao;
import com.callator.mobile.dao.AdLogDao;
import com.callator.mobile.dao.AdValidator;
import com.callator.mobile.dao.AdsDao;
import com.callator.mobile.dao.DeferredCampaignDao;
import com.callator.mobile.dao.DeviceLogDao;
import com.callator.mobile.dao.EocRulesDao;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.AdLog;
import com.callator.mobile.model.DayPart;
import com.callator.mobile.model.DeferredCampaignInfo;
import com.callator.mobile.model.DeviceLog;
import com.callator.mobile.model.ad.AdGroup;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.model.adsort.AdComparator;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.CallsSettingsDao;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.model.SMSData;
import com.callator.mobile.sdk.permissions.CallatorPermission;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionResponse;
import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.sdk.service.TrackingService;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.sdk.service.tracking.ConnectivityState;
import com.callator.mobile.sdk.service.tracking.ConnectivityStateEx;
import com.callator.mobile.sdk.service.tracking.GenericInfoEvent;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.soap.element.AdDeliveryElement;
import com.callator.mobile.soap.element.DayPartElement;
import com.callator.mobile.soap.element.ResponseDetailsElement;
import com.callator.mobile.soap.response.AdvertismentsMessageResponse;
import com.callator.mobile.utils.Clock;
import com.callator.mobile.utils.DeviceInfo;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.LocationUtils;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;
import com.callator.mobile.utils.system.display.ScreenStateChecker;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AdService {

    /**
     * Bit flags for filterAds. Each is a distinct power of two, so callers OR them together to
     * skip the matching filters in applyFilters; a mask of 0 runs every filter.
     */
    public static final int FILTER_TRIGGER_TYPES = 1;
    public static final int FILTER_DAY_PARTS = 2;
    public static final int FILTER_WEEK_DAYS = 4;
    public static final int FILTER_LOCATION = 8;
    public static final int FILTER_CONNECTIVITY = 16;
    public static final int FILTER_REQ_APPS = 32;
    public static final int FILTER_NETWORK = 64;
    public static final int FILTER_CALL_DURATION = 128;
    public static final int FILTER_AD_GROUP = 256;
    public static final int FILTER_HOST_APP_INACTIVE = 512;
    public static final int FILTER_COUNTRY_CODE = 1024;
    public static final int FILTER_SMS_ACTIVATION = 2048;
    public static final int FILTER_DEFERRED_CAMPAIGN = 4096;
    public static final int FILTER_BROKEN_LINKS = 8192;

    private static final String LOG_TAG = AdService.class.getName();
    /**
     * Shared by every instance in the process, so only one downloadNow2 body runs at a time, which
     * keeps the request count, failing-item queue and log marking consistent.
     */
    public static final Object DOWNLOAD_LOCK = new Object();
    /**
     * Number of "ER0008F" responses, counted since the last success, that
     * isReregistrationNeededForAuthFailure tolerates before asking for re-registration.
     */
    private static final int MAX_AUTH_FAILURES = 5;

    private Context context;
    private AdsDao adsDao;
    private AdsSoapService adRequester;
    private AdLogDao adLogDao;
    private SubscriberSettingsDao subscriberSettings;
    private AdSystemSettingsDao adSystemSettings;
    private CallsSettingsDao callsSettings;
    private CommonSettingsDao commonSettings;
    private DeviceLogDao deviceLogDao;
    private Clock timeProvider;
    /**
     * Ordering used by loadSortedAds; selectAd relies on the best candidate being first after
     * sorting.
     */
    private AdComparator adComparator = new AdComparator();
    private EocRulesDao deliveryDao;
    private AdGroupDao adGroupDao;
    private DeferredCampaignDao deferredCampaignDao;
    private AdDeliveryHelper deliveryHelper;
    /**
     * Set only by requestPermissionsAndDownload from a dialog response. Once true, both download
     * entry points skip every permission check.
     */
    private boolean permissionsGranted;

    /**
     * Leaves every field null, so any method touching the context or a dao fails unless a subclass
     * or the two dao setters supply them.
     */
    protected AdService() {
    }

    /**
     * Builds each dao and helper from the same context; the instance keeps them for its lifetime.
     */
    public AdService(Context context) {
        this.context = context;
        adsDao = new AdsDao(context);
        adRequester = new AdsSoapService(context);
        adLogDao = new AdLogDao(context);
        subscriberSettings = new SubscriberSettingsDao(context);
        adSystemSettings = new AdSystemSettingsDao(context);
        callsSettings = new CallsSettingsDao(context);
        commonSettings = new CommonSettingsDao(context);
        deviceLogDao = new DeviceLogDao(context);
        timeProvider = new Clock();
        deliveryDao = new EocRulesDao(context);
        adGroupDao = new AdGroupDao(context);
        deferredCampaignDao = new DeferredCampaignDao(context);
        deliveryHelper = new AdDeliveryHelper(context);
    }

    /**
     * Reads the telephony service to pair the current connectivity and network type with the
     * stored subscriber id.
     */
    public static GenericInfoEvent buildGenericInfoEvent(String eventType, Context context, SubscriberSettingsDao settingsDao) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return new GenericInfoEvent(
                eventType,
                ConnectivityStateEx.valueOf(telephonyManager, DeviceInfo.getNetworkType(context)),
                settingsDao.getSubscriberId()
        );
    }

    /**
     * The order matters. Stored credentials are cleared by logout before autoregistration starts,
     * and local listeners get the registration-in-progress broadcast last.
     */
    public static void resetRegistration(Context context) {
        new PersistanceService(context).logout();
        new AutoregisterService().autoregister(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.callator.registration_in_progress"));
    }

    /**
     * True only when the screen is on and the keyguard is not restricting input. A screen that is
     * on but locked counts as not interactive, and the keyguard is not queried while the screen is
     * off.
     */
    public static boolean isDeviceFullyInteractive(final Context context) {
        boolean isDeviceFullyInteractive = ScreenStateChecker.isScreenOn(context);
        if (isDeviceFullyInteractive) {
            final KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            isDeviceFullyInteractive = !km.inKeyguardRestrictedInputMode();
        }
        Logger2.debug(LOG_TAG, String.format("isDeviceFullyInteractive: %b", isDeviceFullyInteractive));
        return isDeviceFullyInteractive;
    }

    /**
     * Each log is flagged sent and written back one by one. downloadNow2 calls this only after a
     * successful response, so a failed request leaves the logs pending for the next download.
     */
    private void markLogsSent(List<AdLog> adLogs) {
        for (AdLog log : adLogs) {
            log.setSent(true);
            adLogDao.update(log);

            Logger2.info(LOG_TAG, "Check as sent adLog.");
        }
    }

    /**
     * Sent device logs are deleted outright, unlike ad logs, which are only flagged.
     */
    private void deleteDeviceLogs(List<DeviceLog> deviceLogs) {
        for (DeviceLog deviceLog : deviceLogs) {
            deviceLogDao.delete(deviceLog);
        }
    }

    /**
     * Runs three passes in order. Expired ads first get their view count raised, then ads the dao
     * reports as saved but not fully viewed are deleted, then old ad logs are purged.
     */
    public void cleanUpAds() {
        Logger2.info(LOG_TAG, "Cleaning ads - started..");

        Logger2.info(LOG_TAG, "Cleaning ads - checking expired");
        resetViewCounts();

        Logger2.info(LOG_TAG, "Cleaning ads - removing not valid ads");
        removeInvalidAds();

        Logger2.info(LOG_TAG, "Cleaning adlogs - removing ad logs");
        cleanAdLogs();
    }

    /**
     * Builds a keep-set from the group ids still used by stored ads plus those referenced by
     * queued failing downloads. It then deletes every stored group outside that set, together with
     * its last-event date. When both sources are empty the keep-set is empty and every group is
     * deleted. downloadNow2 calls this before saving the server's groups, so groups sent in the
     * same response are written back afterwards.
     */
    public static void removeUnusedAdGroups(AdsDao adsDao, AdDeliveryHelper deliveryHelper, AdGroupDao adGroupDao, CommonSettingsDao commonSettingsDao) {
        // List of group IDs that we obviously want to keep
        Set<String> validGroupIds = new HashSet<String>();
        // Find all saved and eligible ads that have an ad group ID
        List<String> adGroupIds = adsDao.getUsedAdGroupIds();
        if((adGroupIds != null) && !adGroupIds.isEmpty()) {
            validGroupIds.addAll(adGroupIds);
        }
        // Find any ad group IDs that are referenced by queued failing downloads
        List<String> failingIds = deliveryHelper.getFailingItemsAdGroupIds();
        if((failingIds != null) && !failingIds.isEmpty()) {
            validGroupIds.addAll(failingIds);
        }
        // Delete any groups we have that are not in the valid set
        List<AdGroup> adGroups = adGroupDao.findAll();
        for(AdGroup group : adGroups) {
            if(validGroupIds.isEmpty() || !validGroupIds.contains(group.getId())) {
                commonSettingsDao.removeLastEventDateForGroup(group.getId());
                adGroupDao.deleteGroup(group);
            }
        }
    }

    /**
     * The dao query decides which logs count as old; they are deleted in one call.
     */
    private void cleanAdLogs() {
        List<AdLog> adLogs = adLogDao.findOldLogs();

        adLogDao.delete(adLogs);
    }

    /**
     * Makes each expired ad's view count equal its frequency, e.g. an ad with frequency 3 and 1
     * view ends with 3 views.
     */
    private void resetViewCounts() {
        List<Ad> ads = adsDao.findExpired();
        for (Ad ad : ads) {
            ad.setViewed(ad.getAdFrequency());
            adsDao.update(ad);
        }
    }

    /**
     * Deletes in bulk after logging the count.
     */
    private void removeInvalidAds() {
        List<Ad> invalidAds = adsDao.findSavedNotFullyViewed();
        Logger2.info(LOG_TAG, "Removing " + invalidAds.size() + " ads");
        adsDao.delete(invalidAds);
    }

    /**
     * Copies the server delivery field by field into a new Ad and converts day parts one by one. A
     * new ad always starts unsaved and not favourite, whatever the server sent. The content path
     * and the auto-display flag are not copied; saveNewAds reads them from the element directly.
     */
    protected Ad toAd(AdDeliveryElement adDeliveryElement) {
        Ad ad =  new Ad();

        ad.setAdId(adDeliveryElement.getAdId());
        ad.setCampaignId(adDeliveryElement.getCampaignId());
        ad.setDeliveryId(adDeliveryElement.getDeliveryId());
        ad.setAdEnd(adDeliveryElement.getAdEnd());
        ad.setAdDailyLimit(adDeliveryElement.getAdDailyLimit());
        ad.setAdFrequency(adDeliveryElement.getAdFrequency());
        ad.setAdStart(adDeliveryElement.getAdStart());
        ad.setAdType(adDeliveryElement.getAdType());

        ad.setHotKey(adDeliveryElement.getHotKey());
        ad.setHotKeyData(adDeliveryElement.getHotKeyData());
        ad.setHotKeyData2(adDeliveryElement.getHotKeyData2());
        ad.setCouponExpiryDate(adDeliveryElement.getCouponExpiryDate());

        // Start and end are later compared with minutes since midnight in filterByDayPart.
        for (DayPartElement dayPart : adDeliveryElement.getDayParts()) {
            DayPart part = new DayPart();
            part.setEnd(dayPart.getEnd());
            part.setStart(dayPart.getStart());
            ad.getDayParts().add(part);
        }

        ad.setPriority(adDeliveryElement.getPriority());

        ad.setShowAllWeekDays(adDeliveryElement.isShowAllWeekDays());
        ad.setShowOnFriday(adDeliveryElement.isShowOnFriday());
        ad.setShowOnMonday(adDeliveryElement.isShowOnMonday());
        ad.setShowOnSaturday(adDeliveryElement.isShowOnSaturday());
        ad.setShowOnSunday(adDeliveryElement.isShowOnSunday());
        ad.setShowOnThursday(adDeliveryElement.isShowOnThursday());
        ad.setShowOnTuesday(adDeliveryElement.isShowOnTuesday());
        ad.setShowOnWednesday(adDeliveryElement.isShowOnWednesday());

        ad.setSaved(false);
        ad.setFavourite(false);

        ad.setOfferText(adDeliveryElement.getOfferText());
        ad.setConsentMessage(adDeliveryElement.getConsentMessage());
        ad.setSmsBody(adDeliveryElement.getSmsBodyMessage());

        ad.setLatitude(adDeliveryElement.getLatitude());
        ad.setLongitude(adDeliveryElement.getLongitude());
        ad.setRadius(adDeliveryElement.getRadius());

        ad.setAdMaxClicks(adDeliveryElement.getAdMaxClicks());

        ad.setTimeout(adDeliveryElement.getTimeout());
        ad.setVideoSkipTimeout(adDeliveryElement.getVideoSkipTimeout());

        ad.setAdTriggerTypes(adDeliveryElement.getAdTriggerTypes());
        ad.setCampaignType(adDeliveryElement.getCampaignType());

        ad.setTags(adDeliveryElement.getTags());

        ad.setReqApps(adDeliveryElement.getReqApps());
        ad.setReqAppsNeg(adDeliveryElement.getReqAppsNeg());
        ad.setCorrelationId(adDeliveryElement.getCorrelationId());
        ad.setButtonText(adDeliveryElement.getButtonText());
        ad.setRateType(adDeliveryElement.getRateType());
        ad.setCallToActionButtonColour(adDeliveryElement.getCallToActionButtonColour());
        ad.setCallToActionButtonTextColour(adDeliveryElement.getCallToActionButtonTextColour());
        ad.setCallToActionButtonTextSize(adDeliveryElement.getCallToActionButtonTextSize());
        ad.setCallToActionButtonFontName(adDeliveryElement.getCallToActionButtonFontName());

        ad.setDisplayFormat(adDeliveryElement.getDisplayFormat());

        ad.setNotificationHeader(adDeliveryElement.getNotificationHeader());
        ad.setNotificationSubtext(adDeliveryElement.getNotificationSubtext());

        ad.setAdGroupId(adDeliveryElement.getAdGroupId());

        ad.setMuteAvailable(adDeliveryElement.getMuteAvailable());
        ad.setMuteButtonContentColor(adDeliveryElement.getMuteButtonContentColor());
        ad.setMuteButtonBackgroundColor(adDeliveryElement.getMuteButtonBackgroundColor());
        ad.setMuteButtonFontSize(adDeliveryElement.getMuteButtonFontSize());
        ad.setMuteButtonFontName(adDeliveryElement.getMuteButtonFontName());
        ad.setMuteButtonText(adDeliveryElement.getMuteButtonText());
        ad.setUnmuteButtonText(adDeliveryElement.getUnmuteButtonText());

        ad.setStartsMuted(adDeliveryElement.getStartsMuted());

        ad.setReferrer(adDeliveryElement.getReferrer());

        ad.setTimeDisplayAvailable(adDeliveryElement.getTimeDisplayAvailable());
        ad.setOverlaySize(adDeliveryElement.getOverlaySize());

        ad.setRatio(adDeliveryElement.getRatio());
        ad.setAdDelayTimerEnabled(adDeliveryElement.getAdDelayTimerEnabled());

        ad.setAlignmentX(adDeliveryElement.getAlignmentX());
        ad.setAlignmentY(adDeliveryElement.getAlignmentY());
        ad.setOpenType(adDeliveryElement.getOpenType());

        ad.setReminderNotificationEnabled(adDeliveryElement.getReminderNotificationEnabled());

        return ad;
    }

    /**
     * This method will request required permissions and then call downloadNow2 if they are granted.
     * If already granted before it will just call downloadNow2.
     *
     * @throws com.callator.mobile.exception.ServerException
     * @throws com.callator.mobile.exception.SuspendedException
     * @throws com.callator.mobile.sdk.exception.TerminatedException
     */
    public void requestPermissionsAndDownload() throws ServerException, SuspendedException, TerminatedException {
        // Once permissionsGranted is true, every call goes straight to downloadSafely. Downloads
        // here always pass fromRegistration=false and go through downloadSafely, which logs the
        // server, suspension and termination exceptions and does not rethrow them.
        if (!permissionsGranted) {
            // When the disable-permission-dialogs boolean resource is true, no dialog is shown and
            // only the mandatory set is checked. permissionsGranted stays false on this path, so
            // the check repeats on every call.
            if(Boolean.valueOf(context.getResources().getBoolean(R.bool.callator_disable_permission_dialogs))) {

                final boolean hasAllMandatoryPermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.MANDATORY_PERMISSIONS);

                if(hasAllMandatoryPermissions) {
                    // TODO Always download regardless of what permissions we have?
                    downloadSafely(false);
                }
                else {
                    Logger2.debug(LOG_TAG, context.getString(R.string.callator_permissions_not_granted));
                }
            }
            else{
                CallatorPermissionResponse response = null;
                try {
                    // Asks for the full permission set with request code 123 and two empty
                    // strings, blocking in call(). An interruption leaves response null, which
                    // counts as not granted.
                    response = CallatorPermission.getPermission(context, CallatorPermissionConst.PERMISSIONS,
                            123, "", "").call();
                } catch (InterruptedException e) {
                    Logger2.printStackTraceIfDebuggable(e);
                }

                permissionsGranted = response != null && response.isGranted();

                if (permissionsGranted) {
                    // TODO Download or not if some permissions are not granted?
                    downloadSafely(false);
                }
            }
        }
        else {
            downloadSafely(false);
        }
    }

    /**
     * The kill-switch check and the correlation id happen outside the lock; everything else runs
     * under DOWNLOAD_LOCK. Failures after the request surface as ServerException,
     * SuspendedException or TerminatedException, while re-registration and kill-switch codes end
     * without an exception. fromRegistration is only passed on to the delivery helper.
     */
    public void downloadNow2(final boolean fromRegistration) throws ServerException, SuspendedException, TerminatedException {
        // Do nothing if we are not allowed to
        if (KillSwitchHelper.isApkBlocked()) {
            return;
        }
        // Generate a new correlationID
        final String correlationId = UUID.randomUUID().toString();
        // The same id goes into the x-correlation-id header and into saveNewAds, so the log lines
        // of one run can be matched up.
        Logger2.debug(LOG_TAG, String.format("downloadNow(): beg with correlationId=%s", correlationId));
        // Do what we came here to do and make sure one thread in process at a time
        synchronized (DOWNLOAD_LOCK) {
            // Some defaults for the following code
            boolean hasGcmCampaignIds = false;
            String gcmTargetedIds = null;
            String gcmCampaignId = null;
            int gcmAttemptedDownloads;
            // Do a special GCM getAds request?
            if(adSystemSettings.getGcmAttemptDownload()) {
                gcmAttemptedDownloads = adSystemSettings.getGcmAttemptedDownloads();
                Logger2.debug(LOG_TAG, String.format("Doing getAds in response to GCM (tried already %d times)", gcmAttemptedDownloads));
                // Don't do a GCM triggered getAds more than x times in a row!
                if(gcmAttemptedDownloads < 3) {
                    // Increment attempt count
                    adSystemSettings.setGcmAttemptedDownloads(gcmAttemptedDownloads + 1);
                    gcmTargetedIds = adSystemSettings.getGcmCampaignIds();
                    hasGcmCampaignIds = !TextUtils.isEmpty(gcmTargetedIds);
                    // Do we show the GCM campaign?
                    if(adSystemSettings.isGcmShowCampaign()) {
                        gcmCampaignId = gcmTargetedIds;
                    }
                }
                else {
                    resetGcmFlags();
                }
            }
            Logger2.debug(LOG_TAG, "Download - starting");

            int requiredAdsCount;
            // A GCM request is sized by the number of targeted ids. Normal operation is sized by
            // cache space and connection type.
            if(hasGcmCampaignIds) {
                // correct number for GCM invoked retrieval
                requiredAdsCount = calculateRequiredAdsCountGcm(gcmTargetedIds);
            } else {
                // correct number for normal operation
                requiredAdsCount = calculateRequiredAdsCount();
            }

            Logger2.debug(LOG_TAG, "Download - checking for pending failing items. Max: " + requiredAdsCount);
            deliveryHelper.setFromRegistration(fromRegistration);
            // Stale failing records are pruned before any retry, so they are neither counted nor
            // downloaded again.
            deliveryHelper.removeOldFailingRecords2();

            if(!hasGcmCampaignIds) {
                // Don't try to retry failing downloads if we are trying to specifically get just one campaign
                List<AdDeliveryElement> failingAds = deliveryHelper.retryFailingItems2(requiredAdsCount);
                // Restored items are saved first, and the required count is recomputed from the
                // store so the request accounts for what was restored.
                if (failingAds.size() > 0) {
                    Logger2.debug(LOG_TAG, String.format("Download - restored %d items", failingAds.size()));
                    saveNewAds(failingAds, false, correlationId);
                    requiredAdsCount = calculateRequiredAdsCount();
                }
            }

            Logger2.debug(LOG_TAG, "Download - requiredAdReqest, requiredAdsCount: " + requiredAdsCount);

            // Each request carries at most 12 pending ad logs and 5 device logs; the rest wait for
            // later downloads.
            List<AdLog> adLogs = loadPendingAdLogs();
            List<DeviceLog> deviceLogs = loadPendingDeviceLogs();

            Logger2.info(LOG_TAG, "Download - number of logs to send " + adLogs.size());

            // Campaign ids still queued as failing are included in the request.
            List<Long> campaignIdsInFailedQue = deliveryHelper.getFailingItemsCampaignIds();

            AdvertismentsMessageResponse advertismentsMessageResponse = null;
            ResponseDetailsElement responseDetails = null;
            boolean error = false;
            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-correlation-id", correlationId);

                // The request carries the computed ad count, the trimmed logs, the failing
                // campaign ids and the correlation header.
                advertismentsMessageResponse = adRequester.requestAds(requiredAdsCount, adLogs, deviceLogs, campaignIdsInFailedQue, headers);
                responseDetails = advertismentsMessageResponse.getResponseDetails();
            } catch (SimCardException e) {
                Logger2.printStackTraceIfDebuggable(e);
                error = true;
            }

            // A SimCardException from the requester, a null response or missing response details
            // all surface as a ServerException with the message "SIM Error", and the logs stay
            // unsent.
            if (error || advertismentsMessageResponse == null || responseDetails == null) {
                throw new ServerException("SIM Error");
            }

            // Error codes map as follows. "ER0011E" raises SuspendedException. "ER0009F" resets
            // registration and then raises TerminatedException. "ER0027F", "ER0018F", or an
            // "ER0008F" that reaches the failure limit, resets registration and returns normally.
            // A code the kill switch accepts is only logged. Anything else raises a
            // ServerException carrying the response.
            if (responseDetails.hasError() || TextUtils2.isBlank(responseDetails.getErrorCode())) {
                if ("ER0011E".equals(responseDetails.getErrorCode())) {
                    throw new SuspendedException();
                } else if ("ER0009F".equals(responseDetails.getErrorCode())) {
                    resetRegistration(context);
                    throw new TerminatedException();
                } else if ("ER0027F".equals(responseDetails.getErrorCode())
                        || "ER0018F".equals(responseDetails.getErrorCode())
                        || isReregistrationNeededForAuthFailure(responseDetails.getErrorCode())) {
                    resetRegistration(context);
                    Logger2.debug(LOG_TAG, String.format("downloadNow(): end due to re-registration with correlationId=%s", correlationId));
                } else if (!KillSwitchHelper.killIfBlockedCode(responseDetails.getErrorCode())) {
                    String code        = TextUtils2.isBlank(responseDetails.getErrorCode())        ? "No Code"        : responseDetails.getErrorCode();
                    String description = TextUtils2.isBlank(responseDetails.getErrorDescription()) ? "No Description" : responseDetails.getErrorDescription();
                    Logger2.warn(LOG_TAG, "Unknown download error - " + code + " " + description);
                    throw new ServerException(advertismentsMessageResponse);
                }
                else {
                    Logger2.debug(LOG_TAG, "Kill switch kicked in - skipping getAds");
                }
            } else {
                // Server is healthy
                adSystemSettings.resetNumberOfGetAdsAuthFailures();
                // Reset GCM flags after successful retrieval if necessary
                resetGcmFlags();
                // Save triggers that are allowed to be used with HAD, i.e. trigger filtering
                saveTriggerFiltering(advertismentsMessageResponse.getDeliveryCodes());
                // Remove failing items of the campaigns listed in the response
                List<Long> advertisementsIdsInResponse = advertismentsMessageResponse.getAdIds();
                deliveryHelper.removeFailingRecordsForCampaigns(advertisementsIdsInResponse);
                // Mark as sent
                markLogsSent(adLogs);
                deleteDeviceLogs(deviceLogs);

                subscriberSettings.saveSubscriber(advertismentsMessageResponse);
                List<AdDeliveryElement> adDeliveryElements = advertismentsMessageResponse.getAdDeliveries();

                // Auto-display is marked before the delivery helper and saveNewAds process the
                // elements, because saveNewAds reads isAutoDisplay from these same element
                // objects.
                if (adDeliveryElements.size() > 0) {
                    // Mark one item if we are retrieving this as a consequence of getting a GCM request - make this item force a push always
                    markAutoDisplay(adDeliveryElements, gcmCampaignId);
                    // Ensure all new resources are downloaded and create new failing download records if needed
                    deliveryHelper.downloadAdResourcesIfNecessary2(adDeliveryElements, null);
                    // Remove failing downloads if exceeded limit
                    deliveryHelper.removeFailingRecordsBeyondLimit2();
                }

                // saveNewAds stops at the first element it cannot store, so later elements in the
                // list are not saved on this run.
                if (adDeliveryElements.size() > 0) {
                    saveNewAds(adDeliveryElements, true, correlationId);
                } else {
                    Logger2.info(LOG_TAG, "getAdverts response with no Data");
                }

                // terminateAds skips ads that are both saved and favourite and deletes every other
                // stored ad of the listed campaigns.
                if (advertisementsIdsInResponse != null && advertisementsIdsInResponse.size() > 0) {
                    terminateAds(advertisementsIdsInResponse);
                }
                // Server may have updated the latest version info so save the information locally
                commonSettings.setClientUpgradeDetails(advertismentsMessageResponse.getClientUpgradeDetails());
                // Always update the EoC delivery rules with the latest from the server
                deliveryDao.updateRules(advertismentsMessageResponse.getEocRules());
                // Clean up any unused ad groups
                removeUnusedAdGroups(adsDao, deliveryHelper, adGroupDao, commonSettings);
                // Update the ad group data with the lates from the server
                adGroupDao.saveGroups(advertismentsMessageResponse.getAdGroups());
                // Remove obsolete files if we can
                deliveryHelper.cleanupResources();
            }
        }
        Logger2.debug(LOG_TAG, String.format("downloadNow(): end with correlationId=%s", correlationId));
    }

    /**
     * Matching is by campaign id, so every delivery of that campaign is flagged, e.g. "42" flags
     * each element whose campaign id is 42. A null or empty id leaves all elements untouched.
     */
    private void markAutoDisplay(List<AdDeliveryElement> adDeliveryElements, String gcmCampaignId) {
        if(!TextUtils.isEmpty(gcmCampaignId)) {
            Long gcmNum = Long.valueOf(gcmCampaignId);
            for(AdDeliveryElement elem : adDeliveryElements) {
                if(gcmNum.equals(elem.getCampaignId())) {
                    elem.setAutoDisplay(true);
                }
            }
        }
    }

    /**
     * Does nothing unless a GCM download is pending. Otherwise it clears the flag, attempt count,
     * push reference, campaign ids and show flag together, so a later run starts with none of them
     * set.
     */
    private void resetGcmFlags() {
        if(adSystemSettings.getGcmAttemptDownload()) {
            Logger2.debug(LOG_TAG, "resetGcmFlags");
            adSystemSettings.setGcmAttemptDownload(false);
            adSystemSettings.setGcmAttemptedDownloads(0);
            adSystemSettings.setGcmPushRef("");
            adSystemSettings.setGcmCampaignIds("");
            adSystemSettings.setGcmShowCampaign(false);
        }
    }

    /**
     * Three states result. Null codes disable filtering, so every trigger passes. An empty list
     * enables filtering with nothing allowed, which blocks every trigger. A non-empty list stores
     * the joined codes, which isTriggerAllowed later splits on commas.
     */
    private void saveTriggerFiltering(List<Integer> deliveryCodes) {
        if(deliveryCodes == null) {
            Logger2.debug(LOG_TAG, "Trigger filtering disabled, all triggers allowed");
            commonSettings.setTriggerFilteringEnabled(false);
            commonSettings.setTriggerFilteringAllowedTriggers("");
        }
        else {
            commonSettings.setTriggerFilteringEnabled(true);
            if(deliveryCodes.isEmpty()) {
                Logger2.debug(LOG_TAG, "Trigger filtering enabled, no triggers allowed");
                commonSettings.setTriggerFilteringAllowedTriggers("");
            }
            else {
                final String allowed = TextUtils2.join(deliveryCodes);
                Logger2.debug(LOG_TAG, String.format("Trigger filtering enabled, triggers allowed: %s", allowed));
                commonSettings.setTriggerFilteringAllowedTriggers(allowed);
            }
        }
    }

    /**
     * Only "ER0008F" counts. With MAX_AUTH_FAILURES at 5, the stored counter goes from 1 to 4
     * returning false. At 5 it returns true after resetting to 0, so the next streak starts again
     * from 1.
     */
    private boolean isReregistrationNeededForAuthFailure(String errorCode) {
        if ("ER0008F".equals(errorCode)) {
            final int numberOfFailures = adSystemSettings.incrementAndGetNumberOfGetAdsAuthFailures();
            if (numberOfFailures >= MAX_AUTH_FAILURES) {
                // Time to reset registration. Next time we will expect a success.
                Logger2.debug(LOG_TAG, String.format("isReregistrationNeededForAuthFailure:Reregistering: %d>=%d", numberOfFailures, MAX_AUTH_FAILURES));
                adSystemSettings.resetNumberOfGetAdsAuthFailures();
                return true;
            } else {
                Logger2.debug(LOG_TAG, String.format("isReregistrationNeededForAuthFailure:Skipping: %d < %d", numberOfFailures, MAX_AUTH_FAILURES));
            }
        }
        return false;
    }

    /**
     * Goes through the same request throttling as downloadIfAllowed, with fromRegistration false.
     */
    public void downloadAds() throws ServerException, SuspendedException, TerminatedException {
        downloadIfAllowed(false);
    }

    /**
     * Runs only when canMakeAdRequest allows it. Permissions follow the same two paths as
     * requestPermissionsAndDownload, but a dialog grant here is not stored in permissionsGranted,
     * so the dialog path asks again on each call.
     */
    public void downloadIfAllowed(final boolean fromRegistration) throws ServerException, SuspendedException, TerminatedException {
        if (canMakeAdRequest()) {
            if(!permissionsGranted) {
                if(Boolean.valueOf(context.getResources().getBoolean(R.bool.callator_disable_permission_dialogs))) {

                    final boolean hasAllMandatoryPermissions = CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.MANDATORY_PERMISSIONS);

                    if(hasAllMandatoryPermissions) {
                        // TODO Always download regardless of what permissions we have?
                        downloadSafely(fromRegistration);
                    }
                    else {
                        Logger2.debug(LOG_TAG, context.getString(R.string.callator_permissions_not_granted));
                    }
                }
                else{
                    CallatorPermissionResponse response = null;
                    try {
                         response = CallatorPermission.getPermission(context, CallatorPermissionConst.PERMISSIONS,
                                123, "", "").call();
                    } catch (InterruptedException e) {
                        Logger2.printStackTraceIfDebuggable(e);
                    }

                    if (response != null && response.isGranted()) {
                        // TODO Download or not if some permissions are not granted?
                        downloadSafely(fromRegistration);
                    }
                }
            }
            else {
                downloadSafely(fromRegistration);
            }
        }
    }

    /**
     * Calls downloadNow2 and logs the three checked failures instead of propagating them;
     * unchecked exceptions still reach the caller.
     */
    private void downloadSafely(final boolean fromRegistration) {
        try {
            downloadNow2(fromRegistration);
        } catch (ServerException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } catch (SuspendedException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } catch (TerminatedException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    /**
     * Looks up the single id through the list query and returns the first match, or null when
     * nothing matches.
     */
    public Ad findAdById(Long adId) {
        List<Long> adIds = new ArrayList<Long>();
        adIds.add(adId.longValue());

        List<Ad> ads = adsDao.findByIds(adIds);
        if ((ads != null) && (ads.size() > 0)) {
            return ads.get(0);
        } else {
            return null;
        }
    }

    /**
     * Passes the row id to findByAdId unchanged.
     */
    public Ad getAdByRowId(Long rowId) {
        return adsDao.findByAdId(rowId.longValue());
    }

    /**
     * Queries by campaign id and returns the first stored ad of that campaign, or null.
     */
    public Ad findAdByRowIds(Long campaignId) {
        List<Long> campaignIds = new ArrayList<Long>();
        campaignIds.add(campaignId);

        List<Ad> ads = adsDao.findByCampaignIds(campaignIds);
        if ((ads != null) && (ads.size() > 0)) {
            return ads.get(0);
        } else {
            return null;
        }
    }


    /**
     * An event length of 0 is passed on to the call-duration filter.
     */
    public Ad findAdToShow(AdTriggerType adTriggerType) {
        List<Ad> ads = loadSortedAds(adTriggerType, 0L);

        logAds(ads);

        return selectAd(ads);
    }

    /**
     * timeInSeconds is the event length that the call-duration filter uses for trigger types 0 and
     * 1.
     */
    public Ad findAdToShowForTrigger(AdTriggerType adTriggerType, Long timeInSeconds) {
        List<Ad> ads = loadSortedAds(adTriggerType, timeInSeconds);

        logAds(ads);

        return selectAd(ads);
    }

    /**
     * Surveys are included by default.
     */
    public Ad findAdToShowForCall(String otherSubscriber, Long timeInSeconds, CallDirection callDirection) {
        return findAdToShowForCallWithOptions(otherSubscriber, timeInSeconds, callDirection, true);
    }

    public Ad findAdToShowForCallWithOptions(String otherSubscriber, Long timeInSeconds, CallDirection callDirection, boolean surveys) {
        // Calls use trigger type 1. When surveys are excluded, a validator that rejects ads whose
        // hot key is "SUR_KEY" is attached to the trigger type before loading.
        final AdTriggerType adTriggerType = new AdTriggerType(1);
        if (!surveys) {
            // Add validator to exclude surveys
            adTriggerType.setAdValidator(new AdValidator() {
                @Override
                public boolean isValid(Ad ad) {
                    return !"SUR_KEY".equals(ad.getHotKey());
                }
            });
        }
        List<Ad> ads = loadSortedAds(adTriggerType, timeInSeconds);
        logAds(ads);
        // Filter according to destination number
        ads = filterByDestinationNumber(ads, otherSubscriber, callDirection);

        return selectAd(ads);
    }

    public Ad findAdToShowForTags(String[] tags, boolean displayMatchingAll, boolean includeSurveys) {
        // Tag lookups use trigger type 8, which isTriggerBlocked lets through even during a call.
        final AdTriggerType adTriggerType = new AdTriggerType(8);
        List<Ad> ads = loadAdsForTrigger(adTriggerType);
        logAds(ads);

        // Filter on tag
        ads = filterByTags(ads, tags, displayMatchingAll);
        // Filter out surveys?
        if (!includeSurveys) {
            ads = filterOutSurveys(ads);
        }
        return selectAd(ads);
    }

    /**
     * Uses trigger type 2. With a known SSID, untargeted ads and ads targeting that SSID remain;
     * with none, only ads without SSID targeting remain.
     */
    public Ad findAdToShowForWifiConnect(final String ssid) {
        boolean hasDetailedSsid = !TextUtils.isEmpty(ssid);

        int triggerId = 2;

        List<Ad> ads = loadAdsForTrigger(new AdTriggerType(triggerId));

        Logger2.debug(LOG_TAG, "findAdToShowForWifiConnect: Unfiltered list follows");
        logAds(ads);

        // Filter out ads belonging to other networks
        if (hasDetailedSsid) {
            Logger2.debug(LOG_TAG, "findAdToShowForWifiConnect: Excluding ads specifically targeted towards other networks");
            ads = filterByWifiSsid(triggerId, ads, ssid);
        }
        else {
            Logger2.debug(LOG_TAG, "findAdToShowForWifiConnect: No SSID found, Excluding all targeted ads");
            ads = filterOutWifiTargeted(triggerId, ads);
        }
        Logger2.debug(LOG_TAG, "findAdToShowForWifiConnect: Filtered list follows");
        logAds(ads);

        return selectAd(ads);
    }


    /**
     * Uses trigger type 16. Unlike the connect case, only ads that target at least one of the
     * given SSIDs qualify, so a null or empty list yields no ad.
     */
    public Ad findAdToShowForWifiAvailable(final ArrayList<String> ssids) {
        boolean hasDetailedSsids = (ssids != null) && (ssids.size() > 0);

        int triggerId = 16;

        List<Ad> ads = loadAdsForTrigger(new AdTriggerType(triggerId));

        Logger2.debug(LOG_TAG, "findAdToShowForWifiAvailable: Unfiltered list follows");
        logAds(ads);

        if (hasDetailedSsids) {
            Logger2.debug(LOG_TAG, "findAdToShowForWifiAvailable: Excluding ads specifically targeted towards other networks");
            ads = filterByWifiSsids(triggerId, ads, ssids);
        }
        else {
            Logger2.debug(LOG_TAG, "findAdToShowForWifiAvailable: No SSID list and untargeted ads do not qualify, Excluding all ads");
            ads = new ArrayList<Ad>();
        }
        Logger2.debug(LOG_TAG, "findAdToShowForWifiAvailable: Filtered list follows");
        logAds(ads);

        return selectAd(ads);
    }

    /**
     * Uses trigger type 13 and keeps ads without package targeting plus those targeting the given
     * package.
     */
    public Ad findAdToShowForUninstall(String packageName)  {

        AdTriggerType adTriggerType = new AdTriggerType(13);
        List<Ad> ads = loadAdsForTrigger(adTriggerType);

        Logger2.debug(LOG_TAG, "findAdToShowForUninstall: Unfiltered list follows");
        logAds(ads);

        ads = filterByPackageName(ads, packageName);

        Logger2.debug(LOG_TAG, "findAdToShowForUninstall: Filtered list follows");
        logAds(ads);
        return selectAd(ads);
    }


    /**
     * Takes the head of the sorted list. If there is more than one candidate and the head's
     * campaign is the last one seen, the runner-up is returned instead. A single candidate is
     * returned even if it was just seen, and an empty list gives null.
     */
    @Nullable
    private Ad selectAd(List<Ad> ads) {
        if (ads.isEmpty()) {
            return null;
        } else {
            Ad selectedAd = ads.get(0);

            if(ads.size() > 1) {
                // Check that we are not selecting the last one we have seen, move to next best
                Long lastSeen = adsDao.getLastSeenCampaignId();
                if(selectedAd.getCampaignId().equals(lastSeen)) {
                    selectedAd = ads.get(1);
                }
            }

            return selectedAd;
        }
    }

    /**
     * Uses trigger type 9; only ads whose short code and keyword match the sender and body remain.
     */
    public Ad findAdToShowForSms(SMSData smsData) {
        List<Ad> ads = loadAdsForTrigger(new AdTriggerType(9));
        logAds(ads);
        ads = filterBySms(ads, smsData);

        if (ads.isEmpty()) {
            return null;
        } else {
            return selectAd(ads);
        }
    }

    private List<Ad> loadAdsForTrigger(AdTriggerType adTriggerType) {
        return loadSortedAds(adTriggerType, 0L);
    }

    /**
     * Returns an empty list once today's view count reaches the subscriber's daily limit, e.g. a
     * limit of 5 with 5 views today yields nothing. Otherwise it runs every filter and sorts the
     * result with adComparator.
     */
    private List<Ad> loadSortedAds(AdTriggerType adTriggerType, Long eventLength) {
        List<Ad> ads = new ArrayList<Ad>();

        int viewedToday = adsDao.countViewedToday();
        double dailyLimit = subscriberSettings.getDailyLimit();

        if (viewedToday < dailyLimit) {
            ads = loadFilteredAds(adTriggerType, eventLength);
            Collections.sort(ads, adComparator);
        }

        return ads;
    }

    /**
     * Ads with no day parts always pass. The time of day is counted in minutes since midnight,
     * e.g. 14:30 gives 870. A part whose start is below its end matches inclusively between the
     * two, e.g. 600 to 1020 matches 870. Otherwise the part wraps past midnight, e.g. start 1320
     * and end 360 matches 23:00 (1380) and 05:00 (300) but not 12:00 (720). One matching part is
     * enough.
     */
    protected List<Ad> filterByDayPart(List<Ad> adsByAdTriggerType) {
        List<Ad> adsByDayPart = new ArrayList<Ad>();

        Calendar calendar = timeProvider.getCalendar();

        for (Ad ad : adsByAdTriggerType) {
            if (ad.getDayParts().isEmpty()) {
                adsByDayPart.add(ad);
            } else {
                int minutesFromStartOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                for (DayPart dayPart : ad.getDayParts()) {
                    if (dayPart.getStart() < dayPart.getEnd()) {
                        if ((minutesFromStartOfDay >= dayPart.getStart()) && (minutesFromStartOfDay <= dayPart.getEnd())) {
                            adsByDayPart.add(ad);
                            break;
                        }
                    } else {
                        if (!((minutesFromStartOfDay < dayPart.getStart()) && (minutesFromStartOfDay > dayPart.getEnd()))) {
                            adsByDayPart.add(ad);
                            break;
                        }
                    }
                }
            }
        }

        return adsByDayPart;
    }

    /**
     * Ads flagged for all weekdays pass; otherwise the ad's flag for the current Calendar day
     * decides.
     */
    protected List<Ad> filterByWeekDay(List<Ad> adsByDayPart) {
        List<Ad> adsByWeekDays = new ArrayList<Ad>();

        Calendar calendar = timeProvider.getCalendar();

        for (Ad ad : adsByDayPart) {
            if (ad.isShowAllWeekDays()) {
                adsByWeekDays.add(ad);
            } else {
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        if (ad.isShowOnSunday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.MONDAY:
                        if (ad.isShowOnMonday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.TUESDAY:
                        if (ad.isShowOnTuesday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.WEDNESDAY:
                        if (ad.isShowOnWednesday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.THURSDAY:
                        if (ad.isShowOnThursday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.FRIDAY:
                        if (ad.isShowOnFriday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                    case Calendar.SATURDAY:
                        if (ad.isShowOnSaturday()) {
                            adsByWeekDays.add(ad);
                        }
                        break;
                }
            }
        }
        return adsByWeekDays;
    }

    /**
     * Ads without a full latitude, longitude and radius pass untouched. A targeted ad needs a last
     * known device location and a distance in kilometres no greater than its radius, so with no
     * location every targeted ad is dropped.
     */
    protected List<Ad> filterByLocation(List<Ad> adsByWeekDays) {
        List<Ad> adsByLocation = new ArrayList<Ad>();

        Location location = LocationUtils.getLastKnownLocation(context);

        for (Ad ad : adsByWeekDays) {
            if (hasLocation(ad)) {
                if (location == null) {
                    continue;
                }
                double distanceKm = LocationUtils.distanceKm(
                        location.getLatitude(),
                        location.getLongitude(),
                        ad.getLatitude().doubleValue(),
                        ad.getLongitude().doubleValue());
                // The negated comparison also drops the ad when the distance is NaN.
                if (!(distanceKm <= ad.getRadius())) {
                    continue;
                }
            }

            adsByLocation.add(ad);
        }
        return adsByLocation;
    }

    /**
     * Ad.containsDestinationNumber decides the match for each number and call direction.
     */
    protected List<Ad> filterByDestinationNumber(List<Ad> adsByLocation, String otherSubscriber, CallDirection callDirection) {
        List<Ad> adsByNumber = new ArrayList<Ad>();

        for (Ad ad : adsByLocation) {
            boolean match = ad.containsDestinationNumber(otherSubscriber, callDirection);
            if (match) {
                adsByNumber.add(ad);
            }
        }

        return adsByNumber;
    }

    /**
     * Only trigger types 0 and 1 are filtered, using each ad's own duration check with the
     * configured minimum call length. A null trigger type or any other value returns the list
     * unchanged.
     */
    protected List<Ad> filterByCallDuration(List<Ad> ads, AdTriggerType adTriggerType, Long timeInSeconds, int minLengthCallAdDisplay) {
        if (adTriggerType != null) {
            // Only filter trigger types 0 and 1
            boolean applyFilter = false;
            switch(adTriggerType.getValue()) {
                case 0:
                case 1:
                    applyFilter = true;
                    break;
            }
            if (applyFilter) {
                List<Ad> filteredAds = new ArrayList<Ad>();
                for (Ad ad : ads) {
                    if (ad.isValidCallDuration(timeInSeconds, minLengthCallAdDisplay)) {
                        filteredAds.add(ad);
                    }
                }
                return filteredAds;
            }
        }

        return ads;
    }

    /**
     * Match-all needs every tag and match-any needs one. With tags {"a","b"}, an ad tagged only
     * "a" counts 1, so it is kept for match-any and dropped for match-all. An empty tag array
     * keeps every ad under match-all and none under match-any.
     */
    protected List<Ad> filterByTags(List<Ad> ads, String[] tags, boolean displayMatchingAll) {
        List<Ad> result = new ArrayList<Ad>();
        // Match using X match any or match all
        for (Ad ad : ads) {
            int matchCount = 0;
            for (String tag : tags) {
                if (ad.containsTag(tag)) {
                    matchCount++;
                }
            }
            // Add if all tags matched OR at least one tag matches
            if ((displayMatchingAll && matchCount == tags.length) || (!displayMatchingAll && matchCount > 0)) {
                result.add(ad);
            }
        }
        return result;
    }

    /**
     * smsData must be non-null; Ad.containsSmsShortCodeAndKeyword checks the sender and body.
     */
    protected List<Ad> filterBySms(List<Ad> adsByLocation, SMSData smsData) {
        List<Ad> adsBySms = new ArrayList<Ad>();

        for (Ad ad : adsByLocation) {
            boolean valid = ad.containsSmsShortCodeAndKeyword(smsData.getMsgFrom(), smsData.getMsgBody());

            if (valid) {
                adsBySms.add(ad);
            }
        }

        return adsBySms;
    }

    /**
     * Scans every eligible ad and passes those whose activation number and keyword match the SMS
     * to adsDao.updateAd; other ads are left untouched.
     */
    public void deactivateSmsAds(SMSData smsData) {
        List<Ad> notSavedAds = adsDao.findAllEligible();

        for (Ad ad : notSavedAds) {
            boolean valid = ad.containsSmsActivationNumberAndKeyWord(smsData.getMsgFrom(), smsData.getMsgBody());

            if (valid) {
                adsDao.updateAd(ad);
            }
        }
    }

    /**
     * Surveys are recognised by the hot key "SUR_KEY".
     */
    protected List<Ad> filterOutSurveys(List<Ad> ads) {
        final List<Ad> filteredAds = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (!"SUR_KEY".equals(ad.getHotKey())) {
                filteredAds.add(ad);
            }
        }
        return filteredAds;
    }

    /**
     * Keeps ads with no SSID targeting for this trigger, plus targeted ads that name the given
     * SSID.
     */
    private List<Ad> filterByWifiSsid(int triggerId, List<Ad> ads, String ssid) {
        List<Ad> result = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (!ad.hasWifiSsidMatch(triggerId) || ad.containsWifiSsid(triggerId, ssid)) {
                result.add(ad);
            }
        }
        return result;
    }

    /**
     * Requires SSID targeting for this trigger and a match against at least one of the given
     * SSIDs.
     */
    private List<Ad> filterByWifiSsids(int triggerId, List<Ad> ads, ArrayList<String> ssids) {
        List<Ad> result = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (ad.hasWifiSsidMatch(triggerId) && ad.containsAnyOfTheseSsids(triggerId, ssids)) {
                result.add(ad);
            }
        }
        return result;
    }

    private List<Ad> filterOutWifiTargeted(int triggerId, List<Ad> ads) {
        List<Ad> result = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (!ad.hasWifiSsidMatch(triggerId)) {
                result.add(ad);
            }
        }
        return result;
    }

    private List<Ad> filterByPackageName(List<Ad> ads, String packageName) {
        List<Ad> result = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (!ad.hasPackageNameTargeting() || ad.containsPackageName(packageName)) {
                result.add(ad);
            }
        }
        return result;
    }

    /**
     * Ads with a blank group id always pass. A grouped ad needs its group in the stored map, and
     * the group's isNowTooEarly check against its stored last event date must be false. An unknown
     * group, or an empty map, drops the ad.
     */
    private List<Ad> filterByAdGroupTiming(List<Ad> adsByWeekDays) {
        List<Ad> adsByTiming = new ArrayList<Ad>();

        Map<Object, AdGroup> allGroups = adGroupDao.putAllIntoMap();

        for (Ad ad : adsByWeekDays) {
            String adGroupId = ad.getAdGroupId();
            boolean isGrouped = !TextUtils2.isBlank(adGroupId);

            AdGroup adGroup = null;
            if(isGrouped && (allGroups != null) && !allGroups.isEmpty()) {
                adGroup = allGroups.get(adGroupId);
            }

            // Grouped ads need a known group whose interval has passed
            if (!isGrouped || ((adGroup != null) && !adGroup.isNowTooEarly(commonSettings.getLastEventDateForGroup(adGroupId)))) {
                adsByTiming.add(ad);
            }
        }

        return adsByTiming;
    }

    /**
     * Filter out ads based on the number of days the host app has been inactive for.
     */
    private List<Ad> filterByHostAppInactivity(List<Ad> adsByWeekDays) {
        List<Ad> result = new ArrayList<>();

        // Get inactive days from shared preferences
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference is missing, the inactive-since date defaults to the current time.
        final long inactiveDate = sp.getLong("host_app_inactive_days", new Date().getTime());
        final Date inactiveSince = new Date(inactiveDate);
        // Match ads based on the stored inactivity days
        for (Ad ad : adsByWeekDays) {
            if (ad.containsHostAppInactiveDays(inactiveSince)) {
                result.add(ad);
            }
        }

        return result;
    }

    /**
     * Ads that target countries for this trigger need a match; others pass. If the code is null,
     * the list is returned unfiltered.
     */
    private List<Ad> filterByCountryCode(List<Ad> adsByFilterAppInactiveDays, AdTriggerType adTriggerType) {
        List<Ad> result = new ArrayList<Ad>();
        // Get the SIM country code
        final String countryCode = getSimCountryCode();
        if (countryCode != null) {
            // Loop through all ads and filter by country code
            for (Ad ad : adsByFilterAppInactiveDays) {
                if (ad.isTargetCountryCodeFilter(adTriggerType.getValue())) {
                    if (ad.checkFilterByCountryCode(countryCode)) {
                        result.add(ad);
                    }
                }
                else {
                    result.add(ad);
                }
            }
            adsByFilterAppInactiveDays = result;
        } else {
            Logger2.info(LOG_TAG, "Error reading country code from SIM - [null]");
        }

        return adsByFilterAppInactiveDays;
    }

    private List<Ad> filterBySmsActivation(List<Ad> ads, AdTriggerType adTriggerType) {
        final List<Ad> output;

        // Only trigger types 0 and 2 are filtered. An ad with an SMS activation number passes only
        // when isActiveAfterSmsIn is true; other trigger types get the same list back.
        if (adTriggerType.getValue() == 0 || adTriggerType.getValue() == 2) {
            output = new ArrayList<Ad>();
            for (Ad ad : ads) {
                if (ad.isFilterableBySmsActivationNumber()) {
                    if (ad.isActiveAfterSmsIn()) {
                        output.add(ad);
                    }
                } else {
                    output.add(ad);
                }
            }
        } else {
            output = ads;
        }

        return output;
    }

    /**
     * Any stored deferred-campaign record for the ad's campaign removes the ad.
     */
    private List<Ad> filterByDeferredCampaigns(List<Ad> ads, AdTriggerType adTriggerType) {
        final List<Ad> filteredAds = new ArrayList<Ad>();

        for (Ad ad : ads) {
            // Is this a deferred campaign?
            List<DeferredCampaignInfo> infos = deferredCampaignDao.findByCampaignId(ad.getCampaignId());
            if ((infos == null) || infos.isEmpty()) {
                // Add if not
                filteredAds.add(ad);
            }
        }

        return filteredAds;
    }

    /**
     * Reads the network country ISO code from TelephonyManager; the result is null when the
     * telephony service is unavailable.
     */
    private String getSimCountryCode() {
        String countryCode = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCode = tm.getNetworkCountryIso();
        }

        return countryCode;
    }

    /**
     * An ad is location-targeted only when all three values are present; if any one is missing,
     * filterByLocation ignores location for that ad.
     */
    private boolean hasLocation(Ad ad) {
        return ad.getLatitude() != null && ad.getLongitude() != null && ad.getRadius() != null;
    }

    private void logAds(List<Ad> ads) {
        if (ads != null) {
            for (Ad ad : ads) {
                Logger2.debug(LOG_TAG, ad.toString());
            }
        }
    }

    public List<Ad> getAllAds() {
        return adsDao.findAll();
    }

    public Ad getLatestAd() {
        return adsDao.getLastSeenAd();
    }

    public List<Ad> getSavedAds() {
        return adsDao.findSaved();
    }

    public List<Ad> getInactiveAds() {
        return adsDao.findAllWithDetails();
    }

    /**
     * Runs every filter (mask 0) on all ads stored for the trigger. A blocked trigger returns an
     * empty list before the store is queried.
     */
    public List<Ad> loadFilteredAds(AdTriggerType adTriggerType, Long timeInSeconds) {
        if(isTriggerBlocked(adTriggerType)) {
            return new ArrayList<Ad>();
        }

        List<Ad> allTriggerAds = adsDao.findByTrigger(adTriggerType);
        return applyFilters(adTriggerType, timeInSeconds, allTriggerAds, 0);
    }

    /**
     * Lets callers pass their own ad list and a mask of FILTER_* flags to skip, e.g.
     * FILTER_LOCATION | FILTER_NETWORK (8 | 64 = 72) skips those two.
     */
    public List<Ad> filterAds(AdTriggerType adTriggerType, Long timeInSeconds, List<Ad> allTriggerAds, int filterAttributes) {
        if(isTriggerBlocked(adTriggerType)) {
            return new ArrayList<Ad>();
        }

        return applyFilters(adTriggerType, timeInSeconds, allTriggerAds, filterAttributes);
    }

    /**
     * Each enabled filter narrows the previous result. A set bit skips its filter, so a mask of 0
     * runs all fourteen in the order below.
     */
    private List<Ad> applyFilters(AdTriggerType adTriggerType, Long timeInSeconds, List<Ad> adsToFilter, int filterAttributes) {
        List<Ad> filteredAds = adsToFilter;

        if (!hasFlag(filterAttributes, FILTER_TRIGGER_TYPES)) {
            filteredAds = filterByAdTriggerTypes(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_DAY_PARTS)) {
            filteredAds = filterByDayPart(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_WEEK_DAYS)) {
            filteredAds = filterByWeekDay(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_LOCATION)) {
            filteredAds = filterByLocation(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_CONNECTIVITY)) {
            filteredAds = filterByConnectivity(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_REQ_APPS)) {
            filteredAds = filterByRequiredApps(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_NETWORK)) {
            filteredAds = filterByNetwork(filteredAds, adTriggerType);
        }

        if (!hasFlag(filterAttributes, FILTER_CALL_DURATION)) {
            filteredAds = filterByCallDuration(filteredAds, adTriggerType, timeInSeconds, adSystemSettings.getMinLengthCallAdDisplay());
        }

        if (!hasFlag(filterAttributes, FILTER_AD_GROUP)) {
            filteredAds = filterByAdGroupTiming(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_HOST_APP_INACTIVE)) {
            filteredAds = filterByHostAppInactivity(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_COUNTRY_CODE)) {
            filteredAds = filterByCountryCode(filteredAds, adTriggerType);
        }

        if (!hasFlag(filterAttributes, FILTER_SMS_ACTIVATION)) {
            filteredAds = filterBySmsActivation(filteredAds, adTriggerType);
        }

        if (!hasFlag(filterAttributes, FILTER_BROKEN_LINKS)) {
            filteredAds = filterBrokenCampaignLinks(filteredAds);
        }

        if (!hasFlag(filterAttributes, FILTER_DEFERRED_CAMPAIGN)) {
            filteredAds = filterByDeferredCampaigns(filteredAds, adTriggerType);
        }

        return filteredAds;
    }

    /**
     * True when the bit is set in the mask, which means the filter is skipped.
     */
    private boolean hasFlag(int filterAttributes, int filterRequest) {
        return (filterAttributes & filterRequest) != 0;
    }

    /**
     * A trigger is blocked in two cases. The first is when trigger filtering is on and its id is
     * not allowed. The second is when the phone is ringing or in a call. Tag trigger 8 is exempt
     * from the call-state check only. A null trigger skips the filtering test but still checks the
     * call state.
     */
    private boolean isTriggerBlocked(AdTriggerType adTriggerType) {
        boolean blockTrigger = false;
        boolean hasTrigger = adTriggerType != null;
        boolean isTagTrigger = hasTrigger && adTriggerType.getValue() == 8;
        if(hasTrigger && commonSettings.isTriggerFilteringEnabled() && !isTriggerAllowed(adTriggerType.getValue())) {
            Logger2.debug(LOG_TAG, "Trigger is blocked, returning empty array");
            blockTrigger = true;
        }
        else if(!isTagTrigger && (getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
            Logger2.debug(LOG_TAG, "Call ringing or ongoing, returning empty array");
            blockTrigger = true;
        }

        return blockTrigger;
    }

    /**
     * One RoamingFilter is built per pass from the current roaming state. An ad survives only if
     * filterAdTriggerTypes leaves it at least one trigger type.
     */
    private List<Ad> filterByAdTriggerTypes(List<Ad> adsByDays) {
        final RoamingFilter roamingFilter = new RoamingFilter(context);
        List<Ad> adsByAdTriggerType = new ArrayList<Ad>();

        for (Ad ad : adsByDays) {
            ad.filterAdTriggerTypes(roamingFilter);
            if (ad.getAdTriggerTypes().size() > 0) {
                adsByAdTriggerType.add(ad);
            }
        }

        return adsByAdTriggerType;
    }

    /**
     * An ad stays when any of its entries for this trigger id matches the current network; an ad
     * with no entry for this id is dropped. A null trigger type returns the list unchanged.
     */
    protected List<Ad> filterByNetwork(List<Ad> activeAds, AdTriggerType adTriggerType) {
        if(adTriggerType != null) {
            List<Ad> filteredAds = new ArrayList<Ad>();
            int triggerId = adTriggerType.getValue();

            // LOLLIPOP_MR1 is API 22. Below it, and for triggers other than 0 and 1, the default
            // operator from TelephonyManager is used instead of the last call's subscription.
            boolean tryWithSubscription = ((triggerId == 0) || (triggerId == 1))  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            // Grab the network info to be used for filtering
            Subscription s = null;
            if(tryWithSubscription) {
                // Attempt to retrieve information about the subscription of the last event
                SubscriptionHelper helper = new SubscriptionHelper();
                s = helper.findLastCallSubscription(context);
            }
            String networkName = (s != null) ? s.getNetworkName() : getNetworkName();
            String networkCode = (s != null) ? s.getNetworkCode() : getNetworkCode();

            boolean hasNetworkName = !TextUtils2.isBlank(networkName);
            boolean hasNetworkCode = !TextUtils2.isBlank(networkCode);

            for(Ad ad : activeAds) {
                boolean include = false;
                for(AdTriggerType trigger : ad.findTriggerTypesById(triggerId)) {
                    String adNetworkName = trigger.getNetworkNameMatch();
                    String adNetworkCode = trigger.getNetworkCodeMatch();
                    // If the ad is for a specific carrier
                    boolean isNetworkSpecific = !TextUtils2.isBlank(adNetworkName);
                    // Each requirement is met either by a blank value or by containing the
                    // device's value, and both must hold on the same entry.
                    boolean codeIncluded = TextUtils2.isBlank(adNetworkCode) || trigger.containsNetworkCode(networkCode);
                    boolean nameIncluded = !isNetworkSpecific || trigger.containsNetworkName(networkName);
                    if (codeIncluded && nameIncluded) {
                        // Include the ad if it is aimed at the current network
                        include = true;
                        break;
                    }
                }
                if(include) {
                    filteredAds.add(ad);
                }
                else {
                    Logger2.debug(LOG_TAG, String.format("excludeAdsByNetwork: Excluding campaign %d; filtering for %s (%s)",
                            ad.getCampaignId(), hasNetworkName ? networkName : "?", hasNetworkCode ? networkCode : "?"));
                }
            }

            return filteredAds;
        }

        return activeAds;
    }

    /**
     * Returns the numeric operator code reported by TelephonyManager.getNetworkOperator.
     */
    protected String getNetworkCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    protected String getNetworkName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    protected int getCallState() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState();
    }

    /**
     * The stored list is split on commas and compared as strings, e.g. "0,1,8" allows trigger 8
     * but not 2. An empty or null string allows nothing.
     */
    private boolean isTriggerAllowed(int triggerId) {
        boolean allowed = false;
        String allowedTriggersString = commonSettings.getTriggerFilteringAllowedTriggers();
        if(!TextUtils.isEmpty(allowedTriggersString)) {
            List<String> allowedTriggers = Arrays.asList(allowedTriggersString.split(","));
            allowed = allowedTriggers.contains(String.valueOf(triggerId));
        }
        if(!allowed) {
            Logger2.debug(LOG_TAG, String.format("Blocking trigger %d. Allowed triggers are: %s",
                    triggerId, (allowedTriggersString == null) ? "null" : allowedTriggersString));
        }
        return allowed;
    }

    /**
     * Required apps are comma-separated package names that must all be launchable, and every
     * negative package must be absent. For example, reqApps "p1,p2" with only p1 installed counts
     * 1 of 2 and drops the ad; any installed negative package also drops it. Ads with neither list
     * always pass.
     */
    protected List<Ad> filterByRequiredApps(List<Ad> allActiveAds) {
        List<Ad> result = new ArrayList<Ad>();

        for(Ad ad : allActiveAds) {
            String reqApps = ad.getReqApps();
            String reqAppsNeg = ad.getReqAppsNeg();

            boolean includeAdByReq = false;
            boolean includeAdByReqNeg = false;

            boolean hasRequired = !TextUtils.isEmpty(reqApps);
            boolean hasRequiredNegative = !TextUtils.isEmpty(reqAppsNeg);

            if(hasRequired || hasRequiredNegative) {
                // Get package manager to query installed apps
                PackageManager pm = context.getPackageManager();

                // Ad needs all of these apps installed
                if(hasRequired) {
                    String[] required = reqApps.split(",");
                    int foundInstalled = countInstalledApps(pm, required, false);
                    // Include ad only if all required apps are installed
                    includeAdByReq = required.length == foundInstalled;
                }
                else {
                    // Ad always included if nothing positive was specified
                    includeAdByReq = true;
                }

                // Ad needs to NOT contain one of these apps
                if(hasRequiredNegative) {
                    String[] requiredNegative = reqAppsNeg.split(",");
                    // Stopping at the first installed package keeps the count at 0 or 1, which is
                    // enough to decide exclusion.
                    int foundInstalled = countInstalledApps(pm, requiredNegative, true);
                    // No excluded apps found, include ad
                    includeAdByReqNeg = foundInstalled == 0;
                }
                else {
                    // Ad always included if nothing negative was specified
                    includeAdByReqNeg = true;
                }
            }
            else {
                // No requirements specified, always include
                includeAdByReq = true;
                includeAdByReqNeg = true;
            }

            if(includeAdByReq && includeAdByReqNeg) {
                // Found what was looked for, add ad
                result.add(ad);
            }
            else {
                Logger2.debug(LOG_TAG, String.format("excludeAdsByReqApps: Removing ad (includeByReq=%b, includeByReqNeg=%b, reqApps=%s, reqAppsNeg=%s)",
                        includeAdByReq, includeAdByReqNeg, hasRequired ? reqApps : "-", hasRequiredNegative ? reqAppsNeg : "-"));
            }
        }

        return result;
    }

    /**
     * Counts packages that have a launch intent; with skipAfterFirstInstalledApp, the loop ends at
     * the first hit.
     */
    private int countInstalledApps(PackageManager pm, String[] requiredApps, boolean skipAfterFirstInstalledApp) {
        int result = 0;

        for(String packageName : requiredApps) {
            if(isAppInstalled(pm, packageName)) {
                result++;
                if(skipAfterFirstInstalledApp) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Filtering applies only when the connectivity-filtering boolean resource is true and the
     * state is not Wi-Fi, 4G or 3G; otherwise the input list is returned as is. When it applies,
     * ads with neither an "A" nor a "G" hot key are kept. "G" ads are kept only when their hot-key
     * data is present and does not start with "http". "A" ads are kept only when the package in
     * their hot-key data has a launch intent.
     */
    protected List<Ad> filterByConnectivity(List<Ad> activeAds) {
        ConnectivityState.State state = getConnectivityState();


        boolean notConnected = context.getResources().getBoolean(R.bool.callator_filter_ads_by_connectivity) && (!isConnectedNetwork(state));
        List<Ad> filteredAds = notConnected ? new ArrayList<Ad>() : activeAds;

        if(notConnected) {
            // Remove A and G key ads that need a connection
            PackageManager pm = context.getPackageManager();

            for(Ad current : activeAds) {
                boolean hasAKey = hasHotKey(current, "A");
                // An ad with an "A" hot key is never also tested for "G", so exactly one branch
                // below decides it.
                boolean hasGKey = !hasAKey && hasHotKey(current, "G");
                boolean filter = hasAKey || hasGKey;
                // Do not filter if we can certainly tell it should not be filtered
                if (!filter) {
                    filter = true;
                } else {
                    // Extract common information
                    Long campaignId = current.getCampaignId();
                    String adId = (campaignId == null) ? "" : String.valueOf(campaignId);
                    String hotKeyData = current.getHotKeyData();
                    if(hasGKey) {
                        // Filter out if the G Key contains an HTTP/HTTPS link
                        final boolean notHttpLink = (hotKeyData != null) && !hotKeyData.toLowerCase().startsWith("http");
                        filter = notHttpLink;
                        if(filter) {
                            Logger2.debug(LOG_TAG, String.format("excludeAdsByConnectivity: Not connected, keeping non-HTTP G Key campaign: %s", adId));
                        }
                        else {
                            Logger2.debug(LOG_TAG, String.format("excludeAdsByConnectivity: Not connected, removing G Key campaign: %s", adId));
                        }
                    }
                    else if(hasAKey) {
                        // Do not filter out if this ad points to a application on the device
                        boolean appInstalled = (hotKeyData != null) && isAppInstalled(pm, hotKeyData);
                        filter = appInstalled;
                        if(filter) {
                            Logger2.debug(LOG_TAG, String.format("excludeAdsByConnectivity: Not connected, keeping installed A Key campaign: %s", adId));
                        }
                        else {
                            Logger2.debug(LOG_TAG, String.format("excludeAdsByConnectivity: Not connected, removing A Key campaign: %s", adId));
                        }
                    }
                }
                // Set new list depending on filter decision before moving to next ad
                if(filter) {
                    // Add ad only if it is not filtered out
                    filteredAds.add(current);
                }
                else if(!isConnectedIncluding2G(state)) {
                    // Filtered ads are left out
                }
            }
        }

        return filteredAds;
    }

    /**
     * A package counts as installed only if it has a launcher intent, so installed apps without
     * one are treated as absent.
     */
    private boolean isAppInstalled(PackageManager packageManager, String packageName) {
        Intent i = packageManager.getLaunchIntentForPackage(packageName);
        return i != null;
    }

    private boolean hasHotKey(Ad ad, String hotKey) {
        return hotKey.equals(ad.getHotKey());
    }

    /**
     * 2G, other states and a null state all count as not connected here.
     */
    private boolean isConnectedNetwork(ConnectivityState.State state) {
        return (state != null) &&
               (
                    (state == ConnectivityState.State.CONNECTED_WIFI      ) ||
                    (state == ConnectivityState.State.CONNECTED_MOBILE_4G ) ||
                    (state == ConnectivityState.State.CONNECTED_MOBILE_3G )
               );
    }

    private boolean isConnectedIncluding2G(ConnectivityState.State state) {
        return (state != null) &&
                (
                        (state == ConnectivityState.State.CONNECTED_WIFI        ) ||
                        (state == ConnectivityState.State.CONNECTED_MOBILE_4G   ) ||
                        (state == ConnectivityState.State.CONNECTED_MOBILE_3G   ) ||
                        (state == ConnectivityState.State.CONNECTED_MOBILE_2G   )
                );
    }

    private List<AdLog> loadPendingAdLogs() {
        List<AdLog> adLogs = adLogDao.findPending();
        // When trimming, limitList returns a view over the dao's list, so markLogsSent later
        // updates the same log objects that were sent.
        adLogs = limitList(adLogs, 12);
        return adLogs;
    }

    private List<DeviceLog> loadPendingDeviceLogs() {
        List<DeviceLog> deviceLogs = deviceLogDao.getUnsentLogs();
        deviceLogs = limitList(deviceLogs, 5);
        return deviceLogs;
    }

    protected double getDailyLimit() {
        return subscriberSettings.getDailyLimit();
    }

    /**
     * Returns the original list when it is short enough, otherwise a view of its first maxElements
     * entries, e.g. 20 logs with a limit of 12 give entries 0 to 11.
     */
    private <T> List<T> limitList(List<T> objects, int maxElements) {
        List<T> objectsLimited = objects;
        if (objects.size() > maxElements) {
            objectsLimited = objects.subList(0, maxElements);
        }
        return objectsLimited;
    }

    /**
     * Each element is converted and stored with its content path. An empty path or a failed store
     * logs a warning and returns false at once, leaving earlier ads saved. After a successful
     * store, an alarm is scheduled and an "ad_save" tracking event is sent, with the campaign id
     * when present.
     */
    private boolean saveNewAds(List<AdDeliveryElement> adDeliveryElements, boolean setLastUpdate, String correlationId) {
        if (adDeliveryElements.size() > 0) {
            Logger2.info(LOG_TAG, "getAdverts response with Data");
        }

        for (AdDeliveryElement adDeliveryElement : adDeliveryElements) {
            Ad ad = toAd(adDeliveryElement);

            String contentPath = adDeliveryElement.getContentPath();
            if (!TextUtils.isEmpty(contentPath) && adsDao.addWithContent(ad, adDeliveryElement, contentPath)) {
                AdAlarmScheduler.scheduleAlarm(ad);

                boolean pushReceived = adDeliveryElement.isAutoDisplay();
                // A push-marked ad is shown at once only if the device is fully interactive or its
                // display format is a notification type.
                if (pushReceived && (isDeviceFullyInteractive(context) || NotificationUiHelper.isNotificationType(adDeliveryElement.getDisplayFormat()))) {
                    Logger2.debug(LOG_TAG, "Auto-displaying saved ad");
                    // Launch an activity if it is time to show the new ad
                    ShowAdService.showAdAfterGcmEvent(context, adDeliveryElement.getCampaignId());
                }

                Logger2.info(LOG_TAG, String.format("Added new ad [adId = %s, campaignId = %s]", ad.getAdId(), ad.getCampaignId()));
                Logger2.info(LOG_TAG, "ad_save");

                Bundle bundle = new Bundle();
                if(ad.getCampaignId() != null) {
                    bundle.putLong("campaignId", ad.getCampaignId());
                }
                TrackingService.track(context, "ad_save", bundle, ad.getCorrelationId());
            } else {
                Logger2.warn(LOG_TAG, "Couldnt add new ad.");
                return false;
            }
        }
        return true;
    }

    public void updateAd(Ad ad) {
        adsDao.update(ad);
    }

    /**
     * Before saving, if the non-favourite saved ads already number at least the gallery maximum,
     * the one with the earliest last-seen time is unsaved. For example, a maximum of 5 with 5
     * non-favourite saved ads unsaves the oldest, then the new ad is saved. Favourites are never
     * counted or evicted.
     */
    public void addToGallery(Ad ad) {
        List<Ad> savedAds = getSavedAds();

        List<Ad> removableAds = new ArrayList<Ad>();
        for (Ad adToCheck : savedAds) {
            if (!adToCheck.isFavourite()) {
                removableAds.add(adToCheck);
            }
        }

        double maxAdsGallery = subscriberSettings.getMaxAdsGallery();
        if (maxAdsGallery <= removableAds.size() && !removableAds.isEmpty()) {
            Collections.sort(removableAds, new Comparator<Ad>() {
                @Override
                public int compare(Ad leftHandSide, Ad rightHandSide) {
                    // An ad with a null last-seen time compares equal to any other, so its place
                    // after sorting does not follow time.
                    if (leftHandSide.getLastSeen() != null && rightHandSide.getLastSeen() != null) {
                        return leftHandSide.getLastSeen().compareTo(rightHandSide.getLastSeen());
                    } else {
                        return 0;
                    }
                }
            });

            Ad adToRemove = removableAds.get(0);

            Logger2.info(LOG_TAG, "Removed " + adToRemove.getId() + " from gallery.");

            adToRemove.setSaved(false);
            updateAd(adToRemove);
        }

        if (!ad.getSaved()) {
            ad.setSaved(true);
            updateAd(ad);
        }
    }

    /**
     * Deletes every stored ad of the listed campaigns except those both saved and favourite, and
     * returns how many were deleted.
     */
    public int terminateAds(List<Long> adIds) {
        int termCount = 0;

        List<Ad> ads = adsDao.findByCampaignIds(adIds);
        for (Ad ad : ads) {
            // Leave this ad in if this is a favourite and saved
            if(ad.isFavourite() && ad.getSaved()) {
                continue;
            }

            Logger2.info(LOG_TAG, String.format("Terminating ad [rowId = %s, adId = %s, campaignId = %s]", ad.getId(), ad.getAdId(), ad.getCampaignId()));

            adsDao.deleteAd(ad);
            ++termCount;
        }

        return termCount;
    }

    /** Returns the category this ad is in
     */
    public AdDeliveryHelper.AdCategory getAdCategory(Ad ad) {
        return deliveryHelper.getAdCategory(ad);
    }

    /**
     * Persists the flag, then sends "ad_favourite" or "ad_unfavourite" tracking, with the campaign
     * id when present.
     */
    public void setFavourite(Ad ad, boolean favourite) {
        ad.setFavourite(favourite);

        updateAd(ad);

        Bundle bundle = new Bundle();
        if(ad.getCampaignId() != null) {
            bundle.putLong("campaignId", ad.getCampaignId());
        }
        if (favourite) {
            TrackingService.track(context, "ad_favourite", bundle, ad.getCorrelationId());
        } else {
            TrackingService.track(context, "ad_unfavourite", bundle, ad.getCorrelationId());
        }
    }

    /**
     * Increments the count held on the passed object by one and writes the whole ad back.
     */
    public void incrementClicks(Ad ad) {
        int clicks = ad.getAdCurrentClicks() + 1;

        ad.setAdCurrentClicks(clicks);

        updateAd(ad);
    }

    public void setAdLogDao(AdLogDao adLogDao) {
        this.adLogDao = adLogDao;
    }

    public void setAdsDao(AdsDao adsDao) {
        this.adsDao = adsDao;
    }

    /**
     * Requires the minimum gap since the last end-of-call ad and a daily count below the maximum.
     * Within those limits, the first display of a day is always allowed; later ones depend on the
     * call count.
     */
    public boolean shouldShowEoCAd() {
        boolean result = false;

        if (isEoCDisplayTimeAllowed() && !isEoCDailyLimitReached()) {
            result = adSystemSettings.isLastEoCAdDisplayDateTimeToday() == false;

            if (!result) {
                int currentPhoneCallCount = callsSettings.getPhoneCallDailyCount();
                int numberOfCallsToShowAd = adSystemSettings.getNumberOfCallsToShowAd();
                // The call count minus one must be a multiple of the interval, e.g. with interval
                // 3, counts 1, 4 and 7 pass while 2, 3 and 5 do not.
                result = (currentPhoneCallCount - 1) % numberOfCallsToShowAd == 0;
            }
        }

        return result;
    }

    /**
     * Checks only the time gap, not the daily limit or the call count.
     */
    public boolean canShowEoCAd() {
        return isEoCDisplayTimeAllowed();
    }

    /**
     * A missing last-display time always allows a display; otherwise the whole minutes since then
     * must reach the configured minimum.
     */
    private boolean isEoCDisplayTimeAllowed() {
        return (adSystemSettings.getLastEoCAdDisplayDateTime() == null ||
               (minutesBetween(adSystemSettings.getLastEoCAdDisplayDateTime(), new Date()) >= adSystemSettings.getMinTimeBetweenAdDisplay()));
    }

    private boolean isEoCDailyLimitReached() {
        return adSystemSettings.getEoCShowedAdDailyCount() >= adSystemSettings.getMaxAdsPerDay();
    }

    /**
     * Integer division truncates, e.g. 119,999 ms counts as 1 minute.
     */
    private long minutesBetween(Date startDate, Date endDate) {
        return (endDate.getTime() - startDate.getTime()) / (60 * 1000);
    }

    /**
     * Takes the smaller of the id count and the free cache slots. For example, ids "11,12,13" with
     * a maximum of 10 cached and 9 active gives min(3, 1) = 1, and no free slots gives 0.
     */
    private int calculateRequiredAdsCountGcm(String gcmTargetedIds) {
        // Calculate maximum number of ads should be downloaded
        // based on current count of downloaded ads and setting params

        // Find number of ads GCM wants us to download
        int maxAdsRequested = gcmTargetedIds.split(",").length;
        // Get how many we have already cached
        int availableAds = adsDao.findActive().size();
        // Get how many we can have in total
        int maxAdsCached = subscriberSettings.getMaxAdsCached();
        // How many more can be inserted at most?
        int requiredAdsCount = maxAdsCached - availableAds;
        Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCountGcm: maxAdsCached:%d - availableAds:%d = requiredAdsCount:%d",
                maxAdsCached, availableAds, requiredAdsCount));

        if (requiredAdsCount <= 0) {
            Logger2.debug(LOG_TAG, "calculateRequiredAdsCountGcm: requiredAdsCount <= 0, returning 0");

            return 0;
        } else {
            int maxAds;
            Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCountGcm: maxAdsRequested for GCM = %d", maxAdsRequested));
            // Update the count to be the lest of the two
            if (requiredAdsCount >= maxAdsRequested) {
                Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCountGcm: requiredAdsCount:%d >= maxAdsRequested:%d, returning %d",
                        requiredAdsCount, maxAdsRequested, maxAdsRequested));
                maxAds = maxAdsRequested;
            }
            else {
                Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCountGcm: returning %d", requiredAdsCount));
                maxAds = requiredAdsCount;
            }
            return maxAds;
        }
    }

    /**
     * Free slots are capped by a request size that depends on the connection. Wi-Fi keeps the
     * configured maximum, 2G uses 1, 3G 60%, 4G 80% and anything else 40%, rounded and never below
     * 1. Example: 10 cached at most, 4 active and 5 requested on 3G gives min(6, 3) = 3.
     */
    private int calculateRequiredAdsCount() {
        // Calculate maximum number of ads should be downloaded
        // based on current count of downloaded ads, connection type and setting params
        int availableAds = adsDao.findActive().size();
        int maxAdsCached = subscriberSettings.getMaxAdsCached();
        int requiredAdsCount = maxAdsCached - availableAds;
        Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCount: maxAdsCached:%d - availableAds:%d = requiredAdsCount:%d",
                maxAdsCached, availableAds, requiredAdsCount));

        if (requiredAdsCount <= 0) {
            Logger2.debug(LOG_TAG, "calculateRequiredAdsCount: requiredAdsCount <= 0, returning 0");
            return 0;
        } else {
            int maxAdsRequested = subscriberSettings.getMaxAdsRequested();
            ConnectivityState.State state = getConnectivityState();
            switch (state) {
                case CONNECTED_WIFI:
                    break;
                case CONNECTED_MOBILE_2G:
                    maxAdsRequested = 1;
                    break;
                case CONNECTED_MOBILE_3G:
                    maxAdsRequested = Math.round(maxAdsRequested * 0.6f);
                    break;
                case CONNECTED_MOBILE_4G:
                    maxAdsRequested = Math.round(maxAdsRequested * 0.8f);
                    break;
                default:
                    maxAdsRequested = Math.round(maxAdsRequested * 0.4f);
                    break;
            }
            // Rounding can reach 0, e.g. 1 × 0.4 rounds to 0, so this floor keeps at least one ad
            // requestable.
            if (maxAdsRequested < 1) {
                maxAdsRequested = 1;
            }
            Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCount: maxAdsRequested for %s = %d", state.toString(), maxAdsRequested));

            // Update the count to be the lest of the two
            if (requiredAdsCount >= maxAdsRequested) {
                Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCount: requiredAdsCount:%d >= maxAdsRequested:%d, returning %d",
                        requiredAdsCount, maxAdsRequested, maxAdsRequested));
                requiredAdsCount = maxAdsRequested;
            }
            else {
                Logger2.debug(LOG_TAG, String.format("calculateRequiredAdsCount: returning %d", requiredAdsCount));
            }
            return requiredAdsCount;
        }
    }

    /**
     * Maps the active network info, which is null when no network is active, through
     * ConnectivityState.
     */
    private ConnectivityState.State getConnectivityState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ConnectivityState.valueOf(activeNetworkInfo).getState();
    }

    /**
     * A current count of zero is always allowed, and a reached daily maximum is always refused.
     * Otherwise requests are spread evenly over a day: 86,400,000 ms divided by the maximum, e.g.
     * a maximum of 4 needs 6 hours since the last request. The division runs only when the maximum
     * exceeds a non-zero current count.
     */
    private boolean canMakeAdRequest() {
        int currentDailyAdsRequestCount = subscriberSettings.getCurrentDailyAdsRequestCount();
        int maxDailyAdsRequestCount = subscriberSettings.getMaxDailyAdsRequestCount();

        if (currentDailyAdsRequestCount == 0) {
            return true;
        } else if (currentDailyAdsRequestCount >= maxDailyAdsRequestCount) {
            Logger2.debug(LOG_TAG, String.format("Can not make an Advertisement Request as daily request limit has been reached (%d >= %d)", currentDailyAdsRequestCount, maxDailyAdsRequestCount));
            return false;
        }

        Date lasUpdateTime = subscriberSettings.getLastAdvertisementRequestTime();
        Date currentTime = new Date();
        long milliDiff = currentTime.getTime() - lasUpdateTime.getTime();
        // Integer milliseconds, e.g. a maximum of 3 needs 28,800,000 ms.
        boolean result = milliDiff >= (86400000 / maxDailyAdsRequestCount);

        if (!result) {
            Logger2.debug(LOG_TAG, String.format("Can not make an Advertisement Request as last request was only %d ms ago [maxDailyAdsRequestCount=%d, lasUpdateTime=%s]",
                    milliDiff, maxDailyAdsRequestCount, subscriberSettings.getLastAdvertisementRequestTime().toString()));
        }
        return result;
    }

    /**
     * A stored record makes filterByDeferredCampaigns exclude that campaign.
     */
    public void storeDeferredCampaign(DeferredCampaignInfo info) {
        deferredCampaignDao.save(info);
    }

    /**
     * Applies only to "G" hot-key ads whose data starts with the campaign-link prefix, compared
     * case-insensitively. Such an ad is kept only if the link's last path segment parses as a
     * number equal to the campaign id of a stored trigger-8 ad, e.g. a link ending in /42 needs
     * campaign 42 among them. A missing or non-numeric segment drops the ad; all other ads pass.
     */
    private List<Ad> filterBrokenCampaignLinks(List<Ad> adsToFilter) {
        List<Ad> filteredAds = new ArrayList<Ad>();

        // Collect the campaign IDs of ads with trigger type 8, which campaign links may target
        AdTriggerType notFilteringAdTriggerType = new AdTriggerType(8);
        List<Ad> notFilteredAds = adsDao.findByTrigger(notFilteringAdTriggerType);
        List<Long> campaignIds = new ArrayList<Long>();
        for(Ad ad : notFilteredAds) {
            campaignIds.add(ad.getCampaignId());
        }

        for(Ad ad : adsToFilter) {
            boolean addAd = true;

            // Check if we should exclude the ad
            if(hasHotKey(ad, "G")) {
                String hotKeyData = ad.getHotKeyData();
                if((hotKeyData != null) && hotKeyData.toLowerCase().startsWith("callator://campaign/")) {
                    // Keep the ad only if it points to a known campaign
                    addAd = false;
                    final Uri url = Uri.parse(hotKeyData);
                    if(url != null) {
                        String lastPathSegment = url.getLastPathSegment();
                        if(!TextUtils.isEmpty(lastPathSegment)) {
                            try {
                                Long targetedCampaignId = Long.valueOf(lastPathSegment);
                                // Only stored trigger-8 ads count as link targets; a campaign
                                // stored only under other triggers does not satisfy the link.
                                if (campaignIds.contains(targetedCampaignId)) {
                                    addAd = true;
                                } else {
                                    // Do not add ad if it pointed to a now missing campaign
                                    Logger2.debug(LOG_TAG, String.format("Broken campaign link for campaign: %d (target: %d)", ad.getCampaignId(), targetedCampaignId));
                                }
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    // Not a callator:// URL, cannot be broken campaign link
                }
            }
            else {
                // Not a G Key ad, cannot have a broken campaign link
            }
            // Add the ad if everything was ok
            if(addAd) {
                filteredAds.add(ad);
            }
        }

        return filteredAds;
    }

    /**
     * Captures the device's roaming state once, at construction, and tests trigger types against
     * it.
     */
    public static class RoamingFilter {

        /**
         * True when the device was roaming at the moment the filter was built.
         */
        private final boolean roamingOk;

        public RoamingFilter(Context context) {
            roamingOk = DeviceInfo.isRoaming(context);
        }

        /**
         * A blank roaming status always matches. Otherwise the status is parsed with
         * Boolean.parseBoolean, so "true" matches only while roaming and any other text matches
         * only while not roaming.
         */
        public boolean matchesRoaming(AdTriggerType adTriggerType) {
            // Triggers without a roaming status always match
            boolean matches = true;
            String roamingStatus = adTriggerType.getRoamingStatus();
            if (!TextUtils.isEmpty(roamingStatus)) {
                // ads received might have an indicator if this is intended for roaming or not
                boolean adIsRoaming = Boolean.parseBoolean(roamingStatus);
                // the trigger only matches when the roaming state agrees
                matches = (roamingOk == adIsRoaming);
            }
            return matches;
        }
    }


}
