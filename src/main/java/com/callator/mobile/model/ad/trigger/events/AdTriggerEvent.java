package com.callator.mobile.model.ad.trigger.events;

import com.callator.mobile.sdk.model.DataObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One device event that could trigger an ad, with the time it happened and its parameters.
 */
public class AdTriggerEvent extends DataObject {

    private Date timestamp;
    private int timeZoneOffset;
    private AdTriggerEventType type;
    private HashMap<String, String> params = new HashMap<String, String>();

    public AdTriggerEvent() {
    }

    /**
     * An event of the given type happening now; the offset is the local zone's, in minutes.
     */
    public AdTriggerEvent(AdTriggerEventType type) {
        this.type = type;
        this.timestamp = new Date();
        this.timeZoneOffset = TimeZone.getDefault().getOffset(timestamp.getTime()) / 60000;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public AdTriggerEventType getType() {
        return type;
    }

    public void setType(AdTriggerEventType type) {
        this.type = type;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }
}
