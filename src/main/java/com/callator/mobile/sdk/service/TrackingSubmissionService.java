/*
 * Supplies the tracking-specific steps for AbstractSubmissionService: getNextSubmissionRecord
 * fetches the first stored tracking record, getDataString returns its stored JSON,
 * executeSubmissionRequest POSTs the data to the configured event-tracking endpoint, and
 * removeSubmissionRecord deletes the record. A response other than 200 or 201 becomes a
 * Transport.RequestException whose class is looked up from the first error code in the response
 * body, while connection failures become transient exceptions of two kinds depending on whether
 * authentication failed.
 */
package com.callator.mobile.sdk.service;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.model.survey.error.SurveyErrorResponse;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackingSubmissionService extends AbstractSubmissionService {

    private static final String trackingSubmissionTag = "TrackingSubmissionService";

    /**
     * Maps server error codes to the exception class thrown for them; how a null or unlisted code
     * is handled is decided by createRequestException.
     */
    private static final HashMap<String, Class<? extends Transport.RequestException>> errorCodeExceptions = new HashMap<String, Class<? extends Transport.RequestException>>() {
        {
            put("authentication_failed", Transport.TransientRequestException.class);
            put("error.json.unprocessable", Transport.PermanentRequestException.class);
            put("error.required.body.missing", Transport.PermanentRequestException.class);
            put("error.subscriber.id.mismatch", Transport.PermanentRequestException.class);
            put("invalid.request", Transport.PermanentRequestException.class);
            put("user.not.found", Transport.PermanentAccountException.class);
            put("resource.not.found", Transport.PermanentRequestException.class);
            put("insufficient.privileges", Transport.PermanentRequestException.class);
            put("error.unknown", Transport.TransientRequestException.class);
            
            // Sleep killswitch
            put("error.app.sleep", Transport.KillSwitchException.class);
        }
    };

    // Returns only the last argument, ignoring the others
    private static final Transport.RequestSigner dataOnlyFormatter = new Transport.RequestSigner() {
        @Override
        public String format(String first, long number, String second, String third, String fourth, String data) {
            return data;
        }
    };

    @Override
    protected String getTag() {
        return trackingSubmissionTag;
    }

    @Override
    protected void removeSubmissionRecord(Context applicationContext, AdStorageHelper storageHelper, Bundle record, boolean forceInsteadOfMarkForSubmission) {
        // The record is removed whatever forceInsteadOfMarkForSubmission says.
        storageHelper.removeTrackingRecord(applicationContext, record);
    }

    @Override
    protected Bundle getNextSubmissionRecord(AdStorageHelper storageHelper, Context applicationContext) {
        // The returned bundle is read by the other methods for its "json" and "correlationid"
        // strings.
        return storageHelper.getFistTrackingRecord(applicationContext);
    }

    @Override
    protected void executeSubmissionRequest(Bundle record, byte[] data, Date createdAt)
            throws Transport.RequestException {

        try {
            // Will be used for errorCode error reporting in case of failures.
            String errorCode = null;

            Map<String, String> headers = new HashMap<String, String>();
            // The correlation id saved with the event is sent as the x-correlation-id header only
            // when one was stored.
            String clientCorrelationId = record.getString("correlationid");
            if (clientCorrelationId!=null) {
                headers.put("x-correlation-id", clientCorrelationId);
            }
            // The configured URL format gets the configured API version inserted through
            // String.format.
            String accessPoint = String.format(ConfigurationManager.getInstance().getString("url_event_tracking_rest_service_format"), ConfigurationManager.getInstance().getValue("event_tracking_rest_version"));
            final Transport.Response response = mTransport.send(data, accessPoint, "application/json", headers, "POST", true, null);

            // Response code
            final int responseCode = response.getResponseCode();
            // Only 200 and 201 count as success; any other code, 204 included, takes the error
            // path.
            if (!((responseCode == 200) || (responseCode == 201))) {
                // Parse the response body and extract the error information.
                try {
                    String text = new String(response.getBody(), "UTF-8");
                    SurveyErrorResponse errorResponseObj = (new Gson()).fromJson(text, SurveyErrorResponse.class);
                    // Only the first error's code is used; a null parse result, a missing or empty
                    // error list, or an unparseable body leaves errorCode null.
                    errorCode = errorResponseObj!=null && errorResponseObj.errors!=null && errorResponseObj.errors.size()>0 ? errorResponseObj.errors.get(0).code : null;
                } catch (JsonSyntaxException jsonException) {
                    Logger2.printStackTraceIfDebuggable(jsonException);
                } catch (UnsupportedEncodingException utfException) {
                    Logger2.printStackTraceIfDebuggable(utfException);
                }

                Logger2.debug(trackingSubmissionTag, String.format("Error handling for respc:%d, errc:%s", responseCode, errorCode));
                // The exception is always thrown, so a failed response never falls through as a
                // success.
                throw mAdDeliveryHelper.createRequestException(errorCodeExceptions, errorCode);
            }
            // Successful request
            else {
                Logger2.debug(trackingSubmissionTag, "Successful request");
            }
        } catch (ConnectionException ex) {
            // Authentication failures and other connection problems lead to two different
            // transient exceptions.
            if (ex.isAuthFailure()) {
                // Authentication failure: try again later without the backoff mechanism.
                Logger2.debug(trackingSubmissionTag, "Auth did not work out. Skipping backoff-retry, will try next time...");
                throw new Transport.TransientRetryLaterRequestException();
            } else {
                // Report network error
                Logger2.debug(trackingSubmissionTag, "Connectivity problem, let's try later...");
                throw new Transport.TransientRequestException();
            }
        } 
    }

    @Override
    protected String getDataString(Bundle record, Date createdAt) {
        // The payload is the JSON string TrackingService stored; createdAt plays no part in it.
        final String json = record.getString("json");
        return json;
    }

}
