package com.callator.mobile.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Source of the current time, so that time-dependent rules can be given a fixed time.
 */
public class Clock {

    public Date now() {
        return new Date();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now());
        return calendar;
    }
}
