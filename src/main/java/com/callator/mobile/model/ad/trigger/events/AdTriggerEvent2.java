package com.callator.mobile.model.ad.trigger.events;

/**
 * The number of events of one type and time zone offset in one UTC hour, as uploaded.
 */
public class AdTriggerEvent2 {

    private String date;
    private Integer hour;
    private AdTriggerEventType type;
    private int timezoneOffset;
    private int count;

    /** @param date the UTC day as yyyyMMdd */
    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public void setType(AdTriggerEventType type) {
        this.type = type;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
