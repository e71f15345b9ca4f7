/*
 * Keeps a rolling, de-duplicated history of radio state samples and, for each pending alert, turns
 * part of that history into a snapshot before handing the alert to the persistent event queue.
 * Sampling runs as a self-reposting runnable on the main looper: start() takes the first point,
 * and each takePoint(true) schedules the next until stop() clears the flag. Alerts wait in a map
 * keyed by their start uid, receive location updates while they wait, and are then processed after
 * an optional delay. Call alerts additionally get their window of points, clipped at any
 * reconnect, plus a computed LTE return time. Public methods are synchronized on this instance,
 * which guards the point list and the last-point reference.
 */
package com.bralatro.mcc.api.minitracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiniTracker {
	
	public static final String MINI_TRACKER_UPDATED_ACTION = "com.bralatro.mcc.api.minitracker.MINI_TRACKER_UPDATED_ACTION";
	
	/**
	 * Cap on the history; when reached, the oldest point is dropped before each append. Because
	 * only changed samples are appended, a full buffer at the 5000 ms minimum interval spans at
	 * least 10,000 seconds.
	 */
	private static final int MAX_POINTS = 2000;

	private DataCollector mDataCollector;
	private Context mContext;
	
	private Handler mHandler;

	private boolean mTracking = false;
	/**
	 * Sampling period in milliseconds; 5000 is both the default and the smallest value that
	 * start() or setTrackingInterval() accepts.
	 */
	private int mTrackingInterval = 5000;
	
	private ArrayList<MiniTrackerPoint> mPoints;
	
	/**
	 * Most recently appended point, used as the reference for change detection; null until the
	 * first sample is taken.
	 */
	private MiniTrackerPoint mLastPointAdded = null;

	/**
	 * Alerts whose snapshot is still pending, keyed by the alert's start uid; each entry is
	 * removed once the alert has been handed to the event queue.
	 */
	private Hashtable<String, AlertEvent> mAlertEventQueue;

	private Runnable mTakePointRunnable = new Runnable() {
		@Override
		public void run() {
			takePoint(true);
		}
	};

	public MiniTracker(Context context, DataCollector dataCollector) {
		mDataCollector = dataCollector;
		mContext = context;
		mPoints = new ArrayList<MiniTrackerPoint>();
		mAlertEventQueue = new Hashtable<String, AlertEvent>();
		// Bound to the main looper, so scheduled samples run on the main thread whichever thread
		// called start().
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public synchronized void start(int trackingInterval) {
		if (!mTracking) {
			
			// Intervals below 5000 ms are ignored and the previous interval stays in effect.
			if (trackingInterval >= 5000) {
				mTrackingInterval = trackingInterval;
			}
			mTracking = true;
			takePoint(true);
		}
	}
	
	public synchronized void setTrackingInterval(int trackingInterval) {
		if (trackingInterval >= 5000) {
			mTrackingInterval = trackingInterval;
		}
	}
	
	/**
	 * Only clears the flag: a runnable that is already posted still fires once and takes a point,
	 * but then does not post itself again.
	 */
	public synchronized void stop() {
		mTracking = false;	
	}
		
	public synchronized void takePoint(boolean requeue) {
		try {
			DataCollection collector = mDataCollector.getCurrentState();
			// The first sample is always appended, because there is nothing to compare it with.
			if (mLastPointAdded == null) {
				mLastPointAdded = new MiniTrackerPoint(collector);
				if (mPoints.size() >= MAX_POINTS) {
					mPoints.remove(0);
				}
				BralatroTools.logInfo(this.getClass().getName(),"Added minitracker point: " + mLastPointAdded.toJsonObject().toString());
				mPoints.add(mLastPointAdded);
				sendUpdateBroadcast();
			} else {
				MiniTrackerPoint newPoint = new MiniTrackerPoint(collector);
				// A sample that equals the previous one in every compared field is discarded, so
				// the list records changes rather than ticks.
				if (!newPoint.matchesPoint(mLastPointAdded)) {
					if (mPoints.size() >= MAX_POINTS) {
						mPoints.remove(0);
					}
					mLastPointAdded = newPoint;
					BralatroTools.logInfo(this.getClass().getName(),"Added minitracker point: " + mLastPointAdded.toJsonObject().toString());
					mPoints.add(mLastPointAdded);
					sendUpdateBroadcast();
				}
			}
			// Reposting is the last step, so an exception thrown earlier in this method ends the
			// sampling chain until start() is called again.
			if (requeue && mTracking) {
				mHandler.postDelayed(mTakePointRunnable, mTrackingInterval);
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Records a sample that carries call quality figures, using the same append and eviction rules
	 * as takePoint, but it sends no broadcast and schedules nothing. Because matchesPoint compares
	 * MOS, ping and jitter, new scores are appended even when the radio state is unchanged.
	 */
	public synchronized void takeCallScoresPoint(double mos, int ping, int jitter) {
		try {
	
			DataCollection collector = mDataCollector.getCurrentState();
			if (mLastPointAdded == null) {
				mLastPointAdded = new MiniTrackerPoint(collector);
				mLastPointAdded.setCallStats(mos, ping, jitter);
				if (mPoints.size() >= MAX_POINTS) {
					mPoints.remove(0);
				}
				BralatroTools.logInfo(this.getClass().getName(),"Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());
				mPoints.add(mLastPointAdded);
			} else {
				MiniTrackerPoint newPoint = new MiniTrackerPoint(collector);
				newPoint.setCallStats(mos, ping, jitter);
				if (!newPoint.matchesPoint(mLastPointAdded)) {
					if (mPoints.size() >= MAX_POINTS) {
						mPoints.remove(0);
					}
					mLastPointAdded = newPoint;
					BralatroTools.logInfo(this.getClass().getName(),"Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());
					mPoints.add(mLastPointAdded);
				}
			}
	
		} catch (Exception e) {}
	}
	
	/**
	 * Returns points from timeSinceMillis onward, preceded by the last point older than that time.
	 * For example, with points at 1000, 2000 and 3000 and a since value of 2500, the first loop
	 * stops at index 2 with startIndex 1, and the result holds the points at 2000 and 3000.
	 */
	public synchronized JSONArray toJsonArray(long timeSinceMillis) {
		int startIndex = -1;
		JSONArray pointArray = new JSONArray();
				
		JSONObject unwrapped = null;
		try {
			for (int i = 0; i < mPoints.size(); ++i) {
				if (mPoints.get(i).getTimestamp() >= timeSinceMillis) {
					break;
				}
				unwrapped = mPoints.get(i).toJsonObject();
				startIndex = i;
			}
			
			// The last point older than timeSinceMillis is emitted first, so the result starts
			// just before the requested time. If every point is newer, startIndex stays -1 and the
			// loop below begins at 0, so every point is included.
			if (unwrapped != null) {
				//try and unwrap another point, so that we have a point just before the time since millis
				pointArray.put(unwrapped);
			}
			
			// Points before startIndex + 1 are older than the cutoff, so this loop starts with the
			// first point at or after it.
			for (int i = startIndex + 1; i < mPoints.size(); ++i) {
				if (mPoints.get(i).getTimestamp() >= timeSinceMillis) {
					pointArray.put(mPoints.get(i).toJsonObject());
				}
			}		
		} catch (Exception e) {}
		
		return pointArray;
	}
	
	/**
	 * Sent locally after each appended sample so that listeners can refresh; takeCallScoresPoint
	 * does not send it.
	 */
	public void sendUpdateBroadcast() {
		Intent intent = new Intent(MINI_TRACKER_UPDATED_ACTION);
		BralatroTools.sendLocalBroadcast(mContext, intent);
	}
	
	/**
	 * Offers the location to every pending alert as a candidate for both its start and end
	 * location, and returns true if at least one alert accepted either.
	 */
	public synchronized boolean locationUpdated(Location location) {
		try {
			Enumeration<String> keys = mAlertEventQueue.keys();
			int updated = 0;
			
			String currentKey;
			AlertEvent currentAlert;

			while (keys.hasMoreElements()) {
				currentKey = keys.nextElement();
				currentAlert = mAlertEventQueue.get(currentKey);
				if (currentAlert.updateStartLocation(location)) {
					updated++;
					BralatroTools.log(this.getClass().getName(), "Updated start location for AlertEvent " + currentKey);
				}
				if (currentAlert.updateEndLocation(location)) {
					BralatroTools.log(this.getClass().getName(), "Updated end location for AlertEvent " + currentKey);
					updated++;
				}
			}
			
			if (updated > 0) {
				return true;
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return false;
	}

	/**
	 * Registers the alert as pending, then builds its snapshot either immediately (a delay of 0)
	 * or after millisDelay on the main looper. The pending map lets locationUpdated reach the
	 * alert during the delay.
	 */
	public synchronized void takeMiniTrackerSnapshot(final AlertEvent alert, final long startTime, final long timePaddingMillis, int millisDelay) {
		try {
			final String key = alert.getStartUid();
			mAlertEventQueue.put(key, alert);
			if (millisDelay == 0) {
				queueMiniTrackerSnapshot(key, startTime, timePaddingMillis);
			} else {
				
				// When the wake lock permission is granted, a timed partial wake lock is requested
				// so that the device can keep running until the delayed snapshot is taken.
				if (BralatroTools.checkSelfPermission(mContext, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {
					try {
						PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
						WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiniTracker");
					
						// The lock times out 5 seconds after the delay ends; for example, a 10000
						// ms delay gives a 15000 ms timeout.
						mWakeLock.acquire(millisDelay + (5 * 1000));
					} catch (Exception e) {}
				}
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						queueMiniTrackerSnapshot(key, startTime, timePaddingMillis);
					}
				}, millisDelay);
				
			}	
		} catch (Exception e) {}
	}
	
	/**
	 * For call alerts, pulls the points from startTime minus the padding, finds the call start,
	 * the drop and any reconnect, clips the points at the reconnect and may record the LTE return
	 * time. Every alert type is then added to the event queue, the queue is saved, and the alert
	 * leaves the pending map.
	 */
	private synchronized void queueMiniTrackerSnapshot(String alertUid, long startTime, long timePadding) {
		try {
			BralatroTools.log(this.getClass().getName(),"Taking service state snapshot ... (from " + startTime + " for " + alertUid + ")");
			AlertEvent alert = mAlertEventQueue.get(alertUid);
			if (alert.getStartDataCollection().getString("json_event_type").equals("call")) {
				// With a 5000 ms padding and a start time of 100000, this covers points from 95000
				// onward, plus the last point before 95000.
				JSONArray miniTrackerPoints = toJsonArray(startTime - timePadding);
				
				boolean lteAtCallStart = false;
				boolean lteAtCallEnd = false;
				
				long callDropTime = 0;
				long callReturnTime = 0;
				
				int lastClippedPoint = -1;
				// 0 means the call start has not been confirmed yet, 1 means inside the call, and
				// 2 means the call has gone idle (dropped or ended).
				int callState = 0; //not in call
				
				String pointCallState;
				String pointTechnology;
				long pointTime;
				
				try {
					for (int i = 0; i < miniTrackerPoints.length(); ++i) {
						JSONObject point = miniTrackerPoints.optJSONObject(i);
						pointTime = point.getLong("time");
						pointCallState = point.getString("call_state");
						pointTechnology = point.getString("technology");
						
						if (pointCallState.equals("off_hook")) {
							//in a call
							if (callState == 0) {
								//backup - ensures the start time matched the actual call start time
								if (Math.abs(pointTime - startTime) < 1000) {
									//start of the call
									lteAtCallStart = pointTechnology.equals("lte");
									BralatroTools.log(this.getClass().getName(), "Found call start: LTE=" + lteAtCallStart);
									// An off_hook point within one second of startTime confirms
									// the call start; otherwise the state stays 0 and later points
									// may still match.
									callState = 1;
								} else {
									BralatroTools.log(this.getClass().getName(), "Invalid call start " + pointTime + " != " + startTime);
								}
							} else if (callState >= 2) {
								//just got the first point back off a call drop
								if (lastClippedPoint == -1) {
									// The first off_hook point after the call went idle marks the
									// start of a following call; this index and everything after
									// it are cut off below.
									lastClippedPoint = i;
								}
							}
						} else if (pointCallState.equals("ringing")) {
							//in a call
							if (callState >= 2) {
								//just got the first point back off a call drop
								if (lastClippedPoint == -1) {
									// A ringing point after the call went idle is treated as the
									// start of a following call in the same way.
									lastClippedPoint = i;
								}
							}
						} else if (pointCallState.equals("idle") && callState == 1) {
							//just left the call. If the first point after this is an LTE, then return timer
							lteAtCallEnd = pointTechnology.equals("lte");
							// The idle point records the drop time and whether the phone was
							// already on LTE when the call ended.
							callState = 2;
							callDropTime = pointTime;
						}
						
						if (!lteAtCallEnd && pointTechnology.equals("lte")) {
							if (callDropTime > 0 && callReturnTime == 0) {
								// Measured from the drop to the first LTE point. For example, an
								// idle umts point at 10000 followed by an lte point at 14000 gives
								// 4000; a return time is only computed once.
								callReturnTime = pointTime - callDropTime;
								BralatroTools.log(this.getClass().getName(), "Calculated LTE Return Time: " + callReturnTime);
							}
						}
					}
					// a failure above keeps the points unclipped
					if (lastClippedPoint > -1) {
						// Keeps only the points before the first point of the following call.
						JSONArray points = new JSONArray();
						for (int i = 0; i < lastClippedPoint; ++i) {
							points.put(miniTrackerPoints.get(i));
						}
						miniTrackerPoints = points;
					}
				} catch (Exception e) {
					
				}
				
				
				// The points are stored on the end data collection even when no call start was
				// confirmed.
				alert.getEndDataCollection().putString("json_call_service_tracker_points", miniTrackerPoints.toString(), false);
				
				//Add the LTE return time if available (GSM only)
				if (!alert.getStartDataCollection().getBoolean("json_is_wifi_call", false)) {
					// The return time is stored only when the phone was off LTE both at the call
					// start and at the drop, and only for calls that are not Wi-Fi calls.
					if (!lteAtCallStart && !lteAtCallEnd) {
						if (callReturnTime > 0) {
							BralatroTools.log(this.getClass().getName(), "Setting LTE Return Time: " + callReturnTime);
							alert.getStartDataCollection().putLong("json_call_lte_return_time", callReturnTime, false);
							alert.getEndDataCollection().putLong("json_call_lte_return_time", callReturnTime, false);
						}
					}
				}
				
				
				
			}
			
			EventQueue queue = EventQueue.getInstance(mContext);
			queue.add(mContext, alert);
			queue.saveQueue(mContext);
			
			// Removed last, so locationUpdated can still update the alert until it has been
			// queued.
			mAlertEventQueue.remove(alertUid);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the newest appended point, or null while the history is empty.
	 */
	public synchronized MiniTrackerPoint getLatestPoint() {
		try {
			if (mPoints.size() > 0) {
				return mPoints.get(mPoints.size()-1);
			}
		} catch (Exception e) {}
		return null;
	}
}
