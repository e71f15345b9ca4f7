package com.callator.mobile.service;

import android.util.Base64;

import com.callator.mobile.soap.Transport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests of the subscriber: Base64 of HMAC-SHA256, keyed with the client token, over
 * "appUuid\ntimestamp" (plus "\ndata" when given), the timestamp formatted as Transport sends it.
 */
public class AdRequestHasher {

    /**
     * @return the signature, or null without a client token
     */
    public String computeSignature(String appUuid, String clientToken, String data, Date date) {
        if (clientToken == null) {
            return null;
        }
        String text = appUuid + "\n" + Transport.formatDate(date) + (data == null ? "" : "\n" + data);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
