/*
 * Drives periodic fetching of broadcast messages with a repeating AlarmManager alarm. The alarm's
 * PendingIntent broadcasts GET_BROADCAST_MESSAGES_ACTION back to this receiver, which registers
 * itself on the service when it is constructed. Each delivered alarm calls performHttpRefresh,
 * which starts a BroadcastMessageHttpThread unless one is still running. Construct it, call
 * scheduleBroadcastMessageRetrieval to arm the alarm, and call shutdown to cancel the alarm and
 * unregister the receiver.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BroadcastMessageHttpScheduler extends BroadcastReceiver {
	public static final String GET_BROADCAST_MESSAGES_ACTION = "com.bralatro.mcc.api.BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION";
	
	private MccService mService;
	private PendingIntent mGetBroadcastMessagesPendingIntent;
	private BroadcastMessageHttpThread mBroadcastMessageHttpThread = null;
	
	public BroadcastMessageHttpScheduler(MccService service) {
		mService = service;
		
		mService.registerReceiver(this, new IntentFilter(GET_BROADCAST_MESSAGES_ACTION));
		
        // The same request code 0 and action intent are used everywhere, so every cancel in this
        // class targets the same alarm.
        mGetBroadcastMessagesPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_BROADCAST_MESSAGES_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        
		// Remove any scheduled alarms
		AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		// Clears any alarm for this intent that was already armed before this instance existed, so
		// nothing fires until scheduling is requested.
		am.cancel(mGetBroadcastMessagesPendingIntent);
	}
	
	public void scheduleBroadcastMessageRetrieval(long initialDelay) {
		try {
			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first means repeated calls replace the schedule instead of stacking
			// alarms.
			am.cancel(mGetBroadcastMessagesPendingIntent);
			
			// One extra second is always added: an initialDelay of 0 fires about 1 s from now, and
			// the alarm then repeats every intervalDelay ms.
			long startTimeDelay = initialDelay+1000;
			long intervalDelay = MccServiceSettings.getBroadcastMessageInterval(mService);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTimeDelay, intervalDelay, mGetBroadcastMessagesPendingIntent);
			
			String startFireTime = BralatroTools.utcToTimestamp(System.currentTimeMillis() + startTimeDelay);
			BralatroTools.log(getClass().getName(), "Scheduling GET_BROADCAST_MESSAGES_ACTION alarm to fire @ " + startFireTime + " (" + (intervalDelay/1000) + "s)");
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			
			// Remove any scheduled alarms
			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mGetBroadcastMessagesPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// Kept in its own try block so that a failed alarm cancel does not prevent the unregister.
		try {
			// Remove the BroadcastReceiver
			mService.unregisterReceiver(this);
		} catch (Exception e) {
			// Ignore failures to unregister the receiver
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
		
		if (intent.getAction().equals(GET_BROADCAST_MESSAGES_ACTION)) {
	        performHttpRefresh();
		}
	}
	
	public void performHttpRefresh() {
		// The check relies on the thread's own flag, which is cleared only when run finishes, so
		// an alarm that arrives during a fetch is dropped instead of starting a second thread.
		if (mBroadcastMessageHttpThread == null || mBroadcastMessageHttpThread.isRunning() == false) {
			mBroadcastMessageHttpThread = new BroadcastMessageHttpThread(mService);
			mBroadcastMessageHttpThread.start();
		}
	}
}
