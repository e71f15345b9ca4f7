/*
 * Drives periodic quest downloads. The scheduler registers itself on the service for
 * GET_QUESTS_ACTION and owns the one PendingIntent that a repeating AlarmManager alarm fires. Each
 * received broadcast starts a QuestHttpThread unless the previous one is still running. The
 * constructor clears any alarm left for the same intent, scheduleQuestRetrieval arms it, and
 * shutdown cancels it and unregisters the receiver, so shutdown should be the last call.
 */
package com.bralatro.mcc.api.quest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class QuestHttpScheduler extends BroadcastReceiver {

	public final static String GET_QUESTS_ACTION = "com.bralatro.mcc.api.quest.GET_QUEST_MESSAGES_ACTION";
	
	private MccService mService;
	private QuestHttpThread mQuestHttpThread = null;
	private PendingIntent mGetQuestsPendingIntent;
	
	public QuestHttpScheduler(MccService service) {
		mService = service;
		
		mService.registerReceiver(this, new IntentFilter(QuestHttpScheduler.GET_QUESTS_ACTION));
		
		Intent intent = new Intent(QuestHttpScheduler.GET_QUESTS_ACTION);
		// Request code 0 with an equal intent yields the same PendingIntent each time, so this
		// cancel also removes an alarm armed by an earlier instance.
		mGetQuestsPendingIntent = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mGetQuestsPendingIntent);
	}
	
	public void scheduleQuestRetrieval(long delay) {
		try {
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mGetQuestsPendingIntent);
			// An extra second is added, so delay 0 first fires about 1000 ms from now and then
			// every refresh interval.
			delay += 1000;
			long interval = MccServiceSettings.getQuestRefreshInterval(mService);
			alarmManager.setRepeating(
					AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() + delay, 
					interval, 
					mGetQuestsPendingIntent);

			BralatroTools.log(getClass().getName(), "Scheduling GET_QUESTS_ACTION alarm " + 
							"to fire @ " + BralatroTools.utcToTimestamp(System.currentTimeMillis() + delay) + " (" + (interval/1000) + "s)");
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mGetQuestsPendingIntent);
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
		
		try {
			// A second unregister throws IllegalArgumentException, which is swallowed here.
			mService.unregisterReceiver(this);
		} catch (Exception ignore) {
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());

		if(intent.getAction().equals(GET_QUESTS_ACTION)) {
			performHttpRefresh();
		}
	}
	
	public void performHttpRefresh() {
		// A Thread cannot be restarted, so a fresh one is made whenever none exists or the last
		// has finished.
		if (mQuestHttpThread == null || !mQuestHttpThread.isRunning()) {
			mQuestHttpThread = new QuestHttpThread(mService);
			mQuestHttpThread.start();
		}
	}
}
