package com.callator.mobile.soap.request;

import com.callator.mobile.soap.response.ActivationMessageResponse;
import com.callator.mobile.soap.response.BaseSoapResponse;

/**
 * Activates the subscriber identified by the SIM (IMSI) and device (IMEI).
 */
public class ActivationRequest extends SoapRequest {

    public void setClientVersion(String clientVersion) {
        put("clientVersion", clientVersion);
    }

    public void setImsi(String imsi) {
        put("imsi", imsi);
    }

    public void setImei(String imei) {
        put("imei", imei);
    }

    public void setDeviceBrand(String deviceBrand) {
        put("deviceBrand", deviceBrand);
    }

    public void setDeviceModel(String deviceModel) {
        put("deviceModel", deviceModel);
    }

    public void setDeviceHeight(int deviceHeight) {
        put("deviceHeight", deviceHeight);
    }

    public void setDeviceWidth(int deviceWidth) {
        put("deviceWidth", deviceWidth);
    }

    @Override
    protected String getOperation() {
        return "sendActivation";
    }

    @Override
    protected BaseSoapResponse newResponse() {
        return new ActivationMessageResponse();
    }
}
