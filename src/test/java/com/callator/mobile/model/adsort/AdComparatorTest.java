package com.callator.mobile.model.adsort;

import static org.junit.Assert.assertEquals;

import com.callator.mobile.model.Ad;
import com.callator.mobile.model.DayPart;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The order ads are offered in: priority, views still needed per day left, day parting, views
 * today, type, id.
 */
public class AdComparatorTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private static Ad ad(long id, int frequency, int daysLeft) {
        Ad ad = new Ad();
        ad.setAdId(id);
        ad.setAdFrequency(frequency);
        ad.setViewedToday(0); // boxed as the DAO reads it
        ad.setAdEnd(new Date(System.currentTimeMillis() + daysLeft * DAY + DAY / 2));
        return ad;
    }

    private static List<Long> sortedIds(Ad... ads) {
        List<Ad> list = new ArrayList<Ad>(Arrays.asList(ads));
        Collections.sort(list, new AdComparator());
        List<Long> ids = new ArrayList<Long>();
        for (Ad ad : list) {
            ids.add(ad.getAdId());
        }
        return ids;
    }

    @Test
    public void priorityThenViewsNeededPerDayLeft() {
        Ad priority = ad(1, 0, 9);
        priority.setPriority(true);
        Ad endingSoon = ad(2, 6, 2);    // 6 views over 3 days: 2 a day
        Ad endingLater = ad(3, 6, 5);   // 1 a day
        assertEquals(Arrays.asList(1L, 2L, 3L), sortedIds(endingLater, endingSoon, priority));
    }

    @Test
    public void onEqualScoresFewerDayPartsThenFewerViewsTodayThenTypeThenId() {
        Ad onePart = ad(5, 2, 1);
        onePart.setDayParts(Arrays.asList(new DayPart()));
        Ad twoParts = ad(4, 2, 1);
        twoParts.setDayParts(Arrays.asList(new DayPart(), new DayPart()));
        Ad seenToday = ad(1, 2, 1);
        seenToday.setViewedToday(1);
        Ad image = ad(3, 2, 1);
        image.setAdType("image");
        Ad banner = ad(6, 2, 1);
        banner.setAdType("banner");
        Ad untyped = ad(2, 2, 1);
        assertEquals(Arrays.asList(5L, 4L, 6L, 3L, 2L, 1L), sortedIds(seenToday, untyped, image, banner, twoParts, onePart));
    }
}
