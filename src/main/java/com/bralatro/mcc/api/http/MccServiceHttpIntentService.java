/*
 * Runs one HTTP send pass on the IntentService worker thread and supplies the timing helpers the
 * scheduler uses to decide when the next pass is due. onHandleIntent reads two boolean extras,
 * refreshes settings through MccServiceSettings.updateSettings and then hands off to
 * MccServiceHttpThread.performHttpSending. The static isRunning flag is shared with callers
 * through isRunning(). Both timing helpers read the last_http_refresh_timestamp preference and
 * apply the same minimum interval.
 */
package com.bralatro.mcc.api.http;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceHttpIntentService extends IntentService {
	
	public static final String PERFORM_REGISTRATION_CHECK_ONLY_EXTRA = "perform_registration_check_only";
	public static final String IS_SCHEDULED_HTTP_REFRESH_EXTRA = "is_scheduled_http_refresh_extra";
	
	/**
	 * Static, so every instance shares it; it is set on entry and cleared after the try block, so
	 * an exception inside the pass still resets it.
	 */
	public static boolean isRunning = false;

    public MccServiceHttpIntentService() {
        super("MccServiceHttpIntentService");
    }
    
    public MccServiceHttpIntentService(String name) {
    	super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	try {
    		// Returning here skips the reset at the end of the method, so the flag stays owned by
    		// the pass that set it.
    		if (isRunning) {
    			return;
    		} else {
    			isRunning = true;
    		}
    		
    		boolean performRegistrationCheckOnly = intent.getBooleanExtra(PERFORM_REGISTRATION_CHECK_ONLY_EXTRA, false);
    		boolean isScheduled = intent.getBooleanExtra(IS_SCHEDULED_HTTP_REFRESH_EXTRA, false);
    		
    		BralatroTools.log(getClass().getName(), "Starting HTTP check intent service (regcheck=" + performRegistrationCheckOnly + ", scheduled=" + isScheduled + ") ...");
    	
        	// Update settings
    		MccServiceSettings.updateSettings(this);
    		
    		MccServiceHttpThread.performHttpSending(this, performRegistrationCheckOnly, isScheduled);

    	} catch (Exception e) {
    		BralatroTools.logException(getClass().getName(), e);
    	}
    	isRunning = false;
    }
    
    public static boolean isRunning() {
    	return isRunning;
    }
    
    public static boolean isNextScheduledCheckDue(Context context) {
    	try {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	long prev = prefs.getLong("last_http_refresh_timestamp", 0);
    		long sendingInterval = MccServiceSettings.getDataSendingIntervalDefault(context);
    		// Intervals under ten minutes are replaced by one hour, so a 300000 ms setting is
    		// treated as 3600000. A stored timestamp of 0 means nothing has been sent yet, and
    		// that counts as due.
    		if (sendingInterval < 600000L) sendingInterval = 3600000L;
    		long timeSinceLastSend = System.currentTimeMillis() - prev;
    		return (prev == 0 || timeSinceLastSend > sendingInterval);
    	} catch (Exception e) {	}
    	return false;
    }

    public static long getNextScheduledCheckTime(Context context) {
    	try {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	long prev = prefs.getLong("last_http_refresh_timestamp", 0);
    		long sendingInterval = MccServiceSettings.getDataSendingIntervalDefault(context);
    		if (sendingInterval < 600000L) sendingInterval = 3600000L;
    		long timeSinceLastSend = System.currentTimeMillis() - prev;
    		// The result is an absolute wall-clock time. With a two-hour interval (7200000), a
    		// last send 30 minutes ago gives now + 5400000, and a last send three hours ago gives
    		// now + min(3600000, 7200000), which is one hour. Elapsed time exactly equal to the
    		// interval matches neither branch and reaches the final return.
    		if (prev == 0 || timeSinceLastSend > sendingInterval) {
	    		// Never refreshed or overdue, so schedule the next check within an hour at most
	    		return System.currentTimeMillis() + Math.min(3600000L, sendingInterval);
	    	} else if (timeSinceLastSend < sendingInterval) {
	    		// Schedule the next check for the rest of the interval, at least a minute away
	    		return System.currentTimeMillis() + Math.max(60000L, sendingInterval - timeSinceLastSend);
	    	}
    	} catch (Exception e) {	}
    	// If all else fails, fall back to one day in milliseconds
    	return 86400000L;
    }

}
