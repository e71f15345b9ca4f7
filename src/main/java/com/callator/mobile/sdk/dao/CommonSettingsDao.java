package com.callator.mobile.sdk.dao;

import android.content.Context;

import com.callator.mobile.soap.element.ClientUpgradeDetailsElement;

import java.util.Date;

/**
 * Settings for user interaction counters, app tracking, upgrade details and trigger filtering.
 */
public class CommonSettingsDao extends SettingsDao {

    /**
     * Key to hold number of tap to engage actions.
     */
    private static final String tapToEngageKey = "TAP_TO_ENGAGE";

    /**
     * Key to hold number of swipes to see the next offer.
     */
    private static final String swipeToSeeNextOfferKey = "SWIPE_TO_SEE_NEXT_OFFER";

    /**
     * Creates the settings DAO.
     * 
     * @param context The context.
     */
    public CommonSettingsDao(Context context) {
        super(context);
    }

    /**
     * Key to hold number of favourite button taps.
     */
    private static final String favouriteButtonTapsKey = "FAVOURITE_BUTTON_TAPS";

    /**
     * Interaction counters are lifetime totals with no reset here.
     */
    public int incrementAndGetFavouriteButtonTaps() {
        return incrementAndGet(favouriteButtonTapsKey);
    }

    public int incrementAndGetSwipeToSeeNextOffer() {
        return incrementAndGet(swipeToSeeNextOfferKey);
    }

    public int incrementAndGetTapToEngage() {
        return incrementAndGet(tapToEngageKey);
    }

    /**
     * Key to hold last date of sending application tracking data.
     */
    private static final String userAppTrackDateTimeKey = "USER_APP_TRACK_DATETIME";

    public void setUserAppTrackDateAsToday() {
        Date now = new Date();
        putLong(userAppTrackDateTimeKey, now.getTime());
    }

    public Date getUserAppTrackDate() {

        long value = getLong(userAppTrackDateTimeKey, 0);

        // 0 and a missing row both give null, meaning tracking data was never sent.
        if (value == 0) {
            return null;
        }
        else {
            return new Date(value);
        }
    }

    /**
     * Key format to hold time of last EOC event per group.
     */
    private static final String adGroupLastEventDateKeyFormat = "AD_GROUP_LAST_EVENT_DATE_%s";

    /**
     * Returns last event sent date for the provided ad group.
     * 
     * @param adGroupId The given ad group id.
     * @return Date of last event of the given ad group id.
     */
    public Date getLastEventDateForGroup(String adGroupId) {

        // One row per group id, e.g. group "12" uses key AD_GROUP_LAST_EVENT_DATE_12. A null id
        // formats as "null" and shares that one key.
        long value = getLong(String.format(adGroupLastEventDateKeyFormat, adGroupId), 0);

        if (value == 0) {
            return null;
        }
        else {
            return new Date(value);
        }
    }

    /**
     * Sets last event sent time for the provided ad group.
     * 
     * @param adGroupId The given ad group id.
     */
    public void setLastEventDateForGroup(String adGroupId, Date date) {
        // date must not be null; its getTime() is read directly.
        putLong(String.format(adGroupLastEventDateKeyFormat, adGroupId), date.getTime());
    }

    /**
     * Removes last event sent date for the provided ad group.
     * 
     * @param adGroupId The given ad group id.
     */
    public void removeLastEventDateForGroup(String adGroupId) {
        removeSetting(String.format(adGroupLastEventDateKeyFormat, adGroupId));
    }

    /**
     * Key for holding new client version number.
     */
    private static final String upgradeDetailsVersionKey = "client.upgrade.details.version";

    /**
     * Key for holding description of upgrade status.
     */
    private static final String upgradeDetailsDescriptionKey = "client.upgrade.details.download.description";

    /**
     * Key for holding url of upgrade status.
     */
    private static final String upgradeDetailsUrlKey = "client.upgrade.details.download.url";

    /**
     * Each field is written as a separate row in its own transaction, so a failure partway through
     * can leave a partial set.
     */
    public void setClientUpgradeDetails(ClientUpgradeDetailsElement upgradeDetials) {
        putSetting(upgradeDetailsVersionKey, upgradeDetials.getVersion());
        putSetting(upgradeDetailsDescriptionKey, upgradeDetials.getDownloadDescription());
        putSetting(upgradeDetailsUrlKey, upgradeDetials.getDownloadUrl());
    }

    public ClientUpgradeDetailsElement getClientUpgradeDetials() {
        ClientUpgradeDetailsElement element = null;

        String version = getString(upgradeDetailsVersionKey, null);
        String description = getString(upgradeDetailsDescriptionKey, null);
        String url = getString(upgradeDetailsUrlKey, null);

        // If any of the three fields is missing, an empty element is returned rather than null, so
        // callers never have to handle null.
        if (version == null) {
            element = new ClientUpgradeDetailsElement();
        }
        else if (url == null) {
            element = new ClientUpgradeDetailsElement();
        }
        else if (description == null) {
            element = new ClientUpgradeDetailsElement();
        }
        else {

            element = new ClientUpgradeDetailsElement();
            element.setVersion(version);
            element.setDownloadDescription(description);
            element.setDownloadUrl(url);
        }

        return element;
    }

    /**
     * Key for holding status of trigger filtering feature on/off.
     */
    private static final String triggerFilteringEnabledKey = "trigger.filtering.enabled";

    /**
     * Key for holding list of allowed triggers as string.
     */
    private static final String triggerFilteringAllowedTriggersKey = "trigger.filtering.allowed.triggers";

    public void setTriggerFilteringEnabled(boolean value) {
        putBoolean(triggerFilteringEnabledKey, value);
    }

    public void setTriggerFilteringAllowedTriggers(String value) {
        putString(triggerFilteringAllowedTriggersKey, value);
    }

    public boolean isTriggerFilteringEnabled() {
        // Filtering is off and tracking is not allowed until explicitly stored.
        return getBoolean(triggerFilteringEnabledKey, false);
    }

    public String getTriggerFilteringAllowedTriggers() {
        return getString(triggerFilteringAllowedTriggersKey, null);
    }
    

    /**
     * Key for holding status if app tracking consent message was already asked.
     */
    private static final String appTrackingConsentAskedKey = "APP_TRACKING_CONSENT_ASKED";

    /**
     * Key for holding status of app tracking.
     */
    private static final String appTrackingAllowedKey = "APP_TRACKING_ALLOWED";

    public void setAppTrackingConsentAsked(boolean isAsked) {
        putBoolean(appTrackingConsentAskedKey, isAsked);

    }

    public boolean wasAppTrackingConsentAsked() {
        return getBoolean(appTrackingConsentAskedKey, false);
    }

    public void setAppTrackingAllowed(boolean isAsked) {
        putBoolean(appTrackingAllowedKey, isAsked);

    }

    public boolean isAppTrackingAllowed() {
        return getBoolean(appTrackingAllowedKey, false);
    }      
}
