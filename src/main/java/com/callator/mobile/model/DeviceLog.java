package com.callator.mobile.model;

import com.callator.mobile.sdk.model.DataObject;

import java.util.Calendar;

/**
 * A period the device spent in one mode; an open period has no end date.
 */
public class DeviceLog extends DataObject {

    private Calendar startDate;
    private Calendar endDate;
    private boolean sent;
    private String modeType;

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }
}
