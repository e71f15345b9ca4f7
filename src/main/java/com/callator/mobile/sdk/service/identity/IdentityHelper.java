/*
 * Obtains an access token from an identity endpoint with a form-encoded POST. requestAccessToken
 * builds a Basic authorization header from a fixed client id and the given secret, and has the
 * Transport build a signed body through TOKEN_REQUEST_CALLBACK. It then sends that body and parses
 * a 200 or 201 JSON reply into an AccessToken with Gson. Every failure path returns null, which
 * AuthenticationManager turns into a 401 ConnectionException.
 */
package com.callator.mobile.sdk.service.identity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.callator.mobile.exception.EncodeException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.BinaryCodec;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * You should use {@link AuthenticationManager} rather than this in most circumstances.
 */
class IdentityHelper {
    private static final String TAG = "IdentityHelper";

    private static final String CLIENT_ID = "eoc-android-v2";

    /**
     * String.format turns each doubled percent into a single one, so the fixed separators arrive
     * already percent-encoded. The four %s slots take values that urlEncode encodes: the first
     * three form the credential and the fourth is the assertion.
     */
    private static final String TOKEN_REQUEST_BODY_FORMAT = "grant_type=urn%%3Amadme%%3Adevice%%3Alegacy&madme_credential=%s%%2F%s%%2F%s&assertion=%s";

    /**
     * Use URL-safe encoding on a string.
     * @param in The raw string
     * @return Encoded string, or an empty string for null
     * @throws UnsupportedEncodingException 
     */
    private static String urlEncode(String in) throws EncodeException, UnsupportedEncodingException {
        // A null value leaves its slot empty rather than inserting the text "null".
        if (in == null) {
            return "";
        }

        return URLEncoder.encode(in, "UTF-8");
    }

    /**
     * Given subscriberUuid and appUuid, return an access token
     */
    static AccessToken requestAccessToken(String url, String secret, String subscriberUuid, String appUuid, Transport transport) {
        AccessToken token = null;
        // Prepare authorisation headers
        String rawToken = CLIENT_ID + ":" + secret;
        // The header is "Basic " followed by BinaryCodec's encoding of "clientId:secret".
        String authHeaderValue = String.format("Basic %s", BinaryCodec.encode(rawToken.getBytes()));

        String requestMsg = null;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            Transport.RequestSigner requestSignerCallback = TOKEN_REQUEST_CALLBACK;

            // The transport calls back into TOKEN_REQUEST_CALLBACK to fill the body. A
            // SimCardException leaves requestMsg null, so nothing is sent.
            requestMsg = transport.createSignedRequest(requestSignerCallback, cal.getTime());
        } catch (SimCardException e) {
            Logger2.debug(TAG, "getAccessToken: Could not generate identity request message");
            Logger2.printStackTraceIfDebuggable(e);
        }

        // An empty message, from a signing failure or the callback's own catch, skips the network
        // call and null is returned. subscriberUuid and appUuid are used only in this log line.
        if (!TextUtils.isEmpty(requestMsg)) {
            Logger2.debug(TAG, String.format(
                    "getAccessToken: sUuid=%s, aUuid=%s, requestMessage=%s",
                    subscriberUuid, appUuid, requestMsg));

            try {
                byte[] requestBody =requestMsg.getBytes("UTF-8");

                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("Authorization", authHeaderValue);

                // A null response becomes -1 below, so it fails the status check.
                Transport.Response response = transport.send(requestBody, url, "application/x-www-form-urlencoded", customHeaders, "POST", true, null);

                // Check response and deserialise result
                int statusCode = response == null ? -1 : response.getResponseCode();
                // Any other status, for example 401 or 500, leaves token null without reading the
                // body.
                if (statusCode == 200 || statusCode == 201) {
                    String jsonText;
                    try {
                        jsonText = new String(response.getBody(), "UTF-8");
                        Gson gson = new Gson();
                        token = gson.fromJson(jsonText, AccessToken.class);
                    } catch (JsonSyntaxException e) {
                        Logger2.printStackTraceIfDebuggable(e);
                    } catch (UnsupportedEncodingException e) {
                        Logger2.printStackTraceIfDebuggable(e);
                    }
                }
            } catch (UnsupportedEncodingException | ConnectionException e) {
                Logger2.printStackTraceIfDebuggable(e);
            }
        }
        return token;
    }

    /**
     * Fills the placeholders in the order cCallatorId, rawDsi, sUuid, aUuid; apiName and
     * transactionId are not used. Any exception yields an empty string, which requestAccessToken
     * treats as no request.
     */
    private static final Transport.RequestSigner TOKEN_REQUEST_CALLBACK = new Transport.RequestSigner() {
        @Override
        public String format(String apiName, long transactionId, String cCallatorId, String rawDsi, String sUuid, String aUuid) {
            String result = "";
            try {
                String formatted = String.format(TOKEN_REQUEST_BODY_FORMAT, urlEncode(cCallatorId), urlEncode(rawDsi), urlEncode(sUuid), urlEncode(aUuid));
                result = formatted;
            } catch (Exception e) {
                Logger2.printStackTraceIfDebuggable(e);
            }
            return result;
        }
    };
}
