package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;

/**
 * Ads seen fewer times today first; no count counts as none.
 */
class ViewedTodayComparator {

    int compareViewedToday(Ad lhs, Ad rhs) {
        return Integer.compare(count(lhs), count(rhs));
    }

    private static int count(Ad ad) {
        return ad.getViewedToday() == null ? 0 : ad.getViewedToday();
    }
}
