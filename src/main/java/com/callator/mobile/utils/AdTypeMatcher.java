package com.callator.mobile.utils;

import com.callator.mobile.model.Ad;

/**
 * Tells the action of an ad from its hot key: G opens a URL, P calls, R rates, S sends an SMS,
 * A opens or installs an app.
 */
public final class AdTypeMatcher {

    private AdTypeMatcher() {
    }

    public static boolean isOpenUrlAd(Ad ad) {
        return "G".equals(ad.getHotKey());
    }

    public static boolean isCallAd(Ad ad) {
        return "P".equals(ad.getHotKey());
    }

    public static boolean isRatingAd(Ad ad) {
        return "R".equals(ad.getHotKey());
    }

    public static boolean isSmsAd(Ad ad) {
        return "S".equals(ad.getHotKey());
    }

    public static boolean isAppDownloadAd(Ad ad) {
        return "A".equals(ad.getHotKey());
    }

    /**
     * @return true for the A key, whose hot key data names the app's package.
     */
    public static boolean isHotKeyAd(Ad ad) {
        return isAppDownloadAd(ad);
    }
}
