/*
 * Keeps the last dialed number and a per-day phone-call counter in the shared settings table. The
 * counter resets lazily: reading and incrementing both first compare the stored last-call time
 * with the current day and write 0 if the days differ. Each increment records the call time, so
 * the count survives later checks made on the same day.
 */
package com.callator.mobile.sdk.dao;

import android.content.Context;

import com.callator.mobile.utils.Clock;
import com.callator.mobile.utils.DateUtils;
import com.callator.mobile.utils.log.Logger2;

import java.util.Date;

public class CallsSettingsDao extends SettingsDao {

    /**
     * Last called phone number.
     */
    private static final String lastCallNumberKey = "LAST_CALL_NUMBER";

    private static final String TAG4 = CallsSettingsDao.class.getSimpleName();

    /**
     * Creates the settings DAO.
     * 
     * @param context The context.
     */
    public CallsSettingsDao(Context context) {
        super(context);
    }

    public String getLastNumber() {
        // Returns null when no number is stored.
        return getString(lastCallNumberKey, null);
    }

    public void setLastNumber(String number) {
        putString(lastCallNumberKey, number);
    }
    

    /**
     * Phone calls daily (for today) counter
     */
    private static final String phoneCallDailyCountKey = "PHONE_CALL_DAILY_COUNT";
    
    public void incrementPhoneCallDailyCount() {

        clearPhoneCallDailyCountIfNeeded();
        
        // This must run after the rollover check, which reads the previous call time. Recording
        // now before the check would always skip the reset.
        setLastPhoneCallDateTime(new Date());
        
        incrementAndGet(phoneCallDailyCountKey);
    }
    
    public int getPhoneCallDailyCount() {

        clearPhoneCallDailyCountIfNeeded();
        
        return getInt(phoneCallDailyCountKey, 0);
    }    
    
    private void clearPhoneCallDailyCountIfNeeded() {
        Clock clock = new Clock();
        Date lastTime = getLastPhoneCallDateTime();
        if (!DateUtils.isSameDay(clock.now(), lastTime)) {
            Logger2.debug(TAG4, "resetPhoneCallDailyCountIfNeeded: not today");
            // reset
            putInt(phoneCallDailyCountKey, 0); 
        }
    }    
    
    /**
     * Time of the last phone call.
     */
    private static final String lastPhoneCallDateTimeKey = "LAST_PHANE_CALL_DATE_TIME";
    
    private Date getLastPhoneCallDateTime() {

        // An unset time becomes new Date(0), a day in 1970, so the first check on a fresh install
        // resets the counter to 0.
        long value = getLong(lastPhoneCallDateTimeKey, 0);

        return new Date(value);
    }    
    
    private void setLastPhoneCallDateTime(Date value) {
        putLong(lastPhoneCallDateTimeKey, value.getTime());
    }        
}
