package com.callator.mobile.sdk.service.ad;

import android.os.Parcel;
import android.os.Parcelable;

import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.features.callinfo.CallInfo;
import com.callator.mobile.sdk.GetAdParams;
import com.callator.mobile.sdk.model.SMSData;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The trigger of an ad display with the event data the ad is chosen by; passed to ShowAdService
 * and the ad screens as a Parcelable extra.
 */
public class AdTriggerContext implements Parcelable {

    private final AdTrigger adTrigger;
    private String[] filterTags;
    private String filterPhoneNumber;
    private Long callDurationInMillis;
    private CallDirection callDirection;
    private boolean allFilterTagsMustMatch;
    private String wifiSsid;
    private ArrayList<String> availableWifiSsids;
    private String packageName;
    private Long campaignId;
    private SMSData smsData;
    private String presentationId;
    private UUID callUUID;

    private AdTriggerContext(AdTrigger adTrigger) {
        this.adTrigger = adTrigger;
    }

    public static AdTriggerContext valueOfShowAdAfterEoc(CallInfo callInfo) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.EOC);
        context.filterPhoneNumber = callInfo.getOtherPartyNumber();
        context.callDurationInMillis = callInfo.getDurationInMillis();
        context.callDirection = callInfo.getDirection();
        context.callUUID = UUID.randomUUID();
        return context;
    }

    public static AdTriggerContext valueOfShowAnimatedGifAfterEoc() {
        return new AdTriggerContext(AdTrigger.EOC);
    }

    public static AdTriggerContext valueOfShowWebmAfterAdEoc() {
        return new AdTriggerContext(AdTrigger.EOC);
    }

    public static AdTriggerContext valueOfShowAdAfterAirplaneEvent() {
        return new AdTriggerContext(AdTrigger.AIRPLANE_MODE);
    }

    public static AdTriggerContext valueOfShowAdAfterPowerChargerEvent() {
        return new AdTriggerContext(AdTrigger.POWER_CHARGER);
    }

    public static AdTriggerContext valueOfShowAdAfterWifiEvent(String ssid) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.WIFI);
        context.wifiSsid = ssid;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterWifiAvailableEvent(ArrayList<String> ssids) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.WIFI_AVAILABLE);
        context.availableWifiSsids = ssids;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterWifiToMobileEvent() {
        return new AdTriggerContext(AdTrigger.WIFI_TO_MOBILE);
    }

    public static AdTriggerContext valueOfShowAdAfterUninstallEvent(String packageName) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.UNINSTALL);
        context.packageName = packageName;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterRoamingEvent() {
        return new AdTriggerContext(AdTrigger.ROAMING);
    }

    public static AdTriggerContext valueOfShowAdAfterShowMeTheOfferEvent() {
        return new AdTriggerContext(AdTrigger.SHOW_ME_THE_OFFER);
    }

    public static AdTriggerContext valueOfShowAdAfterShowMeTheOfferEvent(GetAdParams params) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.SHOW_ME_THE_OFFER);
        context.filterTags = params.getTags();
        context.filterPhoneNumber = params.getPhoneNumber();
        context.callDurationInMillis = params.getCallDuration();
        context.callDirection = params.getCallDirection();
        context.allFilterTagsMustMatch = params.getAllTagsMustMatch();
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterUnlockEvent() {
        return new AdTriggerContext(AdTrigger.UNLOCK);
    }

    public static AdTriggerContext valueOfShowAdAfterGcmEvent(Long campaignId) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.GCM);
        context.campaignId = campaignId;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterSmsEvent(SMSData smsData) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.SMS);
        context.smsData = smsData;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterLockEvent() {
        return new AdTriggerContext(AdTrigger.LOCK);
    }

    public static AdTriggerContext valueOfShowAdAfterRebootEvent() {
        return new AdTriggerContext(AdTrigger.REBOOT);
    }

    public static AdTriggerContext valueOfShowAdAfterTimeOfDayEvent(String presentationId) {
        AdTriggerContext context = new AdTriggerContext(AdTrigger.TIME_OF_DAY);
        context.presentationId = presentationId;
        return context;
    }

    public static AdTriggerContext valueOfShowAdAfterGalleryEvent() {
        return new AdTriggerContext(AdTrigger.GALLERY);
    }

    public AdTrigger getAdTrigger() {
        return adTrigger;
    }

    public String[] getFilterTags() {
        return filterTags;
    }

    public String getFilterPhoneNumber() {
        return filterPhoneNumber;
    }

    public Long getCallDurationInMillis() {
        return callDurationInMillis;
    }

    public CallDirection getCallDirection() {
        return callDirection;
    }

    public boolean getAllFilterTagsMustMatch() {
        return allFilterTagsMustMatch;
    }

    public String getCallOtherPartyNumber() {
        return filterPhoneNumber;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public ArrayList<String> getAvaiableWifiSsids() {
        return availableWifiSsids;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public SMSData getSmsData() {
        return smsData;
    }

    public String getPresentationId() {
        return presentationId;
    }

    /** @return the UUID of the call an end-of-call trigger came from, else null. */
    public UUID getCallUUID() {
        return callUUID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(adTrigger.name());
        out.writeStringArray(filterTags);
        out.writeString(filterPhoneNumber);
        out.writeValue(callDurationInMillis);
        out.writeString(callDirection == null ? null : callDirection.name());
        out.writeInt(allFilterTagsMustMatch ? 1 : 0);
        out.writeString(wifiSsid);
        out.writeValue(availableWifiSsids);
        out.writeString(packageName);
        out.writeValue(campaignId);
        out.writeString(smsData == null ? null : smsData.getMsgFrom());
        out.writeString(smsData == null ? null : smsData.getMsgBody());
        out.writeString(presentationId);
        out.writeValue(callUUID);
    }

    @SuppressWarnings("unchecked")
    private AdTriggerContext(Parcel in) {
        ClassLoader loader = AdTriggerContext.class.getClassLoader();
        adTrigger = AdTrigger.valueOf(in.readString());
        filterTags = in.createStringArray();
        filterPhoneNumber = in.readString();
        callDurationInMillis = (Long) in.readValue(loader);
        String direction = in.readString();
        callDirection = direction == null ? null : CallDirection.valueOf(direction);
        allFilterTagsMustMatch = in.readInt() == 1;
        wifiSsid = in.readString();
        availableWifiSsids = (ArrayList<String>) in.readValue(loader);
        packageName = in.readString();
        campaignId = (Long) in.readValue(loader);
        String from = in.readString();
        String body = in.readString();
        smsData = from == null && body == null ? null : new SMSData(from, body);
        presentationId = in.readString();
        callUUID = (UUID) in.readValue(loader);
    }

    public static final Creator<AdTriggerContext> CREATOR = new Creator<AdTriggerContext>() {
        @Override
        public AdTriggerContext createFromParcel(Parcel in) {
            return new AdTriggerContext(in);
        }

        @Override
        public AdTriggerContext[] newArray(int size) {
            return new AdTriggerContext[size];
        }
    };
}
