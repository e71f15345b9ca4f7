package com.callator.mobile.sdk.model;

import com.callator.mobile.model.AdvertisingInfo;

/**
 * The device as it registers with its advertising id.
 */
public class AdvertisingDevice {

    private AdvertisingInfo advertisingInfo;
    private String clientVersion, uuid3, uuid4, deviceBrand, deviceModel;
    private int deviceHeight, deviceWidth;

    public AdvertisingInfo getAdvertisingInfo() {
        return advertisingInfo;
    }

    public void setAdvertisingInfo(AdvertisingInfo advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getUuid3() {
        return uuid3;
    }

    public void setUuid3(String uuid3) {
        this.uuid3 = uuid3;
    }

    public String getUuid4() {
        return uuid4;
    }

    public void setUuid4(String uuid4) {
        this.uuid4 = uuid4;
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

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }
}
