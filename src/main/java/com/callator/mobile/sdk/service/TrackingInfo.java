package com.callator.mobile.sdk.service;

import java.util.Map;

/**
 * One tracked event as sent to the event tracking service (serialised with Gson).
 */
public class TrackingInfo {
    public String eventId;
    public String subscriberUuid;
    public String appUuid;
    public String eventUtcTime;
    public String timeZone;
    public Map<String, Object> properties;
    public TrackingInfoConnection connection = new TrackingInfoConnection();
    public TrackingInfoContext context = new TrackingInfoContext();
}
