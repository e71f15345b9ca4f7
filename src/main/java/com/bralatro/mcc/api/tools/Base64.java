package com.bralatro.mcc.api.tools;

/**
 * Base64 encoding for callers that do not reach android.util.Base64 directly; the flags have the
 * meaning of android.util.Base64's.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
