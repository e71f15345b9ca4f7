/*
 * Drives periodic quest achievement downloads for the service. It registers itself as a broadcast
 * receiver for one action, sets a repeating AlarmManager alarm that broadcasts that action, and on
 * each broadcast starts an AchievementHttpThread unless the previous one still reports running.
 * The constructor must run first, because it registers the receiver and builds the PendingIntent.
 * scheduleQuestRetrieval then arms the alarm, and shutdown cancels it and unregisters.
 */
package com.bralatro.mcc.api.quest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public class AchievementHttpScheduler extends BroadcastReceiver
{
	// get achievements alarm
	public static final String GET_ACHIEVEMENTS_ACTION = "com.bralatro.mcc.api.quest.GET_ACHIEVEMENTS_ACTION"; 
	
	private MccService mService = null;
	private PendingIntent mGetAchievementsPendingIntent;
	private AchievementHttpThread mAchievementHttpThread = null;
	
	public AchievementHttpScheduler(MccService service)
	{
		mService = service;
		
		// add ourselves as a broadcast receiver of alarms
		mService.registerReceiver(this, new IntentFilter(GET_ACHIEVEMENTS_ACTION));
		
		// prepare new quest retrieval repeat-alarm
		mGetAchievementsPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_ACHIEVEMENTS_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// cancel existing alarm
		AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		// Cancelling with an equivalent PendingIntent clears any alarm left by an earlier
		// scheduler, so nothing fires until scheduleQuestRetrieval is called.
		alarmManager.cancel(mGetAchievementsPendingIntent);
	}
	
	public void scheduleQuestRetrieval(long delayInMilliseconds)
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mGetAchievementsPendingIntent);
			long start = delayInMilliseconds + 1000; // requested delay plus 1s
			long repeatIntervalInMilliseconds = 10000;
			// The first fire is the current wall-clock time plus the delay plus 1 s, and later
			// fires follow every 10 s. For example, a 5000 ms delay fires 6 s from now, then at 16
			// s, 26 s and so on. RTC_WAKEUP wakes the device for each one.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + start, repeatIntervalInMilliseconds, mGetAchievementsPendingIntent);
			String nextFireTimestamp = BralatroTools.utcToTimestamp(System.currentTimeMillis() + start);
			BralatroTools.log(getClass().getName(), "Scheduling GET_QUESTS_ACTION alarm to fire @ " + nextFireTimestamp + " " + "(" + (repeatIntervalInMilliseconds / 1000) + "s)");
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown()
	{
		try
		{
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mGetAchievementsPendingIntent);
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
		
		try
		{
			// Unregistering throws if the receiver is not registered, for example on a second
			// shutdown call, so that exception is ignored.
			mService.unregisterReceiver(this);
		}
		catch (Exception ex)
		{
			
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
		
		if (intent.getAction().equals(GET_ACHIEVEMENTS_ACTION))
		{
			performHttpRefresh();
		}
	}
	
	public void performHttpRefresh()
	{
		// Only one fetch thread runs at a time, and a broadcast that arrives while it is busy is
		// dropped rather than queued.
		if (mAchievementHttpThread == null || !mAchievementHttpThread.isRunning())
		{
			mAchievementHttpThread = new AchievementHttpThread(mService);
			mAchievementHttpThread.start();
		}
	}
}
