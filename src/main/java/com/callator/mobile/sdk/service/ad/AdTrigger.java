package com.callator.mobile.sdk.service.ad;

import com.callator.mobile.model.ad.trigger.AdTriggerType;

/**
 * What led to an ad being shown; the value is the trigger type logged with the ad view.
 */
public enum AdTrigger {
    EOC(AdTriggerType.VALUE_EOC),
    SHOW_ME_THE_OFFER(AdTriggerType.VALUE_IN_APP),
    GALLERY(AdTriggerType.VALUE_IN_APP),
    WIFI(AdTriggerType.VALUE_WIFI),
    WIFI_AVAILABLE(AdTriggerType.VALUE_WIFI_AVAILABLE),
    POWER_CHARGER(AdTriggerType.VALUE_CHARGER),
    UNINSTALL(AdTriggerType.VALUE_UNINSTALL),
    WIFI_TO_MOBILE(AdTriggerType.VALUE_WIFI_TO_MOBILE),
    AIRPLANE_MODE(AdTriggerType.VALUE_AIRPLANE),
    ROAMING(AdTriggerType.VALUE_ROAMING),
    GCM(AdTriggerType.VALUE_RESERVED_7),
    SMS(AdTriggerType.VALUE_SMS_IN),
    REBOOT(AdTriggerType.VALUE_REBOOT),
    UNLOCK(AdTriggerType.VALUE_UNLOCK),
    LOCK(AdTriggerType.VALUE_LOCK),
    TIME_OF_DAY(AdTriggerType.VALUE_TIME_OF_DAY);

    private final int triggerType;

    AdTrigger(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerTypeValue() {
        return String.valueOf(triggerType);
    }
}
