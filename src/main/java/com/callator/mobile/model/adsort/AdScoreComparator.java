package com.callator.mobile.model.adsort;

import com.callator.mobile.model.Ad;
import com.callator.mobile.utils.Clock;

import java.util.Calendar;

/**
 * Priority ads first; then the ad that still needs the most views per remaining day, so that ads
 * close to their end reach their frequency.
 */
class AdScoreComparator {

    private final Clock clock;

    AdScoreComparator(Clock clock) {
        this.clock = clock;
    }

    int compareScores(Ad lhs, Ad rhs) {
        int priority = Boolean.compare(isPriority(rhs), isPriority(lhs));
        if (priority != 0) {
            return priority;
        }
        Calendar now = clock.getCalendar();
        return Double.compare(score(rhs, now), score(lhs, now));
    }

    private static boolean isPriority(Ad ad) {
        return Boolean.TRUE.equals(ad.getPriority());
    }

    /**
     * Views left divided by the days left counting today, e.g. 6 views left over 2 more days
     * score 2.
     */
    private static double score(Ad ad, Calendar now) {
        int frequency = ad.getAdFrequency() == null ? 0 : ad.getAdFrequency();
        return (double) (frequency - ad.getViewed()) / (ad.getAdDaysLeft(now) + 1);
    }
}
