/*
 * Sends a subscriber update message to the server as a JSON PUT through the supplied Transport and
 * reports success as a boolean. sendUpdateToServer hands its arguments to doUpdateRequest and logs
 * the outcome.
 */
package com.callator.mobile.sdk.service.subscriber;

import android.text.TextUtils;

import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SubscriberUpdateHelper {
    private static final String TAG = "SubscriberUpdateHelper";
    /**
     * Sends the subscriber data to server. 
     */
    public static boolean sendUpdateToServer(Transport transport, String dummy1, String aCallatorId, String rawDsi, String sUuid, String aUuid, String requestMessage) {
        // rawDsi is passed where doUpdateRequest expects the request URL, and dummy1 and aCallatorId
        // are not used.
        boolean updateOk = doUpdateRequest(rawDsi, requestMessage, sUuid, aUuid, transport);
        Logger2.debug(TAG, String.format("sendUpdateToServer returns %b", updateOk));
        return updateOk;
    }

    /**
     * Sends the update request to the server
     * @return true if the server answered 200 or 201
     */
    private static boolean doUpdateRequest(String imeiHash, String requestMsg, String sUuid, String aUuid, Transport transport) {
        // The result stays false for an empty message, a null response, any status other than 200
        // or 201, or a caught exception.
        boolean isUpdateSuccess = false;
        if (!TextUtils.isEmpty(requestMsg)) {

            Logger2.debug(TAG, String.format(
                    "doUpdateRequest: sUuid=%s, aUuid=%s, requestMessage=%s",
                    sUuid, aUuid, requestMsg));

            try {
                // Here imeiHash is the target URL. No custom headers are sent, and the message
                // goes out UTF-8 encoded.
                Transport.Response response = transport.send(
                        requestMsg.getBytes("UTF-8"),
                        imeiHash,
                        "application/json", 
                        new HashMap<String, String>(), 
                        "PUT", 
                        true, 
                        null);

                // A null response maps to -1, so it counts as failure.
                int statusCode = response == null ? -1 : response.getResponseCode();
                isUpdateSuccess = statusCode == 200 || statusCode == 201;
            } catch (UnsupportedEncodingException | ConnectionException e) {
                Logger2.printStackTraceIfDebuggable(e);
            }
        }

        return isUpdateSuccess;
    }
}
