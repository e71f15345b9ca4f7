package com.callator.mobile.model;

import com.callator.mobile.sdk.model.DataObject;

/**
 * A time window of the day in which an ad may be shown, in minutes from midnight; a start after
 * the end spans midnight.
 */
public class DayPart extends DataObject {

    private Long ad;
    private int start;
    private int end;

    public Long getAd() {
        return ad;
    }

    public void setAd(Long ad) {
        this.ad = ad;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
