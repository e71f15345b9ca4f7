package com.callator.mobile.sdk;

import com.callator.mobile.features.callinfo.CallDirection;

/**
 * Filters the host application passes when it asks for an ad.
 */
public class GetAdParams {

    private String phoneNumber;
    private Long callDuration;
    private CallDirection callDirection;
    private String[] tags;
    private boolean allTagsMustMatch;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Long getCallDuration() {
        return callDuration;
    }

    public CallDirection getCallDirection() {
        return callDirection;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public boolean getAllTagsMustMatch() {
        return allTagsMustMatch;
    }
}
