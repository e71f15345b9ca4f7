package com.callator.mobile.model.trackingv2.calllogs;

import com.callator.mobile.features.calllog.LocationFix;
import com.callator.mobile.model.trackingv2.TrackingEvent;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tracking event with the call log records of one call, keyed by the call's correlation id.
 */
public class CallLogUploader extends TrackingEvent {

    @SerializedName("correlationId")
    private String correlationId;

    @SerializedName("callLogs")
    private List<CallLogRecord> callLogs = new ArrayList<CallLogRecord>();

    public CallLogUploader(String correlationId) {
        this.correlationId = correlationId;
    }

    public void addRecord(Date timestamp, LocationFix location) {
        CallLogRecord record = new CallLogRecord(timestamp, null);
        record.setGridUuids(location);
        callLogs.add(record);
    }

    @Override
    public String getFormType() {
        return "call_logs";
    }
}
