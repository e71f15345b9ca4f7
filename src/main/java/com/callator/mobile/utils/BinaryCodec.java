package com.callator.mobile.utils;

import android.util.Base64;

/**
 * Base64 encoding of binary data (no line breaks).
 */
public final class BinaryCodec {

    private BinaryCodec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
