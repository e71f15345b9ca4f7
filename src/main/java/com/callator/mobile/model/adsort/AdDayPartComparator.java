/*
 * Orders ads by their day parts when sorting: ads with any day parts come before ads without, and
 * among day-parted ads, fewer parts come first.
 */
package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;

import java.util.Comparator;

class AdDayPartComparator implements Comparator<Object> {

	private IntegerComparator sizeComparator = new IntegerComparator();

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareDayParts((Ad)lhs, (Ad)rhs);
	}

	// day parted ads first but the fewer parts, the better
	public int compareDayParts(Ad lhs, Ad rhs) {
		// Example: 2 parts against 5 gives -1, so the ad with 2 parts sorts first; if only lhs is
		// empty, 1 puts it after rhs.
		if (!lhs.getDayParts().isEmpty() && !rhs.getDayParts().isEmpty()) {
			return sizeComparator.compareInts(Integer.valueOf(lhs.getDayParts().size()), Integer.valueOf(rhs.getDayParts().size()));
		} else
			if (lhs.getDayParts().isEmpty() && rhs.getDayParts().isEmpty()) {
			return 0;
		} else
			if (lhs.getDayParts().isEmpty()) {
			return 1;
		} else {
			return -1;
		}
	}

}
