package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;

/**
 * Orders by ad type name, ads without a type last.
 */
class AdTypeComparator {

    int compareAdTypes(Ad lhs, Ad rhs) {
        String l = lhs.getAdType(), r = rhs.getAdType();
        if (l == null || r == null) {
            return l == r ? 0 : (l == null ? 1 : -1);
        }
        return l.compareTo(r);
    }
}
