package com.callator.mobile.model.trackingv2;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tracking v2 service receives: who sends, when, and the events.
 */
public class TrackingPayload {

    private final String appId;
    private final String appPackage;
    private final String clientVersion;
    private final String sdkVersion;
    private final String timestamp;
    private final List<TrackingEvent> events = new ArrayList<TrackingEvent>();

    TrackingPayload(String appId, String appPackage, String clientVersion, String sdkVersion, String timestamp) {
        this.appId = appId;
        this.appPackage = appPackage;
        this.clientVersion = clientVersion;
        this.sdkVersion = sdkVersion;
        this.timestamp = timestamp;
    }

    public void addEvent(TrackingEvent event) {
        events.add(event);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * @return the form of the events; a payload holds events of one form.
     */
    public String getFormType() {
        return events.isEmpty() ? null : events.get(0).getFormType();
    }
}
