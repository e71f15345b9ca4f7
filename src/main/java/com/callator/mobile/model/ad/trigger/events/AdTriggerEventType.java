package com.callator.mobile.model.ad.trigger.events;

import com.callator.mobile.model.ad.trigger.AdTriggerType;

/**
 * Kinds of device events counted for the server; the value is the code of the matching ad
 * trigger.
 */
public enum AdTriggerEventType {
    UNLOCK(AdTriggerType.VALUE_UNLOCK),
    AIRPLANE_ON(AdTriggerType.VALUE_AIRPLANE),
    POWER_CONNECTED_DISCONNECTED(AdTriggerType.VALUE_CHARGER),
    ROAMING(AdTriggerType.VALUE_ROAMING),
    WIFI_CONNECTED(AdTriggerType.VALUE_WIFI),
    WIFI_AVILABLE(AdTriggerType.VALUE_WIFI_AVAILABLE);

    private final int value;

    AdTriggerEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the type with the given value, or null for an unknown one.
     */
    public static AdTriggerEventType valueOf(int value) {
        for (AdTriggerEventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
