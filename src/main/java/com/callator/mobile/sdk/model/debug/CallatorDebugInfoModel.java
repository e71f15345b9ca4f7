package com.callator.mobile.sdk.model.debug;

/**
 * The texts shown on the debug information screen.
 */
public class CallatorDebugInfoModel {

    private String accountStatus;
    private String subId;
    private String subUuid;
    private String appUuId;
    private String endPoint;
    private String countAds;
    private String deferredCampaignNumber;
    private String deferredCampaignIds;
    private String deviceBrand;
    private String deviceModel;
    private String deviceOs;
    private String callatorSDK;
    private String clientVersion;
    private String appId;
    private String screenInfo;
    private String configVersion;
    private String configurationInfo;
    private String networkCountryCode;
    private boolean getAdButtonVisible;

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getSubUuid() {
        return subUuid;
    }

    public void setSubUuid(String subUuid) {
        this.subUuid = subUuid;
    }

    public String getAppUuId() {
        return appUuId;
    }

    public void setAppUuId(String appUuId) {
        this.appUuId = appUuId;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getCountAds() {
        return countAds;
    }

    public void setCountAds(String countAds) {
        this.countAds = countAds;
    }

    public String getDeferredCampaignNumber() {
        return deferredCampaignNumber;
    }

    public void setDeferredCampaignNumber(String deferredCampaignNumber) {
        this.deferredCampaignNumber = deferredCampaignNumber;
    }

    public String getDeferredCampaignIds() {
        return deferredCampaignIds;
    }

    public void setDeferredCampaignIds(String deferredCampaignIds) {
        this.deferredCampaignIds = deferredCampaignIds;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getCallatorSDK() {
        return callatorSDK;
    }

    public void setCallatorSDK(String callatorSDK) {
        this.callatorSDK = callatorSDK;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getScreenInfo() {
        return screenInfo;
    }

    public void setScreenInfo(String screenInfo) {
        this.screenInfo = screenInfo;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getConfigurationInfo() {
        return configurationInfo;
    }

    public void setConfigurationInfo(String configurationInfo) {
        this.configurationInfo = configurationInfo;
    }

    public String getNetworkCountryCode() {
        return networkCountryCode;
    }

    public void setNetworkCountryCode(String networkCountryCode) {
        this.networkCountryCode = networkCountryCode;
    }

    public void setGetAdButtonVisible(boolean getAdButtonVisible) {
        this.getAdButtonVisible = getAdButtonVisible;
    }
}
