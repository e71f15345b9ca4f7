package com.callator.mobile.sdk.service.subscriber;

/**
 * One SIM subscription in the subscriber update; uuid1/uuid2 are the encoded IMSI/IMEI.
 */
public class SubscriberUpdateDetailsSubscription {
    public String opCoId;
    public int slotIndex;
    public String uuid1;
    public String uuid2;
}
