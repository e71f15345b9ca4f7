package com.callator.mobile.features.callinfo;

/**
 * Direction of a call; the value is the one ad triggers store (a missing value means BOTH).
 */
public enum CallDirection {
    OUTGOING(0), INCOMING(1), BOTH(2);

    private final int value;

    CallDirection(int value) {
        this.value = value;
    }

    public int getCallDirectionValue() {
        return value;
    }

    /**
     * @return the direction with the given stored value, or null for an unknown one.
     */
    public static CallDirection lookUpCallDirection(String value) {
        for (CallDirection direction : values()) {
            if (String.valueOf(direction.value).equals(value)) {
                return direction;
            }
        }
        return null;
    }
}
