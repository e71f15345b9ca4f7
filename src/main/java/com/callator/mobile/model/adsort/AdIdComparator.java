package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;

/**
 * Orders by server ad id, older (lower) ids first, ads without an id last.
 */
class AdIdComparator {

    int compareAdIds(Ad lhs, Ad rhs) {
        Long l = lhs.getAdId(), r = rhs.getAdId();
        if (l == null || r == null) {
            return l == r ? 0 : (l == null ? 1 : -1);
        }
        return l.compareTo(r);
    }
}
