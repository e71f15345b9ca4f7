/*
 * Records a route: a Route collects points taken from the service's state, triggered by repeating
 * alarms, by service change broadcasts and by automated speed tests. Recording moves between idle,
 * recording and paused through startRecording, pauseRecording, resumeRecording and stopRecording,
 * with mIsRecording and mIsPaused holding that state. Each transition arms or cancels three
 * one-shot alarms (snapshot, speed test, route end), the location refresh and the wake lock. The
 * single receiver mUpdateReceiver turns alarms and change broadcasts into points, speed tests or
 * the end of the route, and re-arms the repeating alarms each time they fire. Speed test results
 * arrive through the listener callbacks and are held in fields until the whole test ends; they are
 * then added as a route point and can also be queued as a separate event. A broadcasting stop
 * queues and saves the route and reports why it ended, including stops from the low-battery and
 * screen-off monitors.
 */
package com.bralatro.mcc.api.routetracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListerner2;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONArray;

/**
 * The constructor registers this instance as the listener of its speed test and location managers,
 * so every callback below runs against the state of the current route.
 */
public class RouteTrackerManager implements SpeedTestManagerListerner2, BralatroLocationManagerListener {

	/**
	 * Sentinel maximum duration, equal to Integer.MAX_VALUE. When a route's limit equals it, no
	 * route-end alarm is armed, so the route ends only by a stop, a pause or a monitor.
	 */
	public final static long ROUTE_DURATION_FOREVER = 2147483647L;

	/**
	 * Sent as local broadcasts. The point action carries the RoutePoint in ROUTE_POINT_EXTRA. The
	 * finished action carries ROUTE_UID_EXTRA and, when sent from stopRecording,
	 * ROUTE_STOP_REASON_EXTRA as well.
	 */
	public final static String ROUTE_POINT_RECORDED_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED";
	public final static String ROUTE_FINISHED_AUTOMATICALLY_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY";

	/**
	 * Sent as a global broadcast, and only while mDisplayNotifications is set. It carries
	 * EXTRA_ROUTE_REMAINING, EXTRA_ROUTE_PAUSED, or EXTRA_ROUTE_FINISHED with the stop reason.
	 */
	public final static String ROUTE_REFRESH_NOTIFICATION = "com.bralatro.mcc.api.routetracker.REFRESH_NOTIFICATION";

	/**
	 * Alarm actions, each delivered to mUpdateReceiver through its own PendingIntent. All three
	 * PendingIntents use request code 0 and differ only by action, which keeps them distinct, so
	 * cancelling one leaves the others armed.
	 */
	private final static String TAKE_STATE_SNAPSHOT_ACTION = "com.bralatro.mcc.api.routetracker.TAKE_STATE_SNAPSHOT";
	private final static String END_ROUTE_ACTION = "com.bralatro.mcc.api.routetracker.END_ROUTE";
	private final static String START_SPEEDTEST_ACTION = "com.bralatro.mcc.api.routetracker.START_SPEEDTEST";

	/**
	 * Local broadcasts that mirror the speed test callbacks below. The finished action is sent
	 * both after a complete test and from testError.
	 */
	public final static String ROUTE_SPEEDTEST_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED";
	public final static String ROUTE_SPEEDTEST_DL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED";
	public final static String ROUTE_SPEEDTEST_DL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED";
	public final static String ROUTE_SPEEDTEST_UL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED";
	public final static String ROUTE_SPEEDTEST_UL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED";
	public final static String ROUTE_SPEEDTEST_PING_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED";
	public final static String ROUTE_SPEEDTEST_PING_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED";
	public final static String ROUTE_SPEEDTEST_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED";

	public final static String ROUTE_POINT_EXTRA = "point";

	public final static String EXTRA_ROUTE_REMAINING = "route_remaining";
	public final static String EXTRA_ROUTE_PAUSED = "route_paused";
	public final static String EXTRA_ROUTE_FINISHED = "route_finished";
	public final static String ROUTE_STOP_REASON_EXTRA = "route_stop_reason";

	/**
	 * Reported in ROUTE_STOP_REASON_EXTRA and by getRouteStoppageReason. MANUAL is restored at
	 * each start and stays in place after a stop that does not broadcast.
	 */
	public final static int ROUTE_STOP_REASON_TIMEOUT = 0;
	public final static int ROUTE_STOP_REASON_LOW_BATTERY = 1;
	public final static int ROUTE_STOP_REASON_SCREEN_OFF = 2;
	public final static int ROUTE_STOP_REASON_BACKGROUND_COLLECTION_DISABLED = 3;
	public final static int ROUTE_STOP_REASON_MANUAL = -1;

	/**
	 * Compared directly against BatteryManager.EXTRA_LEVEL. Level 10 while discharging stops the
	 * route; level 11, or any level while charging, does not.
	 */
	public final static int ROUTE_STOP_BATTERY_THRESHOLD = 10;

	public final static String ROUTE_UID_EXTRA = "route_uid";
	public final static String ROUTE_SPEEDTEST_UID_EXTRA = "speedtest_uid";

	public final static String ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA = "dl_error_code";
	public final static String ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA = "ul_error_code";
	public final static String ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA = "ping_error_code";

	public final static String ROUTE_SPEEDTEST_DL_SPEED_EXTRA = "download_speed";
	public final static String ROUTE_SPEEDTEST_UL_SPEED_EXTRA = "upload_speed";

	public final static String ROUTE_SPEEDTEST_PING_JITTER_EXTRA = "ping_jitter";
	public final static String ROUTE_SPEEDTEST_PING_SPEED_EXTRA = "ping_speed";

	private MccService mService = null;

