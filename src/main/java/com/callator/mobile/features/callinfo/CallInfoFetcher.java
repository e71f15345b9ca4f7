package com.callator.mobile.features.callinfo;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.CallLog;

import com.callator.mobile.features.calllog.CallLogTrackingService;
import com.callator.mobile.features.calllog.LocationFix;
import com.callator.mobile.model.trackingv2.calllogs.CallLogUploader;
import com.callator.mobile.utils.LocationUtils;

import java.util.Date;

/**
 * Takes the device's latest call from the call log and keeps it, with the last known location, as
 * the call log record of a correlation id for CallLogTrackingService.
 */
public class CallInfoFetcher {

    private final Context context;

    public CallInfoFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps nothing without the call-log permission or a call.
     */
    public void fetchCallInfo(String correlationId) {
        Date callDate = null;
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.DATE }, null, null, CallLog.Calls.DATE + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                callDate = new Date(cursor.getLong(0));
            }
        } catch (SecurityException e) {
            return;
        }
        if (callDate != null) {
            Location location = LocationUtils.getLastKnownLocation(context);
            CallLogUploader records = new CallLogUploader(correlationId);
            records.addRecord(callDate, location == null ? null
                    : new LocationFix(location.getLatitude(), location.getLongitude()));
            CallLogTrackingService.keep(context, correlationId, records);
        }
    }
}
