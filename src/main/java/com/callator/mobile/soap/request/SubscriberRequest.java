package com.callator.mobile.soap.request;

import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.soap.response.ActivationMessageResponse;
import com.callator.mobile.soap.response.BaseSoapResponse;

/**
 * Activates the subscriber identified by the advertising id.
 */
public class SubscriberRequest extends SoapRequest {

    public void setAdvertisingInfo(AdvertisingInfo advertisingInfo) {
        put("advertisingId", advertisingInfo.getId());
        put("adTrackingEnabled", advertisingInfo.getAdTrackingEnabled());
    }

    @Override
    protected String getOperation() {
        return "sendAdvertisingIdActivation";
    }

    @Override
    protected BaseSoapResponse newResponse() {
        return new ActivationMessageResponse();
    }
}
