package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Calendar;

public class WaitUntil extends BaseTest {
	
	private String mTimeOfDayString;
	private String mDayOfWeekString;
	private String mDateString;
	private String mWaitUntilString;

	/**
	 * TimeOfDay string is in the format hh:mm:ss
	 */
	public void setTimeOfDay(String value) {
		// Null or empty text is stored as the marker "Invalid", which getWaitUntilDuration treats
		// as unset.
		try {
			if (value!=null && value.length()!=0) {
				mTimeOfDayString = value;
			} else {
				mTimeOfDayString = "Invalid";
			}
		} catch (Exception e) {
			mTimeOfDayString = "Invalid";
		}
		
	}
	
	/**
	 * DayOfWeek string is the English day name, e.g. monday
	 */
	public void setDayOfWeek(String value) {
		try {
			if (value!=null && value.length()!=0) {
				mDayOfWeekString = value;
			} else {
				mDayOfWeekString = "Invalid";
			}
		} catch (Exception e) {
			mDayOfWeekString = "Invalid";
		}
	}
	
	/**
	 * Date string is in the format yyyy-MM-dd
	 */
	public void setDate(String value) {
		try {
			if (value!=null && value.length()!=0) {
				mDateString = value;
			} else {
				mDateString = "Invalid";
			}
		} catch (Exception e) {
			mDateString = "Invalid";
		}
	}
	
	public String getTimeOfDay() {
		return mTimeOfDayString;
	}
	
	public String getDayOfWeek() {
		return mDayOfWeekString;
	}
	
	public String getDate() {
		return mDateString;
	}
	
	/**
	 * The string is only filled in as a side effect of getWaitUntilDuration. When that returns -1,
	 * the string can be null or left over from an earlier call.
	 */
	public String getWaitUntilString() {
		getWaitUntilDuration();
		return mWaitUntilString;
	}
	
	public long getWaitUntilDuration() {
		/*
		 * Waits until the given time of day, optionally on a given date
		 * or on the next given day of the week.
		 * Without a date or day, a time already passed today
		 * means the same time tomorrow.
		 */
		Calendar cal = Calendar.getInstance();
		// The calendar keeps the current milliseconds, because only the hour, minute and second
		// are overwritten below.
		long currentTimeMS = cal.getTimeInMillis();
		long waitUntilMs = -1;
		
		// With no valid time of day, nothing is computed and the method returns -1, whatever the
		// date or day is.
		if (mTimeOfDayString!=null && !mTimeOfDayString.equalsIgnoreCase("Invalid")) {
			// valid time of day string, parse
			String[] timeStrings = mTimeOfDayString.split(":");
			// Any time with fewer than three ":" parts gives -1. Parts that are not numbers make
			// Integer.parseInt throw NumberFormatException.
			if (timeStrings==null || timeStrings.length<3) {
				return waitUntilMs;
			}
			int hour = Integer.parseInt(timeStrings[0]);
			int minute = Integer.parseInt(timeStrings[1]);
			int second = Integer.parseInt(timeStrings[2]);
			
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
			
			int systemTargetDay = -1;
			// A date takes priority over a day of week. A date with fewer than three "-" parts
			// falls through to the time-only branch, and the day of week is then ignored.
			if (mDateString!=null && !mDateString.equalsIgnoreCase("Invalid")) {
				String[] dateString = mDateString.split("-");
				if (dateString!=null && dateString.length>=3) {
					int year = Integer.parseInt(dateString[0]);
					int month = Integer.parseInt(dateString[1]);
					int day = Integer.parseInt(dateString[2]);
					cal.set(year, month-1, day); // month is from zero in java sdk
					waitUntilMs = cal.getTimeInMillis() - currentTimeMS;
					
					if (waitUntilMs>0) {
						mWaitUntilString = BralatroTools.utcToPrettyTimestamp(cal.getTimeInMillis());
						return waitUntilMs;
					} else {
						// A date that has already passed is never moved forward, and
						// mWaitUntilString is not updated.
						return -1; // if it's a date then we don't do next some day
					}
				}
			} else if (mDayOfWeekString!=null && !mDayOfWeekString.equalsIgnoreCase("Invalid")) {
				systemTargetDay = systemDay(mDayOfWeekString);
			}
			
			if (systemTargetDay>0) {
				// validate hour of day on the system day specified
				int currentDay = cal.get(Calendar.DAY_OF_WEEK);
				
				// Adding 7 keeps the difference positive before the modulo. For a target of Monday
				// (2) on a Wednesday (4): (9 - 4) % 7 = 5 days ahead.
				systemTargetDay += 7;
				// When the target is today, the result is (7 % 7) = 0, so the time is kept for
				// today.
				cal.add(Calendar.DAY_OF_WEEK, (systemTargetDay - currentDay) % 7);
				
				waitUntilMs = cal.getTimeInMillis() - currentTimeMS;
				// this is in the past, add seven days
				if (waitUntilMs<0) {
					// This applies when the target is today but the time has already passed. An
					// exact match of 0 ms is not moved forward.
					cal.add(Calendar.DAY_OF_WEEK, 7);
				}
				waitUntilMs = cal.getTimeInMillis() - currentTimeMS;
				mWaitUntilString = BralatroTools.utcToPrettyTimestamp(cal.getTimeInMillis());
			} else {
				waitUntilMs = cal.getTimeInMillis() - currentTimeMS;
				// For example, at 12:13:23 a target of 12:13:14 gives a negative wait, so the
				// result becomes 12:13:14 tomorrow. A wait of exactly 0 is also moved forward a
				// day.
				if (waitUntilMs<=0) {
					// the expected event has already happened
					// for example the time could be 12:13:23 now 
					// but the test says wait until 12:13:14
					// we add one day as the user condition is "wait until"
					cal.add(Calendar.HOUR_OF_DAY, 24);
					waitUntilMs = cal.getTimeInMillis() - currentTimeMS;
				}
				mWaitUntilString = BralatroTools.utcToPrettyTimestamp(cal.getTimeInMillis());
			}
		} 
		
		return waitUntilMs;
	}
	
	/**
	 * Return the system constant DAY_OF_WEEK index
	 */
	private int systemDay(String dayString) {
		// An unknown or null name gives -1, and the caller then waits by time of day only.
		int retVal = -1;
		if (dayString!=null) {
			// The calendar day of week is 1 for sunday
			if (dayString.equalsIgnoreCase("sunday")) {
				retVal = Calendar.SUNDAY;
			} else if (dayString.equalsIgnoreCase("monday")) {
				retVal = Calendar.MONDAY;
			} else if (dayString.equalsIgnoreCase("tuesday")) {
				retVal = Calendar.TUESDAY;
			} else if (dayString.equalsIgnoreCase("wednesday")) {
				retVal = Calendar.WEDNESDAY;
			} else if (dayString.equalsIgnoreCase("thursday")) {
				retVal = Calendar.THURSDAY;
			} else if (dayString.equalsIgnoreCase("friday")) {
				retVal = Calendar.FRIDAY;
			} else if (dayString.equalsIgnoreCase("saturday")) {
				retVal = Calendar.SATURDAY;
			}
		}
		return retVal;
	}

}
