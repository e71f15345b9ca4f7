package com.callator.mobile.service;

import android.content.Context;
import android.os.Bundle;

import com.callator.mobile.dao.AdLogDao;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.AdLog;
import com.callator.mobile.sdk.service.TrackingService;

/**
 * Records ad views: the ad log goes with the next getAdverts request, and an "ad_view" tracking
 * event carries the campaign, the trigger and the caller's properties.
 */
public class AdLogService {

    private final Context context;
    private final AdLogDao adLogDao;

    public AdLogService(Context context) {
        this.context = context;
        this.adLogDao = new AdLogDao(context);
    }

    /**
     * Adds the ad's campaign, delivery and the trigger to properties; when save is set, also stores
     * the log and tracks the view.
     *
     * @return properties
     */
    public Bundle saveAdLog(AdLog adLog, Ad ad, String triggerType, Bundle properties, boolean save) {
        properties.putString("campaignId", String.valueOf(ad.getCampaignId()));
        properties.putString("deliveryId", ad.getDeliveryId());
        properties.putString("triggerType", triggerType);
        if (save) {
            adLogDao.add(adLog);
            TrackingService.track(context, "ad_view", properties, ad.getCorrelationId());
        }
        return properties;
    }

    public void saveAdLog(AdLog adLog, Ad ad, String triggerType, Bundle properties) {
        saveAdLog(adLog, ad, triggerType, properties, true);
    }
}
