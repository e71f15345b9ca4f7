package com.callator.mobile.features.calllog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.callator.mobile.model.trackingv2.calllogs.CallLogUploader;
import com.callator.mobile.service.TrackingService2;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Uploads the kept call log records (one event per call) through the tracking v2 service; a record
 * stays kept until it was sent.
 */
public class CallLogTrackingService extends IntentService {

    private static final String PREFS = "callator_call_logs";

    public CallLogTrackingService() {
        super("CallLogTrackingService");
    }

    /** Daily upload of what is kept. */
    public static void track(Context context) {
        start(context);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, CallLogTrackingService.class));
    }

    /** Keeps the records of a call until they are uploaded. */
    public static void keep(Context context, String correlationId, CallLogUploader records) {
        prefs(context).edit().putString(correlationId, new Gson().toJson(records)).commit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = prefs(this);
        TrackingService2 tracker = new TrackingService2(this);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (tracker.trackEvent(new Gson().fromJson((String) entry.getValue(), CallLogUploader.class))) {
                prefs.edit().remove(entry.getKey()).commit();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
