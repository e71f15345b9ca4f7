/*
 * Compares two Integers in ascending order and returns -1, 0 or 1; unboxing means a null argument
 * throws.
 */
package com.callator.mobile.model.adsort;

import java.util.Comparator;

public class IntegerComparator implements Comparator<Object> {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareInts((Integer) lhs, (Integer) rhs);
    }

    public int compareInts(Integer lhs, Integer rhs) {
        return lhs < rhs ? -1 : ((lhs > rhs) ? 1 : 0);
    }
}
