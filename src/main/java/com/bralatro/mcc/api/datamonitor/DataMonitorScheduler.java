/*
 * Drives periodic data reports through AlarmManager alarms whose broadcasts come back to this same
 * receiver. The constructor registers for both actions and builds the one PendingIntent that every
 * set and cancel call uses. scheduleDataMonitor arms the first alarm at a time aligned to the
 * configured interval. Each alarm broadcast starts a report on the manager and re-arms the next
 * alarm, while the manual action starts a report and re-aligns the schedule. shutdown cancels the
 * alarm and unregisters the receiver.
 */
package com.bralatro.mcc.api.datamonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorScheduler extends BroadcastReceiver {

	public static final String START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.START_NEW_REPORT_ACTION";
	public static final String MANUAL_START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.MANUAL_START_NEW_REPORT_ACTION";
	private DataMonitorManager mDataMonitorManager;
	private Context mContext;
	/**
	 * Shared by every set and cancel call, so each cancel matches the alarm that was set.
	 */
	private PendingIntent mStartNewReportAction;

	public DataMonitorScheduler(Context context, DataMonitorManager dataMonitorManager) {
        mContext = context;
        mDataMonitorManager = dataMonitorManager;

		// Register broadcast receiver
		registerAppReceiver(new IntentFilter(START_NEW_REPORT_ACTION));
        registerAppReceiver(new IntentFilter(MANUAL_START_NEW_REPORT_ACTION));
		
		// Build report intent to be used with AlarmManager
		Intent intentStartNewReport = new Intent(START_NEW_REPORT_ACTION);
        intentStartNewReport.putExtra("package_name", mContext.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
		// construction, so the cancel that follows clears any alarm left pending from an earlier
		// instance.
		mStartNewReportAction = PendingIntent.getBroadcast(mContext, 0, intentStartNewReport, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mStartNewReportAction);
	}

	// Register this receiver so that it only gets broadcasts from this app where the platform allows it.
	// API level 33 is TIRAMISU, flag value 4 is Context.RECEIVER_NOT_EXPORTED.
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(this, filter, 4);
		} else {
			mContext.registerReceiver(this, filter);
		}
	}

    // Schedule the first data report, aligned to the data monitor interval
	public void scheduleDataMonitor() {
		AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		if (alarmMgr != null) {
            alarmMgr.cancel(mStartNewReportAction);

			final long interval = MccServiceSettings.getDataMonitorInterval(mContext);
            BralatroTools.log(getClass().getName(), "Scheduling first data report, interval " + (interval / 1000) + "s");
            // The current time and the interval go to syncTime to get the first trigger time.
            scheduleNextDataReport(BralatroTools.syncTime(BralatroTools.currentTimeMillis(), interval));
		}
	}
	
	// Schedule the next data report
	private void scheduleNextDataReport(long time) {
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Clearing first keeps at most one report alarm pending.
            alarmManager.cancel(mStartNewReportAction);

            BralatroTools.log(getClass().getName(), "Next data report scheduled at "
                    + BralatroTools.utcToTimestamp(time));

            // Value of 0 means RTC_WAKEUP. Using current system clock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Lets the alarm fire even while the device is idle in Doze.
                alarmManager.setAndAllowWhileIdle(0, time, mStartNewReportAction);
            } else {
                alarmManager.set(0, time, mStartNewReportAction);
            }
        }
	}

	// Unschedule the data monitor
	public void shutdown() {
		// Separate try blocks let unregistering still run if cancelling fails, and make a repeated
		// shutdown harmless.
		try {
			// Remove intent
			((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mStartNewReportAction);
		} catch (Exception e) {
		}
		
		try {
			// Unregister receiver
			mContext.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// A null action throws here and is caught below, so it is only logged.
			if (action.equals(START_NEW_REPORT_ACTION) || action.equals(MANUAL_START_NEW_REPORT_ACTION)) {
                String intentPackageName = intent.getStringExtra("package_name");
                String ourPackageName = context.getPackageName();
                // Only a different, non-null package name is rejected: an extra of "com.other" is
                // ignored, while a missing extra still runs the report.
                if (intentPackageName != null && !ourPackageName.equals(intentPackageName)) {
                    BralatroTools.logWarning(getClass().getName(),
                            "Received " + intent.getAction() + " from foreign package "
                                    + intentPackageName + ", ignoring");
                } else {
                    mDataMonitorManager.startNewReport();

                    // A manual trigger re-aligns the schedule instead of counting from now.
                    if (action.equals(MANUAL_START_NEW_REPORT_ACTION)) {
                        scheduleDataMonitor();
                    } else {
                        // The next alarm counts from when this broadcast is handled. For example,
                        // with a 900000 ms interval it fires 15 minutes later, so handling delays
                        // add up over time.
                        scheduleNextDataReport(BralatroTools.currentTimeMillis() + MccServiceSettings.getDataMonitorInterval(context));
                    }
                }
			}
		} catch (Exception e) {
			// Safety net
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
