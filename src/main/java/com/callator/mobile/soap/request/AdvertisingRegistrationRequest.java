package com.callator.mobile.soap.request;

import com.callator.mobile.sdk.model.AdvertisingDevice;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.soap.response.RegistrationResponse;

/**
 * Registers the device by its advertising id, optionally with the subscriber's MSISDN.
 */
public class AdvertisingRegistrationRequest extends ClientRequest {

    public AdvertisingRegistrationRequest(AdvertisingDevice device) {
        this(device, null);
    }

    public AdvertisingRegistrationRequest(AdvertisingDevice device, String msisdn) {
        put("advertisingId", device.getAdvertisingInfo().getId());
        put("adTrackingEnabled", device.getAdvertisingInfo().getAdTrackingEnabled());
        put("clientVersion", device.getClientVersion());
        put("uuid3", device.getUuid3());
        put("uuid4", device.getUuid4());
        put("deviceBrand", device.getDeviceBrand());
        put("deviceModel", device.getDeviceModel());
        put("deviceHeight", device.getDeviceHeight());
        put("deviceWidth", device.getDeviceWidth());
        put("msisdn", msisdn);
    }

    @Override
    protected String getOperation() {
        return "registerAdvertisingId";
    }

    @Override
    protected BaseSoapResponse newResponse() {
        return new RegistrationResponse();
    }
}
