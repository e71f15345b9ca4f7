package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;
import com.callator.mobile.utils.Clock;

import java.util.Comparator;

/**
 * Orders ads by score, then day parting (only when both have the same viewed-today state),
 * then viewing history, then ad type and finally ad id.
 */
public class AdComparator implements Comparator<Object> {

	private Clock dateRankCalculator = new Clock();

	private AdDayPartComparator dayPartComparator = new AdDayPartComparator();
	private ViewedTodayComparator viewedTodayComparator = new ViewedTodayComparator();
	private AdTypeComparator adTypeComparator = new AdTypeComparator();
	private AdIdComparator adIdComparator = new AdIdComparator();

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareAds((Ad) lhs, (Ad) rhs);
	}

	/**
	 * Each later step runs only when the earlier ones tie, so ad id breaks any remaining tie.
	 */
	public int compareAds(Ad lhs, Ad rhs) {
		// 1. score
		int score = new AdScoreComparator(dateRankCalculator).compareScores(lhs, rhs);
		if (score == 0) {
			// 2. viewed/not-viewed (decides day part comparison)
			if (lhs.getViewedToday() == rhs.getViewedToday()) {
				// 3. day parting
				score = dayPartComparator.compareDayParts(lhs, rhs);
				// A day part result wins over viewing history, ad type and id.
				if (score != 0) {
					return score;
				}
			}
			// 4. viewed before
			score = viewedTodayComparator.compareViewedToday(lhs, rhs);
			if (score == 0) {
				// 5. ad type
				score = adTypeComparator.compareAdTypes(lhs, rhs);
				if (score == 0) {
					// 6. ad id
					score = adIdComparator.compareAdIds(lhs, rhs);
				}
			}
		}

		return score;
	}

}
