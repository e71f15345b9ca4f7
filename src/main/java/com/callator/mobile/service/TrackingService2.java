/*
 * Sends tracking events to the tracking REST service. trackEvent wraps one event in a list, and
 * sendEvents builds a payload stamped with the current time. It adds the events, serializes the
 * payload to JSON and encodes it as UTF-8. sendPayload then posts the bytes with a fixed number of
 * retries. The result is true only when one transport call completes without throwing. Nothing is
 * built or sent while the kill switch blocks the app.
 */
package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.model.trackingv2.TrackingEvent;
import com.callator.mobile.model.trackingv2.TrackingEventBuilder;
import com.callator.mobile.model.trackingv2.TrackingPayload;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tracking Service V2
 *
 */
public class TrackingService2 {

    /**
     * Tag for logging
     **/
    private static final String TAG = "TrackingServiceV2";

    /**
     * Content type passed to the transport on every attempt, even though the body is JSON bytes.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * UTF-8 is a charset every Java platform must support, so the UnsupportedEncodingException
     * branch below is not expected to run.
     */
    private static final String CHARSET = "UTF-8";

    private Context context;

    private Transport transport;

    private AdRequestHasher eventAssembler;

    private SubscriberSettingsDao subscriberSettingsDao;

    /**
     * Each instance creates its own transport and settings DAO from the given context.
     */
    public TrackingService2(Context context) {
        super();
        this.context = context;
        transport = new Transport(context);
        eventAssembler = new AdRequestHasher();
        subscriberSettingsDao = new SubscriberSettingsDao(context);
    }

    /**
     * Returns false when the app is blocked, when the payload cannot be built, or when every send
     * attempt fails.
     */
    public boolean trackEvent(TrackingEvent event) {
        List<TrackingEvent> events = new ArrayList<>();
        events.add(event);
        return sendEvents(events);
    }

    private boolean sendEvents(List<TrackingEvent> events) {
        // Checked before any payload is built, so a blocked app does no work and reports failure.
        if(KillSwitchHelper.isApkBlocked()) {
            return false;
        }

        boolean isSent = false;
        // One timestamp is used both to stamp the payload and as the argument to sendPayload.
        Date now = new Date();

        TrackingEventBuilder trackingEventBuilder = new TrackingEventBuilder();
        TrackingPayload trackingPayload;

        try {
            // Building the payload needs package and application info, and a failure to get either
            // ends the call with false before any network use.
            trackingPayload = trackingEventBuilder.createTrackingEvent(context, now);
        } catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
            Logger2.printStackTraceIfDebuggable(e);
            return isSent;
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
            Logger2.printStackTraceIfDebuggable(e);
            return isSent;
        }

        ///add events to submission
        for (TrackingEvent event : events) {
            trackingPayload.addEvent(event);
        }

        String json = trackingPayload.toJson();
        Logger2.debug(TAG, "TrackingServiceV2 will try to send the following JSON: " + json);

        try {
            byte[] data = json.getBytes(CHARSET);
            // The form type from the payload picks the endpoint path. A SimCardException is logged
            // and leaves the result false.
            isSent = sendPayload(trackingPayload.getFormType(), data, now);
        } catch (UnsupportedEncodingException e) {
            // should never happen
            Logger2.errorWithThrowable(TAG, e.getMessage(), e);
        } catch (SimCardException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        return isSent;
    }

    private boolean sendPayload(String formType, byte[] data, Date now) throws SimCardException {
        boolean isSent = false;
        int counter = 0;
        // The loop runs while counter <= maxRetry, so the total number of attempts is maxRetry +
        // 1. For example, 2 gives 3 attempts and 0 gives a single attempt.
        int maxRetry = AppConfig.getInstance().getInt("event_tracking_retry");
        // The configured format string is filled with the REST version and then the form type, in
        // that order.
        String url = String.format(ConfigurationManager.getInstance().getString("url_tracking_rest_service_format"),
                ConfigurationManager.getInstance().getValue("tracking_rest_version"),
                formType);
        // retry with a fixed pause between attempts
        while (counter <= maxRetry){
            try {
                transport.sendWithType(data, url, CONTENT_TYPE);
                isSent = true;
                break;
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
                try {
                    // The pause also follows the last failed attempt, before the loop exits. An
                    // interruption is swallowed and retrying continues.
                    Thread.sleep(AppConfig.getInstance().getInt("event_tracking_retry_sleep"));
                } catch (InterruptedException e1) {/*NOP*/}
                counter++;
            }
        }
        return isSent;
    }
}
