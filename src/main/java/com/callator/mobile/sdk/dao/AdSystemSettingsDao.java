/*
 * Stores ad-system limits, counters, timestamps and push-messaging state as text rows in the
 * shared settings table, using the typed getters and putters of SettingsDao. Server-sent limits
 * arrive in one batch through saveAdSystemProperties. Each limit is read back with a fixed default
 * when it was never saved. The daily end-of-call ad count is kept only while the last end-of-call
 * display time falls on today, so a display is expected to record both the count and that time.
 * Flags are stored either as "true"/"false" text or as 1/0 integers depending on the key, and each
 * key must be read the same way it was written.
 */
package com.callator.mobile.sdk.dao;

import android.content.Context;

import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.utils.Clock;
import com.callator.mobile.utils.DateUtils;
import com.callator.mobile.utils.log.Logger2;

import java.util.Date;

public class AdSystemSettingsDao extends SettingsDao {

    /**
     * These strings are the row keys in the settings table. Changing one leaves earlier stored
     * values unreachable, and the matching getter then falls back to its default.
     */
    private static final String roamingEventConsumedKey = "IS_ROAMING_EVENT_CONSUMED";    
    private static final String airplaneOffEventsToTriggerAdKey = "NUMBER_OF_AIRPLANE_OFF_EVENTS_TO_TRIGGER_AD";
    private static final String airplaneEventsKey = "NUMBER_OF_AIRPLANE_EVENTS";
    private static final String airplaneOnEventsKey = "NUMBER_OF_AIRPLANE_ON_EVENTS";
    private static final String airplaneOffEventsKey = "NUMBER_OF_AIRPLANE_OFF_EVENTS";
    private static final String airplaneEventsToTriggerAdKey = "NUMBER_OF_AIRPLANE_EVENTS_TO_TRIGGER_AD";
    private static final String airplaneOnEventsToTriggerAdKey = "NUMBER_OF_AIRPLANE_ON_EVENTS_TO_TRIGGER_AD";
    private static final String chargerEventsToTriggerAdKey = "NUMBER_OF_CHARGER_EVENTS_TO_TRIGGER_AD";
    private static final String chargerEventsKey = "NUMBER_OF_CHARGER_EVENTS";
    private static final String wifiConnectEventsToTriggerAdKey = "NUMBER_OF_WIFI_CONNECT_EVENTS_TO_TRIGGER_AD";

    /**
     * Log tag for the day-rollover debug messages below.
     */
    private static final String TAG3 = AdSystemSettingsDao.class.getSimpleName();

    /**
     * GCM registration states.
     */
    public static final String GCM_REGISTRATION_STATE_UNINITIALIZED = "UNINITIALIZED";
    /**
     * Values written under the registration-state key. A device with nothing stored reads as
     * UNINITIALIZED through getGcmRegistrationState.
     */
    public static final String GCM_REGISTRATION_STATE_GOT_TOKEN = "GOT_TOKEN";
    public static final String GCM_REGISTRATION_STATE_COMPLETE = "COMPLETE";

    /**
     * Creates the settings DAO.
     * 
     * @param context The context.
     */
    public AdSystemSettingsDao(Context context) {
        super(context);
    }

    /**
     * Sets Ad System properties and parameters from server response.
     * 
     * @param response The given response.
     */
    public void saveAdSystemProperties(BaseSoapResponse response) {
        // Each field is copied only when the response carries it, so a null field keeps whatever
        // was stored before, or the getter's default. The check also keeps a null from being
        // unboxed into the int parameter of the setter, which would throw.
        if (response.getMaxAdsPerDay() != null) {
            setMaxAdsPerDay(response.getMaxAdsPerDay());
        }

        if (response.getNumberOfCallsToShowAd() != null) {
            setNumberOfCallsToShowAd(response.getNumberOfCallsToShowAd());
        }

        if (response.getMinLengthCallAdDisplay() != null) {
            setMinLengthCallAdDisplay(response.getMinLengthCallAdDisplay());
        }

        if (response.getMinTimeBetweenAdDisplay() != null) {
            setMinTimeBetweenAdDisplay(response.getMinTimeBetweenAdDisplay());
        }

        if (response.getCallEndedDelay() != null) {
            setCallEndedDelay(response.getCallEndedDelay());
        }

        // The airplane, charger and Wi-Fi trigger thresholds also have public setters, so they can
        // be changed outside this batch as well.
        if (response.getNumberOfAirplaneEventsToTriggerAd() != null) {
            setNumberOfAirplaneEventsToTriggerAd(response.getNumberOfAirplaneEventsToTriggerAd());
        }

        if (response.getNumberOfChargerEventsToTriggerAd() != null) {
            setNumberOfChargerEventsToTriggerAd(response.getNumberOfChargerEventsToTriggerAd());
        }

        if (response.getNumberOfWifiConnectEventsToTriggerAd() != null) {
            setNumberOfWifiConnectEventsToTriggerAd(response.getNumberOfWifiConnectEventsToTriggerAd());
        }
    }

