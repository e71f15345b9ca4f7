package com.callator.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic and formatting.
 */
public final class DateUtils {

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private DateUtils() {
    }

    /**
     * @return true if both dates fall on the same calendar day in the default time zone; false if
     *         either is null.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return 0:00 UTC of the day the given epoch milliseconds fall on.
     */
    public static long startOfUtcDay(long millis) {
        return Math.floorDiv(millis, DAY_MILLIS) * DAY_MILLIS;
    }

    public static long addDays(long millis, int days) {
        return millis + days * DAY_MILLIS;
    }

    /**
     * @return the date as yyyy-MM-ddTHH:mm:ss.SSSZ in UTC, the form TextUtils2.parseIso8601 reads.
     */
    public static String toIsoString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @return whole days passed from the given date to the clock's now.
     */
    public static long daysSince(Clock clock, Date date) {
        return (clock.now().getTime() - date.getTime()) / DAY_MILLIS;
    }
}
