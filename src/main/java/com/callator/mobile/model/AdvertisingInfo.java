/*
 * Carries the advertising id and a tracking-enabled flag, both null when unknown. They are filled
 * from a Play services Info object or given directly, and empty() gives an instance with neither.
 */
package com.callator.mobile.model;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Advertising id and adTrackingEnabled flag
 */
public class AdvertisingInfo {
    public static final String EMPTY = "";

    private String id = null;
    private Boolean adTrackingEnabled = null;

    private AdvertisingInfo() {

    }

    public AdvertisingInfo(AdvertisingIdClient.Info advertisingIdInfo) {
        if (advertisingIdInfo != null) {
            this.id = advertisingIdInfo.getId();
            // The library reports "limit tracking", so the flag is its negation.
            this.adTrackingEnabled = !advertisingIdInfo.isLimitAdTrackingEnabled();
        }
    }

    public AdvertisingInfo(String advertisingId, boolean adTrackingEnabled) {
        this.id = advertisingId;
        this.adTrackingEnabled = adTrackingEnabled;
    }

    public String getId() {
        return id;
    }

    public Boolean getAdTrackingEnabled() {
        return adTrackingEnabled;
    }

    /**
     * Either value alone counts as an identity; empty() or a null Info gives false.
     */
    public boolean hasIdentity() {
        return adTrackingEnabled != null || id != null;
    }

    public static final AdvertisingInfo empty() {
        return new AdvertisingInfo();
    }
}