	/**
	 * Created lazily by the first call that needs them, then reused. Every arming call cancels the
	 * earlier alarm first, so at most one alarm of each action is pending.
	 */
	private PendingIntent mTakeSnapshotPendingIntent = null;
	private PendingIntent mEndRoutePendingIntent = null;
	private PendingIntent mSpeedTestPendingIntent = null;

	/**
	 * Last route started or restored. It stays set after stopRecording, but getRoute exposes it
	 * only while recording.
	 */
	private Route mRoute = null;
	/**
	 * The two flags give three states: idle (false, false), recording (true, false) and paused
	 * (true, true). stopRecording returns both to false.
	 */
	private boolean mIsRecording = false;
	private boolean mIsPaused = false;
	/**
	 * When true, the route-end alarm pauses the route instead of stopping and queueing it.
	 */
	private boolean mPauseAtRouteEnd = false;

	/**
	 * When true, each finished or failed automated speed test is also queued as a separate event
	 * by prepareSpeedtestReport.
	 */
	private boolean mAddSpeedtestsAsMarkedEvents = false; 

	private int mRouteStoppageReason = ROUTE_STOP_REASON_MANUAL; 

	private SpeedTestManager mSpeedTestManager;

	/**
	 * Setup from the latest startRecording. The receiver, setTag and startSpeedTest read its
	 * trigger mask and intervals. A stop does not clear it.
	 */
	private RouteTrackerSetup mCurrentSetup = null;

	/**
	 * Created by startRecording when the permission is granted. A pause releases it and a resume
	 * reacquires the same instance.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	//for a speed test we must store this values until all tests are completed.
	private String mDownloadErrorCode = SpeedTestManager.ERROR_CODES[5];
	/**
	 * startSpeedTest resets these codes to ERROR_CODES[5]. Each becomes ERROR_CODES[0] when its
	 * test starts, or the failing result's code in testError. The final values are what the
	 * broadcasts and the report carry.
	 */
	private String mUploadErrorCode = SpeedTestManager.ERROR_CODES[5];
	private String mPingErrorCode = SpeedTestManager.ERROR_CODES[5];
	private long mDownloadSpeedAvgFinal = 0;
	private long mDownloadSpeedMaxFinal = 0;
	private long mDownloadSize = 0;
	private long mDownloadDuration = 0;
	private int  mDownloadNetworkType = 0;
	private long mUploadSpeedAvgFinal = 0;
	private long mUploadSpeedMaxFinal = 0;
	private long mUploadSize = 0;
	private long mUploadDuration = 0;
	private int  mUploadNetworkType = 0;
	private long mPingSpeedFinal = 0;
	private long mPingJitter = 0;
	private String mDownloadUrl;
	private String mUploadUrl;
	private String mPingUrl;
	private boolean mDownloadMultithreaded = false;
	private JSONArray mDownloadSamplePoints = null;
	private JSONArray mUploadSamplePoints = null;

	/**
	 * Passed as the filtering flag to the addPoint calls made here.
	 */
	private boolean mPerformSignalFiltering = true;

	private boolean mDisplayNotifications = false; 

	/**
	 * Each monitor exists only between its start and stop calls, and stopRecording always stops
	 * both.
	 */
	private RouteBatteryMonitor mRouteBatteryMonitor = null;

	private RouteScreenMonitor mRouteScreenMonitor = null;

	private BralatroLocationManager mRouteTrackerLocationManager = null;

	/**
	 * From here on, speed test and location callbacks can reach this instance, even before any
	 * route starts.
	 */
	public RouteTrackerManager(MccService service) {

		mService = service;

		mRoute = null;

		mSpeedTestManager = new SpeedTestManager(mService, this);

		mRouteTrackerLocationManager = new BralatroLocationManager(mService);
		mRouteTrackerLocationManager.setListener(this);

	}

