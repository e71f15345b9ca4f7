package com.callator.mobile.service;

import android.content.Context;
import android.os.Bundle;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventBatch;
import com.callator.mobile.sdk.service.TrackingService;
import com.google.gson.Gson;

/**
 * Uploads the stored trigger events one day's batch at a time as an "ad_trigger_events" tracking
 * event, then drops the batch.
 */
public class AdTriggerEventsService2 {

    private final Context context;
    private final AdTriggerEventsDao dao;

    public AdTriggerEventsService2(Context context) {
        this.context = context;
        this.dao = new AdTriggerEventsDao(context);
    }

    public void sendTriggerEvents() {
        AdTriggerEventBatch batch = dao.getBatch();
        if (batch.getTimeRange() != null) {
            Bundle properties = new Bundle();
            properties.putString("events", new Gson().toJson(batch));
            TrackingService.track(context, "ad_trigger_events", properties);
            dao.deleteBatch(batch);
        }
    }
}
