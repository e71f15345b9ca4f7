package com.callator.mobile.sdk.dao;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.sdk.service.identity.AccessToken;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.utils.AdvertisingIdUtils;
import com.callator.mobile.utils.KillSwitchHelper;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The subscriber's identity, account state, tokens and ad limits. Account status: 0 not
 * registered, 1 active, 2 active with the end-of-call trigger disabled, 3 terminated.
 */
public class SubscriberSettingsDao extends SettingsDao {

    private static final String ACCOUNT_STATUS = "accountStatus";
    private static final String SUBSCRIBER_ID = "subscriberId";
    private static final String LOGGED_USER = "LOGGED_USER";
    private static final String ADS_REQUEST_DAY = "ADS_REQUEST_DAY";
    private static final String ADS_REQUEST_COUNT = "ADS_REQUEST_COUNT";
    private static final String LAST_ADS_REQUEST_TIME = "LAST_ADS_REQUEST_TIME";

    /** Values taken from activation and getAdverts replies when present. */
    private static final String[] SUBSCRIBER_VALUES = { SUBSCRIBER_ID, "subscriberUuid", "appUuid", "clientToken",
            "deviceId", ACCOUNT_STATUS, "dailyLimit", "maxAdsGallery", "maxAdsCached", "maxAdsRequested",
            "maxDailyAdsRequestCount" };

    public SubscriberSettingsDao(Context context) {
        super(context);
    }

    public void saveSubscriber(BaseSoapResponse response) {
        for (String key : SUBSCRIBER_VALUES) {
            String value = response.getValue(key);
            if (!TextUtils.isEmpty(value)) {
                putString(key, value);
            }
        }
        new AdSystemSettingsDao(mCtx).saveAdSystemProperties(response);
    }

    public int getAccountStatus() {
        return getInt(ACCOUNT_STATUS, 0);
    }

    public void setAccountStatus(int status) {
        putInt(ACCOUNT_STATUS, status);
    }

    public boolean isActivated() {
        int status = getAccountStatus();
        return status == 1 || status == 2;
    }

    /** @return whether the subscriber opted out of end-of-call ads (status 2). */
    public boolean isOptOut() {
        return getAccountStatus() == 2;
    }

    public boolean isActivatedAndNotKilled() {
        return isActivated() && !KillSwitchHelper.isApkBlocked();
    }

    public String getSubscriberId() {
        return getString(SUBSCRIBER_ID, null);
    }

    public void setSubscriberId(String subscriberId) {
        putString(SUBSCRIBER_ID, subscriberId);
    }

    public String getSubscriberUuid() {
        return getString("subscriberUuid", null);
    }

    public String getAppUuid() {
        return getString("appUuid", null);
    }

    public String getClientToken() {
        return getString("clientToken", null);
    }

    public long getDeviceId() {
        return getLong("deviceId", 0);
    }

    public SubscriberProfile getSubscriberProfile() {
        return new Gson().fromJson(getString("subscriberProfile", null), SubscriberProfile.class);
    }

    /** @param profileJson the profile as the server sends it (JSON) */
    public void setSubscriberProfile(String profileJson) {
        putString("subscriberProfile", profileJson);
    }

    public boolean isProfileUpdated() {
        return getBoolean("profileUpdated", false);
    }

    public void setProfileUpdated(boolean updated) {
        putBoolean("profileUpdated", updated);
    }

    public NamedObject getRegistraionToken() {
        return new Gson().fromJson(getString("registrationToken", null), NamedObject.class);
    }

    public void saveRegistraionId(NamedObject token) {
        putString("registrationToken", token == null ? null : new Gson().toJson(token));
    }

    public void setRegistrationAdvertisingId(AdvertisingInfo advertisingInfo) {
        putString("registrationAdvertisingId", advertisingInfo.getId());
    }

    public boolean hasAdvertisingIdChangedSinceLastAdvertisingIdRegistration() {
        return !TextUtils.equals(getString("registrationAdvertisingId", null),
                AdvertisingIdUtils.getAdvertisingId(mCtx).getId());
    }

    public void setAccessToken(String accessToken, String tokenType, long expiresAt) {
        putString("accessToken", accessToken);
        putString("accessTokenType", tokenType);
        putLong("accessTokenExpiresAt", expiresAt);
    }

    /** @return the stored token, or null when none is stored */
    public AccessToken getAccessToken() {
        String value = getString("accessToken", null);
        if (value == null) {
            return null;
        }
        AccessToken token = new AccessToken();
        token.access_token = value;
        token.token_type = getString("accessTokenType", null);
        token.expires_at_rendered = getLong("accessTokenExpiresAt", 0);
        return token;
    }

    public String getLoggedUser() {
        return getString(LOGGED_USER, null);
    }

    public void setLoggedUser(String user) {
        putString(LOGGED_USER, user);
    }

    public void logoutCurrentLoggedUser() {
        removeSetting(LOGGED_USER);
    }

    public int getDailyLimit() {
        return getInt("dailyLimit", 3);
    }

    public int getMaxAdsGallery() {
        return getInt("maxAdsGallery", 20);
    }

    public int getMaxAdsCached() {
        return getInt("maxAdsCached", 10);
    }

    public int getMaxAdsRequested() {
        return getInt("maxAdsRequested", 5);
    }

    public int getMaxDailyAdsRequestCount() {
        return getInt("maxDailyAdsRequestCount", 4);
    }

    /** @return the number of getAdverts requests made today */
    public int getCurrentDailyAdsRequestCount() {
        return today().equals(getString(ADS_REQUEST_DAY, null)) ? getInt(ADS_REQUEST_COUNT, 0) : 0;
    }

    public Date getLastAdvertisementRequestTime() {
        return new Date(getLong(LAST_ADS_REQUEST_TIME, 0));
    }

    /** Counts a getAdverts request made now. */
    public void registerAdvertisementRequest() {
        int count = getCurrentDailyAdsRequestCount() + 1;
        putString(ADS_REQUEST_DAY, today());
        putInt(ADS_REQUEST_COUNT, count);
        putLong(LAST_ADS_REQUEST_TIME, System.currentTimeMillis());
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