	/**
	 * Returns null while idle even though mRoute still holds the last stopped route. A paused
	 * route is still returned.
	 */
	public Route getRoute() {
		if (mIsRecording)
			return mRoute;
		else
			return null;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	public int getRouteStoppageReason() {
		return mRouteStoppageReason; 
	}

	/**
	 * Unlike getRoute, this also reads a stopped route, so it reports the last route's duration
	 * until a new one replaces it. It returns 0 only before any route exists.
	 */
	public long getRouteElapsedDuration() {
		if (mRoute!=null) {
			return mRoute.getElapsedDuration();
		}
		return 0;
	}

	/**
	 * A tag that differs from the current one, ignoring case, restarts the speed test schedule.
	 * The pending speed test alarm is cancelled and, when speed tests are enabled, re-armed 5000
	 * ms from now. The same tag, ignoring case, leaves the schedule alone. This relies on
	 * mCurrentSetup having been set by startRecording.
	 */
	public void setTag(String tag) {
		if (mRoute != null) {
			if (!tag.equalsIgnoreCase(mRoute.getTag())) {
				mRoute.setTag(tag);
				AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
				if (mSpeedTestPendingIntent == null) {
					mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					am.cancel(mSpeedTestPendingIntent);
				}
				if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
					BralatroTools.log(getClass().getName(), "Scheduling automated speed test");
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, mSpeedTestPendingIntent);
				}
			}
			mRoute.setTag(tag);
		}
	}

	public RouteTrackerSetup getCurrentSettings() {
		return mCurrentSetup;
	}

	/**
	 * While paused, only the route's limit changes, and resumeRecording later arms the end alarm
	 * from the remaining time. While running, the end alarm is cancelled, then re-armed for the
	 * remaining time unless the new limit is ROUTE_DURATION_FOREVER. Exceptions are dropped.
	 */
	public void setMaximumDuration(long duration) {
		try {
			if (mIsRecording) {
				mRoute.setMaxDuration(duration);
				if (!mIsPaused) {
					AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
					if (mEndRoutePendingIntent == null) {
						mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						am.cancel(mEndRoutePendingIntent);
					}
					if (duration != ROUTE_DURATION_FOREVER) {
						Log.i(getClass().getName(), "Stopping route in " + mRoute.getRemainingTime() + " ms");
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mRoute.getRemainingTime(), mEndRoutePendingIntent);
					}
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Restarts location, reacquires the wake lock if one exists, re-arms the three alarms from now
	 * and records a point with a data refresh.
	 */
	public boolean resumeRecording(String tag) {
		// Resuming only makes sense for a route that is recording and paused. In every other state
		// the method returns false and changes nothing. A setup is also needed to reschedule the alarms.
		if (mIsRecording && mIsPaused && mCurrentSetup != null) {
			mIsPaused = false;
			mRoute.resumeRoute();
			mRoute.setTag(tag);
			try {
				// Only reacquires a lock that startRecording created. Without the permission there
				// is none, and the route runs without it.
				if (mWakeLock != null && !mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
			} catch (Throwable th) {
			}
			startLocationRefresh();

			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			// Cancelling before arming means a resume never leaves a stale alarm of the same
			// action pending.
			if (mTakeSnapshotPendingIntent == null) {
				mTakeSnapshotPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(TAKE_STATE_SNAPSHOT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mTakeSnapshotPendingIntent);
			}
			if (mSpeedTestPendingIntent == null) {
				mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mSpeedTestPendingIntent);
			}
			if (mEndRoutePendingIntent == null) {
				mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mEndRoutePendingIntent);
			}

			if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);
			}

			if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
				// The first speed test after a resume runs after 5000 ms, not after
				// speedtestInterval; the receiver spaces the later ones by the interval.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, mSpeedTestPendingIntent);
			}

			// The end alarm uses the route's remaining time, not its full limit.
			if (mRoute.getMaxDuration() != ROUTE_DURATION_FOREVER) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mRoute.getRemainingTime(), mEndRoutePendingIntent);
			}

			// Marks the resume with a timer-triggered point and refreshes the data collector.
			takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, true);

			return true;
		}



		return false;
	}

	/**
	 * Convenience overload for a route with no floors and no basement.
	 */
	public boolean startRecording(String name, RouteTrackerSetup settings, String tag, long maxDuration, boolean pauseAtRouteEnd) {
		return startRecording(name, settings, tag, maxDuration, pauseAtRouteEnd, 0, false);
	}

	/**
	 * Returns false while actively recording. From paused, the new setup and pauseAtRouteEnd
	 * replace the old ones and resumeRecording continues the same route, so name, maxDuration and
	 * the floor values are ignored in that case.
	 */
	public boolean startRecording(String name, RouteTrackerSetup settings, String tag, long maxDuration, boolean pauseAtRouteEnd, int numFloors, boolean hasBasement) {
		if (mIsRecording && !mIsPaused) {
			return false;
		}
		// Reset here so a route that later stops without broadcasting reports MANUAL.
		mRouteStoppageReason = ROUTE_STOP_REASON_MANUAL;
		mCurrentSetup = settings;	
		mPauseAtRouteEnd = pauseAtRouteEnd;
		if (mIsRecording && mIsPaused) {
			return resumeRecording(tag);
		} else {
			mIsPaused = false;
			mRoute = new Route(mService, name, settings.routeType);
			mRoute.setTag(tag);
			mRoute.start(maxDuration);
			mRoute.setNumFloors(numFloors);
			mRoute.setHasBasement(hasBasement);

			// Set before any alarm or receiver can fire, because takeSnapshot and the speed test
			// callbacks do nothing unless recording.
			mIsRecording = true;

			// The first point comes from getCurrentState rather than a snapshot, with trigger 1.
			// It is added directly, so it is neither broadcast nor subject to takeSnapshot's state
			// check.
			mRoute.addPoint(mService, mService.getCurrentState(), 1, mPerformSignalFiltering);

			startLocationRefresh();

			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			// Alarms left from an earlier route are cancelled before the new ones are armed.
			if (mTakeSnapshotPendingIntent == null) {
				mTakeSnapshotPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(TAKE_STATE_SNAPSHOT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mTakeSnapshotPendingIntent);
			}
			if (mSpeedTestPendingIntent == null) {
				mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mSpeedTestPendingIntent);
			}
			if (mEndRoutePendingIntent == null) {
				mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mEndRoutePendingIntent);
			}
			// The receivers are registered here and in resumeSavedRoute, never in resumeRecording. A paused route
			// keeps its registrations, and only stopRecording removes them.
			try {
				mService.registerReceiver(mUpdateReceiver, new IntentFilter(TAKE_STATE_SNAPSHOT_ACTION));
				mService.registerReceiver(mUpdateReceiver, new IntentFilter(END_ROUTE_ACTION));
				mService.registerReceiver(mUpdateReceiver, new IntentFilter(START_SPEEDTEST_ACTION));

				//update, for signal and cellid updates, create a local broadcast receiver
				if (Class.forName("android.support.v4.content.LocalBroadcastManager") != null) {
					// The local instance registers each of the four service-change filters against
					// the same receiver that handles the alarm actions.
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mService);
					broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION"));
					broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION"));
					broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION"));
					broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION"));
				}
			} catch (Exception e){ 
				BralatroTools.logException(getClass().getName(), e);
			}

			//recording, register timer broadcasts
			if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
				// Snapshot alarms are one-shot. The receiver re-arms each one snapshotInterval
				// after it fires, so intervals count from each delivery, not from the start.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);
			}

			if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
				// The first automated speed test runs 5000 ms after start, and later ones follow
				// speedtestInterval.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, mSpeedTestPendingIntent);
			}

			// With a finite limit, the route ends after its remaining time; a forever route gets
			// no end alarm.
			if (maxDuration != ROUTE_DURATION_FOREVER) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mRoute.getRemainingTime(), mEndRoutePendingIntent);
			}

			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				try {
					PowerManager pm = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);

					try { 
						// A lock still held from an earlier route is released before being
						// replaced, because the old instance would otherwise stay held with no
						// reference left to release it.
						if (mWakeLock != null && mWakeLock.isHeld()) {
							BralatroTools.log(getClass().getName(), "Wake lock held, releasing");
							mWakeLock.release(); 
						} 
					} catch (Throwable th) { 
					}

					// Keep the screen on while the route is being recorded
					mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MCC_RouteTrackerManager");
					mWakeLock.acquire();
				} catch (Exception ex) { 
					BralatroTools.logException(getClass().getName(), ex);
				}
			}

			refreshNotification(); 

			return true;
		}
	}

	/**
	 * Sends the remaining time for the notification only when notifications are on. Any exception,
	 * such as having no route yet, is dropped so a failed refresh never interrupts recording.
	 */
	public void refreshNotification() {
		try { 
			if (mDisplayNotifications) { 
				// TODO: Test for recording must be in here? 
				long remainingTime = mRoute.getTimeRemaining(); 
				Intent broadcastIntent = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION); 
				broadcastIntent.putExtra(RouteTrackerManager.EXTRA_ROUTE_REMAINING, remainingTime); 
				mService.sendBroadcast(broadcastIntent);
			} 
		} catch (Exception ex) { 
		} 
	}

	/**
	 * Does nothing unless the route is recording and running. It stops location, releases the wake
	 * lock, cancels the three alarms and aborts a running speed test, but keeps the receivers
	 * registered so the route can resume. With sendBroadcast, as from the route-end alarm,
	 * listeners get the finished action without a stop reason, and the notification is marked
	 * paused.
	 */
	public void pauseRecording(boolean sendBroadcast) {
		if (mIsRecording && !mIsPaused) {
			mIsPaused = true;
			mRoute.pauseRoute();

			stopLocationRefresh();

			try {
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			} catch (Throwable th) {
			}

			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mTakeSnapshotPendingIntent);
			am.cancel(mEndRoutePendingIntent);
			am.cancel(mSpeedTestPendingIntent);

			try {
				// Any result callbacks that arrive after this are ignored, because mIsPaused is
				// already true.
				if (mSpeedTestManager.isSpeedTestRunning()) {
					BralatroTools.log(getClass().getName(), "Stopping running speed test!");
					mSpeedTestManager.stopSpeedTest();
				}
			} catch (Exception ex) { }

			if (sendBroadcast) {

				Intent broadcastIntent = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
				broadcastIntent.putExtra(ROUTE_UID_EXTRA,mRoute.getUid());
				BralatroTools.sendLocalBroadcast(mService, broadcastIntent);

				if (mDisplayNotifications) { 
					Intent refreshNoteIntent = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION); 
					refreshNoteIntent.putExtra(RouteTrackerManager.EXTRA_ROUTE_PAUSED, true); 
					mService.sendBroadcast(refreshNoteIntent);
				} 
			}
		}
	}

	/**
	 * stop a route recording without queueing the route for sending.
	 * @return route
	 */
	public Route stopRecording() {
		return stopRecording(false,ROUTE_STOP_REASON_MANUAL);
	}

	/**
	 * stop the recording and no other queues for sending perform any action
	 */
	public void shutdown() {
		//	sendBroadcast set to false so does NOT save route for sending
		stopRecording(false, ROUTE_STOP_REASON_MANUAL);
	}

	/**
	 * Stops location and both monitors on every call, even when idle, so it also serves as
	 * cleanup. Only a recording route is stopped and returned; otherwise the result is null.
	 */
	public Route stopRecording(boolean sendBroadcast,int routeStopReason) {
		Route route = null;

		stopLocationRefresh();

		stopLowPowerBatteryMonitor(); 

		stopScreenOffMonitor(); 

		if (mIsRecording) {
			// A paused route gets no final point, since takeSnapshot would ignore it while paused
			// anyway.
			if (!mIsPaused) {
				// final point: no broadcast and no data collector refresh
				takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, false, false);
			}	

			try {
				if (mSpeedTestManager.isSpeedTestRunning()) {
					mSpeedTestManager.stopSpeedTest();
				}	
			} catch (Exception e) {
			}

			try{
				LocalBroadcastManager.getInstance(mService).unregisterReceiver(mUpdateReceiver);
			} catch ( Exception e ) {
			}

			// Context.unregisterReceiver throws IllegalArgumentException when the receiver was not
			// registered. That error, like any other here, is ignored.
			try{
				mService.unregisterReceiver(mUpdateReceiver);
			} catch ( Exception e ) {
			}

			// Cleared before the route is stopped and queued, so any callback arriving from here
			// on is ignored.
			mIsRecording = false;
			mIsPaused = false;

			mRoute.stop();

			AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mTakeSnapshotPendingIntent);
			am.cancel(mEndRoutePendingIntent);
			am.cancel(mSpeedTestPendingIntent);

			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				try {
					if (mWakeLock != null && mWakeLock.isHeld()) {
						BralatroTools.log(getClass().getName(), "Wake lock held, releasing");
						mWakeLock.release();
					}
				} catch (Throwable th) {
				}
			}

			// In this class, broadcasting stops come from the end alarm and the monitors. Only
			// these record the stop reason, add the route to both the send queue and the recorded
			// list, and save each. A plain stop returns the route without storing it.
			if (sendBroadcast) {

				mRouteStoppageReason = routeStopReason;
 
				RouteTrackerQueue queue = RouteTrackerQueue.getInstance(mService);
				queue.add(mService, mRoute);
				queue.save(mService);

				RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(mService);
				recordedRoutes.add(mService, mRoute);
				recordedRoutes.save(mService);

				Intent broadcastIntent = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
				broadcastIntent.putExtra(ROUTE_UID_EXTRA, mRoute.getUid());
				broadcastIntent.putExtra(ROUTE_STOP_REASON_EXTRA,routeStopReason);
				BralatroTools.sendLocalBroadcast(mService, broadcastIntent);
			
				if (mDisplayNotifications) { 
					Intent refreshNoteIntent = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION); 
					refreshNoteIntent.putExtra(RouteTrackerManager.EXTRA_ROUTE_FINISHED, true); 
					refreshNoteIntent.putExtra(RouteTrackerManager.ROUTE_STOP_REASON_EXTRA,routeStopReason); 					
					mService.sendBroadcast(refreshNoteIntent);
				}
				
			} 

			route = mRoute;
		}

		return route;
	}

	public synchronized void takeSnapshot(int trigger, boolean refreshData) {
		takeSnapshot(trigger, refreshData, true);
	}

	/**
	 * Synchronized with startSpeedTest, so alarms, receivers and callers add points one at a time.
	 * Ignored while idle or paused. When requested, the data collector refreshes only after the
	 * point is recorded.
	 */
	public synchronized void takeSnapshot(int trigger, boolean refreshData, boolean broadcast) {
		if (mIsRecording && !mIsPaused) {

			RoutePoint routePoint = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), trigger, mPerformSignalFiltering);
			if (broadcast) {

				Intent broadcastIntent = new Intent(ROUTE_POINT_RECORDED_ACTION);
				broadcastIntent.putExtra(ROUTE_POINT_EXTRA,routePoint);
				BralatroTools.sendLocalBroadcast(mService, broadcastIntent);
			}

			if (refreshData) {
				mService.getDataCollector().refresh();
			}

			BralatroTools.log(getClass().getName(), "Adding snapshot: " + routePoint.getTrigger());

			refreshNotification(); 
		}

	}

	/**
	 * Starts only when the route is recording and running and no test is in progress, and returns
	 * whether it started. The stored results are cleared first, so a test that fails part way does
	 * not report values from the previous run.
	 */
	public synchronized boolean startSpeedTest() {
		if (mIsRecording && !mIsPaused && !mSpeedTestManager.isSpeedTestRunning()) {

			mDownloadErrorCode = SpeedTestManager.ERROR_CODES[5];
			mUploadErrorCode = SpeedTestManager.ERROR_CODES[5];
			mPingErrorCode = SpeedTestManager.ERROR_CODES[5];
			mDownloadSpeedMaxFinal = 0;
			mDownloadSpeedAvgFinal = 0;
			mUploadSpeedMaxFinal = 0;
			mUploadSpeedAvgFinal = 0;
			mPingSpeedFinal = 0;
			mUploadSize = 0;
			mDownloadSize = 0;
			mUploadDuration = 0;
			mDownloadDuration = 0;
			mDownloadSamplePoints = null;
			mUploadSamplePoints = null;
			mPingUrl = null;
			mDownloadUrl = null;
			mUploadUrl = null;

			BralatroTools.log(getClass().getName(), "Starting automated speed test!");
			// The timeout comes from the current setup, so startRecording must have run before
			// this.
			mSpeedTestManager.startSpeedTest(mCurrentSetup.speedtestTimeout);

			return true;
		}
		return false;
	}

	public void setPerformSignalFiltering(boolean filterSignalTriggers) {
		mPerformSignalFiltering = filterSignalTriggers;
	}

	public boolean getPerformSignalFiltering() {
		return mPerformSignalFiltering;
	}

	public SpeedTestManager getSpeedTestManager() {
		return mSpeedTestManager;
	}

	/**
	 * Without a result object, no test's error code changes before the failure point is recorded.
	 */
	@Override
	public void testError(String error) {
		testError(null, error);
	}

	/**
	 * Handles a failed test. The result's code replaces the matching test's error code, an event
	 * report is queued if enabled, and a point with the failure trigger is added and broadcast
	 * with all three codes. Ignored while idle or paused.
	 */
	@Override
	public void testError(TestResult result, String error) {
		
		if (mIsRecording && !mIsPaused) {
			BralatroTools.log(getClass().getName(), "Automated speed test finished!");			
			
			if (result != null) {
				if (result instanceof UploadTestResult) {
					// getErrorCode is used as an index into ERROR_CODES, so a code outside that
					// array throws.
					mUploadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				} else if (result instanceof DownloadTestResult) {
					mDownloadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				} else if (result instanceof PingTestResult) {
					mPingErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				}
			}
			
			if (mAddSpeedtestsAsMarkedEvents) {
				// The report is prepared before the point is added, and its uid is not put in this
				// broadcast.
				prepareSpeedtestReport();
			}

			RoutePoint tmpPoint = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), RouteTrackerSetup.TRIGGER_SPEED_TEST_FAILURE_MASK, mPerformSignalFiltering);

			Intent broadcastIntent = new Intent(ROUTE_SPEEDTEST_FINISHED);
			broadcastIntent.putExtra(ROUTE_POINT_EXTRA, tmpPoint);
			broadcastIntent.putExtra(ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA, mDownloadErrorCode);
			broadcastIntent.putExtra(ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA, mUploadErrorCode);
			broadcastIntent.putExtra(ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA, mPingErrorCode);
			BralatroTools.sendLocalBroadcast(mService, broadcastIntent);
		}
	}

	@Override
	public void downloadTestStarted(String url) {
		// Moving from ERROR_CODES[5] to ERROR_CODES[0] records that the download actually started;
		// a test that never starts keeps the reset code.
		mDownloadErrorCode = SpeedTestManager.ERROR_CODES[0];

		BralatroTools.sendLocalBroadcast(mService, new Intent(ROUTE_SPEEDTEST_DL_STARTED));
	}

	@Override
	public void downloadTestUpdate(SpeedTestStats stats) {
	}

	@Override
	public void downloadTestFinished(SpeedTestStats stats) {
		// For technology types 1 and 2, the speed is recomputed as size divided by duration in
		// seconds and used as both average and maximum. For example, size 5000000 over duration
		// 4000 gives 1250000 per second. A duration under 1000 gives 0.
		if (stats.technologyType == 2 || stats.technologyType == 1) {
			//for these technology types, calculate speed from duration and size
			double avgSpeed = 0.0d;
			if (stats.duration >= 1000) {
				avgSpeed = stats.size/((stats.duration)/1000.0d);
			} 
			mDownloadSpeedAvgFinal = (long)avgSpeed;
			mDownloadSpeedMaxFinal = (long)avgSpeed;
		} else {
			//use reported values
			mDownloadSpeedAvgFinal = stats.speedAvg;
			mDownloadSpeedMaxFinal = stats.speedMax;
		}
		// Stored for the point and report built when the whole test ends; only the average is
		// broadcast now.
		mDownloadDuration = stats.duration;
		mDownloadSize = stats.size;
		mDownloadNetworkType = stats.technologyType;
		mDownloadUrl = stats.url;
		mDownloadMultithreaded = stats.multithreaded;
		mDownloadSamplePoints = stats.speedSamples;
		Intent intent = new Intent(ROUTE_SPEEDTEST_DL_FINISHED);
		intent.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
		BralatroTools.sendLocalBroadcast(mService, intent);
	}

	@Override
	public void uploadTestStarted(String url) {
		mUploadErrorCode = SpeedTestManager.ERROR_CODES[0];

		BralatroTools.sendLocalBroadcast(mService, new Intent(ROUTE_SPEEDTEST_UL_STARTED));
	}

	@Override
	public void uploadTestUpdate(SpeedTestStats stats) {
	}

	@Override
	public void uploadTestFinished(SpeedTestStats stats) {
		// Same rule as the download. For example, size 2000000 over duration 2500 gives 800000,
		// and duration 999 gives 0.
		if (stats.technologyType == 2 || stats.technologyType == 1) {
			//for these technology types, calculate speed from duration and size
			double avgSpeed = 0.0d;
			if (stats.duration >= 1000) {
				avgSpeed = stats.size/((stats.duration)/1000.0d);
			} 
			mUploadSpeedAvgFinal = (long)avgSpeed;
			mUploadSpeedMaxFinal = (long)avgSpeed;
		} else {
			//use reported values
			mUploadSpeedAvgFinal = stats.speedAvg;
			mUploadSpeedMaxFinal = stats.speedMax;
		}
		mUploadSize = stats.size;
		mUploadDuration = stats.duration;
		mUploadUrl = stats.url;
		mUploadNetworkType = stats.technologyType;
		mUploadSamplePoints = stats.speedSamples;

		Intent intent = new Intent(ROUTE_SPEEDTEST_UL_FINISHED);
		intent.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
		BralatroTools.sendLocalBroadcast(mService, intent);
	}

	@Override
	public void pingTestStarted(String url) {
		mPingErrorCode = SpeedTestManager.ERROR_CODES[0];

		BralatroTools.sendLocalBroadcast(mService, new Intent(ROUTE_SPEEDTEST_PING_STARTED));

	}

	@Override
	public void pingTestUpdate(double data) {
		// We do not need interim results from Ping tests
	}

	@Override
	public void pingTestFinished(double avgRTT, double jitter, String url) {
		// The long casts truncate, so a round trip of 23.9 is stored as 23.
		mPingSpeedFinal = (long)avgRTT;
		mPingJitter = (long)jitter;
		
		mPingUrl = url;

		Intent intent = new Intent(ROUTE_SPEEDTEST_PING_FINISHED);
		intent.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
		intent.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);
		BralatroTools.sendLocalBroadcast(mService, intent);
	}

	@Override
	public void setupStarted(String setupName) {
		BralatroTools.sendLocalBroadcast(mService, new Intent(ROUTE_SPEEDTEST_STARTED));
	}

	@Override
	public void setupFinished(String setupName, String setupHost, String setupList, String setupDownload, String setupPing, String label) {

	}

	/**
	 * Uses the values stored by the per-test callbacks, not the stats passed in, so a test that
	 * never reported keeps the zeros set by startSpeedTest. When marked events are on, the uid of
	 * the queued report is added to the broadcast.
	 */
	@Override
	public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long startTime, long endTime, String label) {
		if (mIsRecording && !mIsPaused) {
			BralatroTools.log(getClass().getName(), "Automated speed test finished!");		
			RoutePoint tmpPoint = mRoute.addSpeedTestPoint(mService, mService.getCurrentStateSnapshot(), mDownloadSpeedAvgFinal, mDownloadSpeedMaxFinal, mDownloadDuration, mDownloadSize, DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType), mUploadSpeedAvgFinal, mUploadSpeedMaxFinal, mUploadDuration, mUploadSize, DataCollectorStrings.getNetworkTypeString(mUploadNetworkType), startTime, endTime, RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK);

			Intent speedTestIntent = new Intent(ROUTE_SPEEDTEST_FINISHED);
			speedTestIntent.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
			speedTestIntent.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
			speedTestIntent.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
			speedTestIntent.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);
			speedTestIntent.putExtra(ROUTE_POINT_EXTRA, tmpPoint);

			if (mAddSpeedtestsAsMarkedEvents) {
				String uid = prepareSpeedtestReport();

				speedTestIntent.putExtra(ROUTE_SPEEDTEST_UID_EXTRA, uid);
			}
		
			BralatroTools.sendLocalBroadcast(mService, speedTestIntent);
		}
	}

	/**
	 * Builds an event from a fresh state snapshot plus the stored results, queues it, saves the
	 * queue and returns the event's uid. Long values are narrowed to int, so each must fit in 32
	 * bits to be stored unchanged. Null codes, URLs and sample arrays are left out, and both
	 * network fields come from the download's technology type.
	 */
	public String prepareSpeedtestReport() {
		
		BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");
		
		DataCollection tmpDC = mService.getCurrentStateSnapshot();

		tmpDC.putInt("download_avg", (int) mDownloadSpeedAvgFinal);
		tmpDC.putInt("download_max", (int) mDownloadSpeedMaxFinal);
		tmpDC.putInt("download_size", (int) mDownloadSize);
		tmpDC.putInt("download_duration", (int) mDownloadDuration);
		if (mDownloadErrorCode != null)
			tmpDC.putString("download_error_code", mDownloadErrorCode);

		tmpDC.putInt("upload_avg", (int) mUploadSpeedAvgFinal);
		tmpDC.putInt("upload_max", (int) mUploadSpeedMaxFinal);
		tmpDC.putInt("upload_size", (int) mUploadSize);
		tmpDC.putInt("upload_duration", (int) mUploadDuration);
		if (mUploadErrorCode != null)
			tmpDC.putString("upload_error_code", mUploadErrorCode);

		tmpDC.putInt("data_ping_time", (int) mPingSpeedFinal);
		tmpDC.putInt("data_ping_jitter", (int) mPingJitter);

		if (mDownloadUrl != null)
			tmpDC.putString("download_url", mDownloadUrl);
		if (mUploadUrl != null)
			tmpDC.putString("upload_url", mUploadUrl);
		if (mPingUrl != null) 
			tmpDC.putString("data_ping_url", mPingUrl);

		if (mPingErrorCode != null)
			tmpDC.putString("ping_error_code", mPingErrorCode);

		tmpDC.putBoolean("download_multithreaded", mDownloadMultithreaded);
		if (mDownloadSamplePoints != null)
			tmpDC.putString("json_data_download_points", mDownloadSamplePoints.toString());
		if (mUploadSamplePoints != null)
			tmpDC.putString("json_data_upload_points", mUploadSamplePoints.toString());

		tmpDC.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
		tmpDC.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
		
		tmpDC.setEventType(5, 10);

		EventQueue eventQueue = EventQueue.getInstance(mService);
		eventQueue.add(mService, tmpDC);
		eventQueue.saveQueue(mService);

		return tmpDC.getUid();
	}

	public void setAddSpeedtestsAsMarkedEvents(boolean bool) {
		mAddSpeedtestsAsMarkedEvents = bool;
	}

	public boolean getAddSpeedtestsAsMarkedEvents() {
		return mAddSpeedtestsAsMarkedEvents;
	}

	public void setDisplayNotifications(boolean bool) { 
		mDisplayNotifications = bool; 	
	}

	public boolean getDisplayNotifications(boolean bool) { 
		return mDisplayNotifications; 
	}

	/**
	 * Single receiver for the global alarm actions and the local service change broadcasts. A
	 * change adds a point only when its bit is set in the setup's trigger mask, and without a data
	 * refresh; timer points do refresh. Any exception, such as a null mCurrentSetup, is logged
	 * rather than propagated.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION")) {
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK) != 0) {
						takeSnapshot(RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK, false);		
					}
				} else if (action.equals("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION")) {
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_CELL_CHANGE_MASK) != 0) {
						takeSnapshot(RouteTrackerSetup.TRIGGER_CELL_CHANGE_MASK, false);		
					}
				} else if (action.equals("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION")) {
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SERVICE_STATE_CHANGE_MASK) != 0) {
						takeSnapshot(RouteTrackerSetup.TRIGGER_SERVICE_STATE_CHANGE_MASK, false);
					}
				} else if (action.equals("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION")) {
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_CALL_STATE_CHANGE_MASK) != 0) {
						takeSnapshot(RouteTrackerSetup.TRIGGER_CALL_STATE_CHANGE_MASK, false);
					}
				} else if (action.equals(TAKE_STATE_SNAPSHOT_ACTION)) {
					// The snapshot alarm is re-armed only while the timer bit is set, so each
					// delivery keeps the chain going.
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
						takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, true);
	
						AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
						if (mTakeSnapshotPendingIntent != null)
							am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);
					}
				} else if (action.equals(START_SPEEDTEST_ACTION)) {
					// The next test is armed speedtestInterval from now even when startSpeedTest
					// declined because a test was still running, so the schedule continues.
					if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
						startSpeedTest();
			
						AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
						if (mSpeedTestPendingIntent != null)
							am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mCurrentSetup.speedtestInterval, mSpeedTestPendingIntent);
					}
	
				} else if (action.equals(END_ROUTE_ACTION)) {
					// Route end either pauses with a broadcast, keeping the route open, or stops
					// with the timeout reason, which queues and saves the route.
					if (mPauseAtRouteEnd) {
						pauseRecording(true);
					} else {
						stopRecording(true, ROUTE_STOP_REASON_TIMEOUT);
					}
				}
			} catch ( Exception ex ) {
				BralatroTools.logException(getClass().getName(), ex);
			}
		}
	};

	/**
	 * Installs a stored route as the current one, in the paused state, first stopping any
	 * recording route without queueing it. Receivers are registered, but no alarms, location
	 * refresh or wake lock start. A later startRecording supplies the setup and continues the
	 * route through resumeRecording.
	 */
	public void resumeSavedRoute(Route route) {
		if (mIsRecording) {
			stopRecording();
		}
		mRoute = route;
		mIsRecording = true;
		mIsPaused = true;
		mRoute.pauseRoute();
		try {
			mService.registerReceiver(mUpdateReceiver, new IntentFilter(TAKE_STATE_SNAPSHOT_ACTION));
			mService.registerReceiver(mUpdateReceiver, new IntentFilter(END_ROUTE_ACTION));
			mService.registerReceiver(mUpdateReceiver, new IntentFilter(START_SPEEDTEST_ACTION));
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mService);
			broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION"));
			broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION"));
			broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION"));
			broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION"));
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Registering a null receiver registers nothing and returns the last sticky battery intent.
	 * Returns false only when discharging at or below the threshold. Any error, such as a missing
	 * sticky intent, counts as sufficient.
	 */
	public boolean isBatteryPowerSufficient() {

		try { 
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = mService.registerReceiver(null, ifilter);

			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,  0);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			return !((status == BatteryManager.BATTERY_STATUS_DISCHARGING) && 
					(level <= ROUTE_STOP_BATTERY_THRESHOLD)); 

		} catch ( Exception ex ) { 
		}

		return true;
	}

	/**
	 * A second call keeps the existing monitor. It is removed by stopLowPowerBatteryMonitor or by
	 * stopRecording.
	 */
	public void startLowPowerBatteryMonitor() {
		try { 
			if (mRouteBatteryMonitor == null) {
				mRouteBatteryMonitor = new RouteBatteryMonitor(mService); 
			}
		} catch ( Exception ex ) {
		}
	}

	public void stopLowPowerBatteryMonitor() {
		try { 
			if (mRouteBatteryMonitor != null) {
				mRouteBatteryMonitor.shutdown(mService); 
				mRouteBatteryMonitor = null; 
			}
		} catch ( Exception ex ) {
		}
	}

	/**
	 * A second call keeps the existing monitor. It is removed by stopScreenOffMonitor or by
	 * stopRecording.
	 */
	public void startScreenOffMonitor() { 
		try { 
			if (mRouteScreenMonitor == null) { 
				mRouteScreenMonitor = new RouteScreenMonitor(mService); 
			} 
		} catch ( Exception ex ) {
		}
	}

	public void stopScreenOffMonitor() { 
		try { 
			if (mRouteScreenMonitor != null) { 
				mRouteScreenMonitor.shutdown(mService); 
				mRouteScreenMonitor = null; 
			} 
		} catch ( Exception ex ) { 
		}
	}

	/**
	 * Ends the route with a broadcasting stop and the low-battery reason once the battery is
	 * discharging at or below the threshold.
	 */
	private class RouteBatteryMonitor extends BroadcastReceiver {

		public RouteBatteryMonitor(Context context) { 
			try { 			
				// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at
				// once; a device that is already low stops the route right after the monitor
				// starts.
				context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
			} catch ( Exception ex ) {
			}
		}

		public void shutdown(Context context) { 
			try { 
				context.unregisterReceiver(this); 
			} catch ( Exception ex ) { 
			}
		}

		@Override
		public void onReceive(Context context, Intent batteryIntent) {
			try { 
				int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,  0);
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

				if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING) && 
						(level <= ROUTE_STOP_BATTERY_THRESHOLD)) { 
					// stopRecording also unregisters this monitor, so no further battery updates
					// reach it.
					stopRecording(true, ROUTE_STOP_REASON_LOW_BATTERY); 
				} 

			} catch ( Exception ex ) { 
			}
		}
	}

	/**
	 * Stops the route 30000 ms after the screen turns off, but only if the screen is still off by
	 * then.
	 */
	private class RouteScreenMonitor extends BroadcastReceiver { 

		private Handler handler; 

		private Runnable checkScreenRunnable; 

		public RouteScreenMonitor(Context context) { 

			try { 
				handler = new Handler(Looper.getMainLooper()); 

				checkScreenRunnable = new Runnable() {

					@Override
					public void run() {

						checkScreenOff(); 

					}
				}; 

				context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF)); 
			} catch ( Exception ex ) {
			}
		}

		/**
		 * Only unregisters the receiver. A check that is already posted stays queued and still
		 * runs.
		 */
		public void shutdown(Context context) {
			try { 
				context.unregisterReceiver(this); 
			} catch ( Exception ex ) { 
			}
		}

		public void checkScreenOff() {

			try { 
				PowerManager pm = (PowerManager)mService.getSystemService(Context.POWER_SERVICE); 

				//	If screen still off after a short time, then stop recording
				if (!pm.isScreenOn()) {
					RouteTrackerManager.this.stopRecording(true, ROUTE_STOP_REASON_SCREEN_OFF);
				}
			} catch ( Exception ex ) { 
			}
		}

		@Override 
		public void onReceive(Context context, Intent screenIntent) {

			try { 
				// after turning screen off, set monitor to check after a short time
				handler.removeCallbacks(checkScreenRunnable); 
				// Removing first keeps a single pending check, so each further screen-off restarts
				// the wait; off at 0 s and again at 20 s means a check at 50 s.
				handler.postDelayed(checkScreenRunnable, 30000); 

			} catch ( Exception ex ) {
			}
		}
	}

	/**
	 * Arguments 0 and 3 are passed as they stand. Failures are ignored, so recording continues
	 * without location updates.
	 */
	public void startLocationRefresh() {
		try {
			mRouteTrackerLocationManager.refreshLocation(0, 3);
		} catch (Exception ex) {
		}
	}

	public void stopLocationRefresh() {
		try {
			mRouteTrackerLocationManager.stopLocationRefresh();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each fix goes to the data collector before listeners are told through a local broadcast.
	 * Failures in either step are dropped.
	 */
	@Override
	public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
		try {
			mService.getDataCollector().callbackLocationChanged(location);
			Intent locationUpdateIntent = new Intent("com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED");
			BralatroTools.sendLocalBroadcast(mService, locationUpdateIntent);
		} catch (Exception ex) { }
	}

	/**
	 * Timeouts and provider changes need no action here.
	 */
	@Override
	public void locationManagerTimedOut(BralatroLocationManager locationManager) {	
	}

	@Override
	public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean enabled) {	
	}

}
