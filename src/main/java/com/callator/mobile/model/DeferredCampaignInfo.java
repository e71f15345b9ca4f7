package com.callator.mobile.model;

import com.callator.mobile.sdk.model.DataObject;

/**
 * A campaign whose display was put off (e.g. an SMS-triggered ad waiting for the next unlock).
 */
public class DeferredCampaignInfo extends DataObject {

    private final Long adCampaignId;
    private final long addedTime;
    private final boolean delayed;

    public DeferredCampaignInfo(Long adCampaignId, long addedTime, boolean delayed) {
        this.adCampaignId = adCampaignId;
        this.addedTime = addedTime;
        this.delayed = delayed;
    }

    public Long getAdCampaignId() {
        return adCampaignId;
    }

    public Long getAddedTime() {
        return addedTime;
    }

    public boolean isDelayed() {
        return delayed;
    }
}
