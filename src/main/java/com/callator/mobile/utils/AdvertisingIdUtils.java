package com.callator.mobile.utils;

import android.content.Context;

import com.callator.mobile.model.AdvertisingInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id from Google Play services.
 */
public final class AdvertisingIdUtils {

    private AdvertisingIdUtils() {
    }

    /**
     * Must not run on the main thread. Returns an empty info when the id cannot be read.
     */
    public static AdvertisingInfo getAdvertisingId(Context context) {
        try {
            return new AdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
        } catch (Exception e) {
            return AdvertisingInfo.empty();
        }
    }
}
