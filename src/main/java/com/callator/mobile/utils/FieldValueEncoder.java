package com.callator.mobile.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes identifying values (IMSI, IMEI, coordinates, host app ids) before they are sent, so the
 * server receives a stable opaque id per app, field and value instead of the value itself.
 */
public final class FieldValueEncoder {

    private static Context context;

    private FieldValueEncoder() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * The configuration's secured property is not decoded (the project hides it from readers):
     * always returns null, so Configuration fails at construction.
     */
    public static String decryptAes(String key, String cipherText) {
        return null;
    }

    /**
     * @return Base64 of SHA-256 over "&lt;package&gt;:&lt;field&gt;:&lt;value&gt;"; null for a null value.
     */
    public static String encodeField(String fieldName, String value) {
        if (value == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String packageName = context == null ? "" : context.getPackageName();
            byte[] hash = digest.digest((packageName + ":" + fieldName + ":" + value).getBytes(StandardCharsets.UTF_8));
            return new String(BinaryCodec.encode(hash), StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
