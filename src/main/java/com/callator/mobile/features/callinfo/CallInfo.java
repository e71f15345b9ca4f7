package com.callator.mobile.features.callinfo;

/**
 * A finished call: the other party's number (null when unknown), its length and direction.
 */
public class CallInfo {

    private final String otherPartyNumber;
    private final long durationInMillis;
    private final CallDirection direction;

    public CallInfo(String otherPartyNumber, long durationInMillis, CallDirection direction) {
        this.otherPartyNumber = otherPartyNumber;
        this.durationInMillis = durationInMillis;
        this.direction = direction;
    }

    public String getOtherPartyNumber() {
        return otherPartyNumber;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public CallDirection getDirection() {
        return direction;
    }
}