    /**
     * Maximum number ads shown on phone per day.
     */
    private static final String maxAdsPerDayKey = "MAX_ADS_PER_DAY";

    public int getMaxAdsPerDay() {
        // Returns 3 when no value has been saved, or when the stored value is null.
        return getInt(maxAdsPerDayKey, 3);
    }

    private void setMaxAdsPerDay(int maxAdsPerDay) {
        putInt(maxAdsPerDayKey, maxAdsPerDay);
    }

    /**
     * Number of calls should be made before we show ad.
     */
    private static final String callsToShowAdKey = "NUMBER_OF_CALLS_TO_SHOW_AD";

    public int getNumberOfCallsToShowAd() {
        // Returns 3 until the server has sent a value.
        return getInt(callsToShowAdKey, 3);
    }

    private void setNumberOfCallsToShowAd(int numberOfCallsToShowAd) {
        putInt(callsToShowAdKey, numberOfCallsToShowAd);
    }

    /**
     * Number of ads we have already shown with EoC in current day (rolling count)
     */
    private static final String eocShowedAdDailyCountKey = "EOC_SHOWED_AD_DAILY_COUNT";

    /**
     * Runs the day-rollover check first. A read on a new day therefore returns 0, and it also
     * writes that 0 to storage as a side effect.
     */
    public int getEoCShowedAdDailyCount() {

        clearEoCShowedAdDailyCountIfNeeded();

        return getInt(eocShowedAdDailyCountKey, 0);
    }

    /**
     * Compares against the last end-of-call display time, not the time the count was last
     * increased. The count survives only if setLastEoCAdDisplayDateTime is also called on the day
     * of the increment. Example: the display time was stored yesterday and the count is 2. An
     * increment today resets the count to 0, then stores 1. If the display time is not updated,
     * the next read still sees yesterday's time and resets the count to 0 again.
     */
    private void clearEoCShowedAdDailyCountIfNeeded() {
        // check date of last ad shown; if not today reset
        Clock clock = new Clock();
        if (!DateUtils.isSameDay(clock.now(), getLastEoCAdDisplayDateTime())) {

            Logger2.debug(TAG3, "clearEoCShowedAdDailyCountIfNeeded: not today");
            // reset
            putInt(eocShowedAdDailyCountKey, 0);
        }
    }

    /**
     * Resets before incrementing, so the first display of a new day returns 1 instead of
     * continuing yesterday's total.
     */
    public int incrementEoCShowedAdDailyCount() {

        clearEoCShowedAdDailyCountIfNeeded();

        return incrementAndGet(eocShowedAdDailyCountKey);
    }

    /**
     * Minimum call length for displaying an ad.
     */
    private static final String minLengthCallAdDisplayKey = "MIN_LENGTH_CALL_AD_DISPLAY";

    public int getMinLengthCallAdDisplay() {
        // Returns 30 until a server value has been saved.
        return getInt(minLengthCallAdDisplayKey, 30);
    }

    private void setMinLengthCallAdDisplay(int minLengthCallAdDisplay) {
        putInt(minLengthCallAdDisplayKey, minLengthCallAdDisplay);
    }

    /**
     * Minimum time between ad displays.
     */
    private static final String minTimeBetweenAdDisplayKey = "MIN_TIME_BETWEEN_AD_DISPLAY";

    public int getMinTimeBetweenAdDisplay() {
        // Returns 30 until a server value has been saved.
        return getInt(minTimeBetweenAdDisplayKey, 30);
    }

    private void setMinTimeBetweenAdDisplay(int minTimeBetweenAdDisplay) {
        putInt(minTimeBetweenAdDisplayKey, minTimeBetweenAdDisplay);
    }

    /**
     * Time of last end-of-call ad display.
     */
    private static final String lastCallAdDisplayDateTimeKey = "LAST_CALL_AD_DISPLAY_DATETIME";

    /**
     * Stores the current time from new Date, while the day comparisons in this class take their
     * "now" from Clock.
     */
    public void setLastEoCAdDisplayDateTime() {
        Date now = new Date();
        putLong(lastCallAdDisplayDateTimeKey, now.getTime());
    }

    public Date getLastEoCAdDisplayDateTime() {

        // Zero stands for "never set", so an unset key yields null instead of a date at the epoch.
        long value = getLong(lastCallAdDisplayDateTimeKey, 0);

        if (value == 0) {
            return null;
        }
        else {
            return new Date(value);
        }
    }

    public boolean isLastEoCAdDisplayDateTimeToday() {

        Clock clock = new Clock();
        // When no display was ever recorded, null is passed to DateUtils.isSameDay, and its
        // handling of null decides the result.
        boolean result = DateUtils.isSameDay(clock.now(), getLastEoCAdDisplayDateTime());

        if (!result) {
            Logger2.debug(TAG3, "isLastEoCAdDisplayDateTimeToday: not today");
        }

        return result;
    }

    /**
     * Delay after call ended.
     */
    private static final String callEndedDelayKey = "CALL_ENDED_DELAY";

    public int getCallEndedDelay() {
        // Returns 300 until a server value has been saved.
        return getInt(callEndedDelayKey, 300);
    }

    private void setCallEndedDelay(int callEndedDelay) {
        putInt(callEndedDelayKey, callEndedDelay);
    }

    /**
     * Date when ads were last downloaded.
     */
    private static final String adsDailyDownloadDateTimeKey = "ADS_DAILY_DOWNLOAD_DATETIME";

    public boolean isLastDailyDownloadDateToday() {

        boolean result = false;
        // When no download date was ever saved, the method returns false without consulting the
        // clock. Otherwise it compares the stored millisecond timestamp with Clock.now() by
        // calendar day.
        long value = getLong(adsDailyDownloadDateTimeKey, 0);

        if (value != 0) {

            Clock clock = new Clock();
            result = DateUtils.isSameDay(clock.now(), new Date(value));

            if (!result) {
                Logger2.debug(TAG3, "isLastDailyDownloadDateToday: not today");
            }
        }

        return result;
    }

    /**
     * Stores the exact current moment; only its day matters to isLastDailyDownloadDateToday.
     */
    public void setLastDailyDownloadDateAsToday() {
        Date now = new Date();
        putLong(adsDailyDownloadDateTimeKey, now.getTime());
    }

    /**
     * Number of ad displays.
     */
    private static final String adDisplayCountKey = "AD_DISPLAY_COUNT";

    /**
     * This lifetime counter is never reset in this class. Each call reads the count, adds one and
     * rewrites the row.
     */
    public int incremenetAndGetAdDisplayCount() {
        return incrementAndGet(adDisplayCountKey);
    }

    public int getAdDisplayCount() {
        return getInt(adDisplayCountKey, 0);
    }

    /**
     * Number of clicks received on ads.
     */
    private static final String adTotalClicksCountKey = "AD_TOTAL_CLICKS_COUNT";

    /**
     * Lifetime click counter, updated the same way as the display count and also never reset here.
     */
    public int incremenetAndGetAdTotalClicksCount() {
        return incrementAndGet(adTotalClicksCountKey);
    }

    public int getAdTotalClicksCount() {
        return getInt(adTotalClicksCountKey, 0);
    }

    /**
     * The charger, airplane and Wi-Fi event counters are never reset in this class. Their
     * thresholds read as 1 until the server sends another value.
     */
    public int incrementAndGetNumberOfChargerEvents() {
        return incrementAndGet(chargerEventsKey);
    }

    public int getNumberOfChargerEventsToTriggerAd() {
        return getInt(chargerEventsToTriggerAdKey, 1);
    }

    public void setNumberOfChargerEventsToTriggerAd(int value) {
        putInt(chargerEventsToTriggerAdKey, value);
    }

    public int incrementAndGetNumberOfAirplaneEvents() {
        return incrementAndGet(airplaneEventsKey);
    }

    public int getNumberOfAirplaneEventsToTriggerAd() {
        return getInt(airplaneEventsToTriggerAdKey, 1);
    }

    public void setNumberOfAirplaneEventsToTriggerAd(int value) {
        putInt(airplaneEventsToTriggerAdKey, value);
    }

    private static final String wifiConnectEventsKey = "NUMBER_OF_WIFI_CONNECT_EVENTS";

    public int incrementAndGetNumberOfWifiConnectEvents() {
        return incrementAndGet(wifiConnectEventsKey);
    }

    /**
     * Kept under its own key, separate from the Wi-Fi connect count, and raised independently of
     * it.
     */
    private static final String wifiToMobileConnectEventsKey = "NUMBER_OF_WIFI_TO_MOBILE_CONNECT_EVENTS";

    public int incrementAndGetNumberOfWifiToMobileConnectEvents() {
        return incrementAndGet(wifiToMobileConnectEventsKey);
    }

    public int getNumberOfWifiConnectEventsToTriggerAd() {
        return getInt(wifiConnectEventsToTriggerAdKey, 1);
    }

    public void setNumberOfWifiConnectEventsToTriggerAd(int value) {
        putInt(wifiConnectEventsToTriggerAdKey, value);
    }

    private static final String lastNetworkTypeKey = "LAST_NETWORK_TYPE";

    public int getLastNetworkType() {
        // Returns -1 when no network type has been saved yet.
        return getInt(lastNetworkTypeKey, -1);
    }

    public void setLastNetworkType(int value) {
        putInt(lastNetworkTypeKey, value);
    }

    /**
     * Key to hold Google Cloud Messages token.
     */
    private static final String gcmTokenKey = "GCM_TOKEN";

    public String getGcmToken() {
        // Returns null both when no token was ever stored and when null was saved, because
        // putString stores a null value and the getters treat it as missing.
        return getString(gcmTokenKey, null);
    }

    public void setGcmToken(String token) {
        putString(gcmTokenKey, token);
    }

    /**
     * Key to hold Google Cloud Messages registration state.
     */
    private static final String gcmRegistrationStateKey = "GCM_REGISTRATION_STATE";

    public String getGcmRegistrationState() {
        return getString(gcmRegistrationStateKey, GCM_REGISTRATION_STATE_UNINITIALIZED);
    }

    public void setGcmRegistrationState(String state) {
        putString(gcmRegistrationStateKey, state);
    }

    /**
     * Key to hold whether an ad download was requested by a GCM push.
     */
    private static final String gcmAttemptDownloadKey = "GCM_ATTEMPT_DOWNLOAD";

    public void setGcmAttemptDownload(boolean status) {
        putBoolean(gcmAttemptDownloadKey, status);
    }

    /**
     * Returns false until a download attempt flag is saved.
     */
    public boolean getGcmAttemptDownload() {
        return getBoolean(gcmAttemptDownloadKey, false);
    }

    private static final String gcmAttemptedDownloadsKey = "GCM_ATTEMPTED_DOWNLOADS";

    public void setGcmAttemptedDownloads(int attemptedDownloads) {
        putInt(gcmAttemptedDownloadsKey, attemptedDownloads);
    }

    public int getGcmAttemptedDownloads() {
        // Returns 0 when no count has been saved. The value is only replaced through the setter,
        // never incremented here.
        return getInt(gcmAttemptedDownloadsKey, 0);
    }

    private static final String gcmPushRefKey = "GCM_PUSH_REF";

    public void setGcmPushRef(String ref) {
        putString(gcmPushRefKey, ref);
    }

    public String getGcmPushRef() {
        // Unlike getGcmToken, a missing value reads as an empty string instead of null.
        return getString(gcmPushRefKey, "");
    }

    private static final String gcmCampaignIdsKey = "GCM_CAMPAIGN_IDS";

    public void setGcmCampaignIds(String campaignIds) {
        putString(gcmCampaignIdsKey, campaignIds);
    }

    public String getGcmCampaignIds() {
        return getString(gcmCampaignIdsKey, "");
    }

    private static final String gcmShowCampaignKey = "GCM_SHOW_CAMPAIGN";

    public boolean isGcmShowCampaign() {
        // Stored as a 1/0 integer, not through putBoolean, so it must not be read with getBoolean:
        // the stored "1" would read as false.
        return getInt(gcmShowCampaignKey, 0) > 0;
    }

    public void setGcmShowCampaign(boolean showCampaign) {
        putInt(gcmShowCampaignKey, showCampaign ? 1 : 0);
    }

    /**
     * Returns whether a ROAMING event was received from the device (stored as 1 if true, 0 if false).
     * 
     * @return true if the roaming event was consumed
     */
    public boolean isRoamingEventConsumed() {
        // Any positive stored integer counts as consumed, and a missing key counts as not
        // consumed.
        return getInt(roamingEventConsumedKey, 0) > 0;
    }

    /**
     * Sets whether a ROAMING event was received from the device (stored as 1 if true, 0 if false).
     * 
     * @param value The value to be set.
     */
    public void setRoamingEventConsumed(boolean value) {
        putInt(roamingEventConsumedKey, value ? 1 : 0);
    }

    /**
     * Key to hold number of auth failures on the getAds request.
     */
    private static final String getAdsAuthFailuresKey = "NUMBER_OF_GET_ADS_AUTH_FAILURES";

    /**
     * Each failure is persisted immediately. The reset writes 0 instead of deleting the row, so
     * the next increment returns 1.
     */
    public int incrementAndGetNumberOfGetAdsAuthFailures() {
        return incrementAndGet(getAdsAuthFailuresKey);
    }

    public void resetNumberOfGetAdsAuthFailures() {
        putInt(getAdsAuthFailuresKey, 0);
    }
    
    /**
     * Key to hold number of auth failures on ad-related (showedAd or triggered) requests.
     */
    private static final String adRelatedAuthFailuresKey = "NUMBER_OF_AD_RELATED_AUTH_FAILURES";

    /**
     * Counted separately from the getAds failures, with the same increment and reset behaviour.
     */
    public int incrementAndGetNumberOfAdRelatedAuthFailures() {
        return incrementAndGet(adRelatedAuthFailuresKey);
    }

    public void resetNumberOfAdRelatedAuthFailures() {
        putInt(adRelatedAuthFailuresKey, 0);
    }    
}
