package com.bralatro.mcc.api.sessionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SessionMonitor
{
	private MccService mService;
	private boolean mActive;

	private Handler mHandler;
	private Runnable mCheckSessions = new Runnable()
	{
		@Override
		public void run()
		{
			checkDataUsage();
		}
	};
	
	/*
	 * Define the relevant parameters for collecting the session state
	 */
	private static final int POLLING_INTERVAL = 250;
    private static final int DATA_INACTIVE_TIME_TRESHOLD = 500;
    private static final int SESSION_DURATION_THRESHOLD = 1000;
	private static final int SESSION_SIZE_THRESHOLD = 1024;

	private ArrayList<String> mPackages;
	private HashMap<String,PackageDualDataSession> mSessions;
	
	private long mGlobalDataDownload = 0;
	private long mGlobalDataUpload = 0;
	private boolean mDataSessionActive = false;

	
	public SessionMonitor(MccService service)
	{
		mActive = false;
		mService = service;
		
		// Queue polling tasks on the main looper
		mHandler = new Handler(Looper.getMainLooper());
		
		// Register for screen-on/screen-off
		mService.registerReceiver(mBroadcastReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_ON));
		mService.registerReceiver(mBroadcastReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// Set initial state from screen status
		PowerManager powerManager = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
		// The initial state follows the screen. With the screen off, stop() only clears a flag
		// that is already false.
		if (powerManager.isScreenOn()) {
			start();
		} else {
			stop();
		}
	}
	
	public void start()
	{
		// This is a no-op if already running. This avoids posting a second polling chain when the
		// screen turns on repeatedly.
		if (!mActive) {
			String[] packages = MccServiceSettings.getDataSessionPackageNames(mService);
			
			// Check we are registered
			if (!RegistrationManager.getInstance(mService).isRegistered()) {
				BralatroTools.log(this.getClass().getName(),
						"Not starting SessionMonitor, user not registered");
				return;
			} else if (packages == null || packages.length == 0) {
				BralatroTools.log(this.getClass().getName(),
						"Not starting SessionMonitor, no packages specified");
				return;
			}
			
			// Get list of packages to monitor
			if (packages[0].equals("all")) {
				BralatroTools.log(this.getClass().getName(),
						"Starting SessionMonitor (all packages) ...");
				final PackageManager pm = mService.getPackageManager();
				List<ApplicationInfo> packageList = pm.getInstalledApplications(0);
				mPackages = new ArrayList<String>();
				// All installed applications are listed with no flags. Entries without a package
				// name are skipped.
				for (ApplicationInfo a : packageList) {
					if (a == null || a.packageName == null) {
						continue;
					}
					mPackages.add(a.packageName);
				}
			} else {
				BralatroTools.log(this.getClass().getName(),
						"Starting SessionMonitor (specific packages) ...");
				mPackages = new ArrayList<String>(Arrays.asList(packages));
			}
			
			// Init variables and kick off polling
			mActive = true;
			// Sessions and global baselines are rebuilt on every start. A session left open when
			// the screen went off is therefore dropped, not reported.
			mSessions = new HashMap<String, PackageDualDataSession>();
			mGlobalDataDownload = 0L;
			mGlobalDataUpload = 0L;
			mDataSessionActive = false;
			// One poll is posted here. Each run of checkDataUsage posts the next one only while
			// mActive is true, so stop() ends the loop after at most one more pass.
			mHandler.postDelayed(mCheckSessions, POLLING_INTERVAL);	
		}
	}
	
	public void stop()
	{
		if (mActive) {
			BralatroTools.log(this.getClass().getName(), "Stopping SessionMonitor!");
			mActive = false;
		}
	}
	
	public void shutdown()
	{
		// Exceptions are swallowed. This covers unregistering a receiver that is already gone,
		// when shutdown is called twice.
		try {
			stop();
			mService.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}
	
	// State monitoring methods
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				start();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				stop();
			}
		}
	};
	
	/**
	 * Method to check the data usage of various applications.
	 * This method is called every 250ms while the monitor is active.
	 */
	public void checkDataUsage() 
	{
		try {
			long now = SystemClock.elapsedRealtime();
			
			PackageDualDataSession session;
			long uidRxTxBytes[];
			long globalRxBytes = BralatroTrafficStats.getTotalRxBytes();
			long globalTxBytes = BralatroTrafficStats.getTotalTxBytes();
			
			// This is a shortcut for idle periods. When no session was active last poll and
			// neither global counter grew, the per-package reads are skipped. The next poll is
			// still scheduled while active.
			if (!mDataSessionActive && globalRxBytes <= mGlobalDataDownload && globalTxBytes <= mGlobalDataUpload) {
				if (mActive) {
					mHandler.postDelayed(mCheckSessions, POLLING_INTERVAL);
				}
	            return;
			}
			
            // The baselines are kept only on a pass that reads every package. This way the
            // shortcut compares against the last full scan.
            mGlobalDataDownload = globalRxBytes;
            mGlobalDataUpload = globalTxBytes;
            
            int update;

			boolean sessionsActive = false;

			for (int i=0; i < mPackages.size(); i++) {
				if (mSessions.containsKey(mPackages.get(i))) {
					// A package session already exists
					session = mSessions.get(mPackages.get(i));
					
					// Null entries stand for unsupported or missing packages. They are held in the
					// map so containsKey stays true and no new lookup is made.
					if (session != null) {
						// Get the received/transmitted bytes for this package's uid
						uidRxTxBytes = BralatroTrafficStats.getUidRxTxBytes(session.uid);
						
						// Trigger the session update process
						update = session.update(now, uidRxTxBytes[0], uidRxTxBytes[1]);
						
						if (update == PackageDualDataSession.SESSION_FINISHED) {
							// When a session has reached its finish phase,
						
							long downloadDuration = session.getSessionDownloadDuration();
							long uploadDuration = session.getSessionUploadDuration();
							long downloadSize = session.getSessionDownloadSize();
							long uploadSize = session.getSessionUploadSize();
							
							// Before reporting, make sure the session has passed
							// the previous configured thresholds for data/session size
							if ((downloadDuration > SESSION_DURATION_THRESHOLD
									|| uploadDuration > SESSION_DURATION_THRESHOLD
									) && (downloadSize > SESSION_SIZE_THRESHOLD
											|| uploadSize > SESSION_SIZE_THRESHOLD)) {
								// Generate an event
								DataCollection event = mService.getCurrentStateSnapshot();
								event.setEventType(10, 25);
								// Negative durations or sizes are clamped to zero before being
								// stored in the event.
								event.putLong("json_data_session_download_duration", (long) (downloadDuration > 0 ? downloadDuration : 0));
								event.putLong("json_data_session_upload_duration", (long) (uploadDuration > 0 ? uploadDuration : 0));
								event.putLong("json_data_session_download_size", (long) (downloadSize > 0 ? downloadSize : 0));
								event.putLong("json_data_session_upload_size", (long) (uploadSize > 0 ? uploadSize : 0));
								event.putString("json_data_session_package", mPackages.get(i));
								
								// Enqueue the event
								EventQueue queue = EventQueue.getInstance(mService);
								queue.add(mService, event);
								// The queue is saved right after each add.
								queue.saveQueue(mService);
							}

						} else if (update == PackageDualDataSession.SESSION_STARTED
								|| update == PackageDualDataSession.SESSION_ACTIVE
								|| update == PackageDualDataSession.SESSION_INACTIVE) {
                            sessionsActive = true;
                        }
					}
				} else {
					// No session found for package
					int uid = BralatroTrafficStats.getUidForPackage(mService, mPackages.get(i));
					if (uid > 0) {
						// We can find this package
						uidRxTxBytes = BralatroTrafficStats.getUidRxTxBytes(uid);
						// Both counters at -1 mark per-uid stats as unavailable. A null entry
						// keeps the package in the map, so it is never looked up again this run.
						if (uidRxTxBytes[1] == -1 && uidRxTxBytes[0] == -1) {
							// It seems to be unsupported in this device
							mSessions.put(mPackages.get(i), null);
						} else {
							mSessions.put(mPackages.get(i),
									new PackageDualDataSession(mPackages.get(i), uid, now,
											uidRxTxBytes[0], uidRxTxBytes[1]));
						}

						Log.d(getClass().getName(),"PackageDataSession for " + mPackages.get(i) + " created");
					} else {
						// We cannot find this package
						Log.d(getClass().getName(),mPackages.get(i) + " not installed!");
						// A null entry also covers packages whose uid cannot be resolved.
						// Uninstalled packages are skipped for the rest of this run.
						mSessions.put(mPackages.get(i), null);
					}
		        }
			}

            // This records whether any package was started, active or inactive on this pass. It
            // keeps the full scan running until every session finishes or idles, even after global
            // traffic stops.
            mDataSessionActive = sessionsActive;

			// Post next run if we are enabled
            if (mActive) {
				mHandler.postDelayed(mCheckSessions, POLLING_INTERVAL);
            }
		} catch (Exception e) {
			// Any exception ends polling, because the next run is posted only at the end of the
			// try block.
			Log.e(this.getClass().getName(), e.toString(), e);	
		}
	}

	/*
     * This class holds parameters initially provided or generated in runtime
     * for each package selected as to be monitored.
     * Activity is polled at roughly 250ms intervals.
     */
	private class PackageDualDataSession
	{
		public static final int SESSION_IDLE = 0;
		public static final int SESSION_STARTED = 1;
		public static final int SESSION_ACTIVE = 2;
		public static final int SESSION_INACTIVE = 3;
		public static final int SESSION_FINISHED = 4;
		
		public String packageName;
		public int uid;
		
		private long totalDownloadDataUsage;
		private long totalUploadDataUsage;
		
		private long activityStartTime;
		private long activityStartDownloadDataUsage;
		private long activityStartUploadDataUsage;
		private long activityUploadChangeTimestamp;
		private long activityDownloadChangeTimestamp;
		private long activityUploadInactiveTimestamp;
		private long activityDownloadInactiveTimestamp;
		private long activityUploadInactiveDuration;
		private long activityDownloadInactiveDuration;
		
		private long mSessionDownloadSize;
		private long mSessionUploadSize;
		private long mSessionDownloadDuration;
		private long mSessionUploadDuration;
		
		public PackageDualDataSession(String mPackageName, int mUid, long mTimestamp, long mTotalDownloadDataUsage, long mTotalUploadDataUsage)
		{
			packageName = mPackageName;
			uid = mUid;
			totalDownloadDataUsage = mTotalDownloadDataUsage;
			totalUploadDataUsage = mTotalUploadDataUsage;
			
			// These also serve as session initial state flags
			// As values are set activity states are visible
			activityStartTime = 0;
			activityStartDownloadDataUsage = 0;
			activityStartUploadDataUsage = 0;
			activityUploadChangeTimestamp = 0;
			activityDownloadChangeTimestamp = 0;
			activityUploadInactiveTimestamp = 0;
			activityDownloadInactiveTimestamp = 0;
			activityUploadInactiveDuration = 0;
			activityDownloadInactiveDuration = 0;
		}
		
		/**
		 * @return the mSessionDownloadSize
		 */
		public long getSessionDownloadSize()
		{
			return mSessionDownloadSize;
		}
		
		/**
		 * @return the mSessionUploadSize
		 */
		public long getSessionUploadSize()
		{
			return mSessionUploadSize;
		}
		
		/**
		 * @return the mSessionDownloadDuration
		 */
		public long getSessionDownloadDuration()
		{
			return mSessionDownloadDuration;
		}

        /**
         * @return the mSessionUploadDuration
         */
        public long getSessionUploadDuration()
        {
            return mSessionUploadDuration;
        }
		
		/**
		 * Updates the session state and returns the current state. This method should only be called to update a session
		 * after the total data usage has been read for the session.
		 */
		public int update(long mTimestamp, long mTotalDownloadDataUsage, long mTotalUploadDataUsage)
		{
			// Indicates session state
			int currentState = SESSION_IDLE;

			// If current data usage is smaller or equal to previous data usage
			if (mTotalDownloadDataUsage <= totalDownloadDataUsage && mTotalUploadDataUsage <= totalUploadDataUsage) {

				// An idle session that sees no growth stays idle. Only a session with a nonzero
				// start time can go inactive or finish.
				if (activityStartTime == 0) {
					// No activity has previously been detected, the app is idle
                } else if ((mTimestamp - activityDownloadChangeTimestamp) <= DATA_INACTIVE_TIME_TRESHOLD
						|| (mTimestamp - activityUploadChangeTimestamp) <= DATA_INACTIVE_TIME_TRESHOLD) {
					
					// Activity has been detected before but it has stopped recently,
					// let's see if it starts again within the inactivity threshold (500ms)
					currentState = SESSION_INACTIVE;
					
					Log.d(this.getClass().getName(),packageName + ": INACTIVE : "
							+ (totalDownloadDataUsage - activityStartDownloadDataUsage) + "/" + (totalUploadDataUsage - activityStartUploadDataUsage) + " bytes, "
							+ (activityDownloadChangeTimestamp-activityStartTime) + "/"+ (activityUploadChangeTimestamp-activityStartTime) + "ms"
							+ "(inactive " + activityDownloadInactiveDuration + "/" + activityUploadInactiveDuration + ")");
					
					// Only the first still poll sets the inactive start time. Later still polls
					// keep the earlier mark so the whole gap is counted.
					if (activityUploadInactiveTimestamp == 0)
						activityUploadInactiveTimestamp = mTimestamp;
					if (activityDownloadInactiveTimestamp == 0)
						activityDownloadInactiveTimestamp = mTimestamp;

				} else {
					
					// No data activity for longer than the threshold, the session has finished
					currentState = SESSION_FINISHED;

					// Generate session data
					// Remove inactive periods from the final durations
					mSessionDownloadSize =  totalDownloadDataUsage - activityStartDownloadDataUsage;
					mSessionUploadSize =  totalUploadDataUsage - activityStartUploadDataUsage;
					// The duration runs from the first activity to the last change in that
					// direction, minus the gaps. For example, a start at 1000, a last change at
					// 4000 and 500 ms of gaps gives 2500 ms.
					mSessionDownloadDuration = (activityDownloadChangeTimestamp - activityStartTime) - activityDownloadInactiveDuration;
					mSessionUploadDuration = (activityUploadChangeTimestamp - activityStartTime) - activityUploadInactiveDuration;
					
					// Calculate and log bandwidth
					long downloadSpeed = mSessionDownloadDuration > 0 ? (mSessionDownloadSize * 1000 / mSessionDownloadDuration) : 0;
					long uploadSpeed = mSessionUploadDuration > 0 ? (mSessionUploadSize * 1000 / mSessionUploadDuration) : 0;
					Log.d(this.getClass().getName(),packageName + ": FINISHED : "
							+ mSessionDownloadSize + "/" + mSessionUploadSize + " bytes, "
							+ mSessionDownloadDuration + "/" + mSessionUploadDuration + " ms ("+(downloadSpeed * 8/1000)+"/"+(uploadSpeed * 8/1000)+" kbps)");
					
					// Then clear all variables for further use of this class
					activityStartUploadDataUsage = 0;
					activityStartDownloadDataUsage = 0;
					activityStartTime = 0;
					activityUploadChangeTimestamp = 0;
					activityDownloadChangeTimestamp = 0;
					activityUploadInactiveDuration = 0;
					activityDownloadInactiveDuration = 0;
					activityUploadInactiveTimestamp = 0;
					activityDownloadInactiveTimestamp = 0;
				}
				
			} else {
				// Active data usage has been detected

				if (activityStartTime == 0) {
					// Since this is the first activity we have seen it's the session beginning
					currentState = SESSION_STARTED;
					
					// Set data usage values to whichever is the current
					totalDownloadDataUsage = mTotalDownloadDataUsage;
					totalUploadDataUsage = mTotalUploadDataUsage;

					// Set all data session start values
					activityStartTime = mTimestamp;
					activityStartDownloadDataUsage = totalDownloadDataUsage;
					activityStartUploadDataUsage = totalUploadDataUsage;
					activityDownloadChangeTimestamp = mTimestamp;
					activityUploadChangeTimestamp = mTimestamp;
					activityDownloadInactiveDuration = 0;
					activityDownloadInactiveTimestamp = 0;
					activityUploadInactiveDuration = 0;
					activityUploadInactiveTimestamp = 0;

					mSessionUploadSize = 0;
					mSessionDownloadSize = 0;
					mSessionUploadDuration = 0;
					mSessionDownloadDuration = 0;
					
					Log.d(this.getClass().getName(),packageName + ": STARTED");
				} else {
					
					// Activity has been detected before and has continued
					currentState = SESSION_ACTIVE;
					
					// Save current timestamp as activity change timestamp
					if (mTotalDownloadDataUsage > totalDownloadDataUsage) {
						totalDownloadDataUsage = mTotalDownloadDataUsage;
						activityDownloadChangeTimestamp = mTimestamp;
						if (activityDownloadInactiveTimestamp > 0) {
							activityDownloadInactiveDuration += mTimestamp - activityDownloadInactiveTimestamp;
							activityDownloadInactiveTimestamp = 0;
						}
					} else if (activityDownloadInactiveTimestamp == 0) {
						// The first poll with no growth in a direction marks the start of its
						// gap, so the whole gap is taken off the duration when growth resumes.
						activityDownloadInactiveTimestamp = mTimestamp;
					}
					
					// Save current timestamp as activity change timestamp
					if (mTotalUploadDataUsage > totalUploadDataUsage) {
						totalUploadDataUsage = mTotalUploadDataUsage;
						activityUploadChangeTimestamp = mTimestamp;
						if (activityUploadInactiveTimestamp > 0) {
							// This uses the change timestamp, which equals mTimestamp here, the
							// same value the download branch uses.
							activityUploadInactiveDuration += activityUploadChangeTimestamp - activityUploadInactiveTimestamp;
							activityUploadInactiveTimestamp = 0;
						}
					} else if (activityUploadInactiveTimestamp == 0) {
						activityUploadInactiveTimestamp = mTimestamp;
					}
					
					Log.d(this.getClass().getName(),packageName + ": ACTIVE : "
							+ (totalDownloadDataUsage - activityStartDownloadDataUsage) + "/" + (totalUploadDataUsage - activityStartUploadDataUsage) + " bytes, "
							+ (activityDownloadChangeTimestamp-activityStartTime) + "/"+ (activityUploadChangeTimestamp-activityStartTime) + "ms"
							+ "(inactive " + activityDownloadInactiveDuration + "/" + activityUploadInactiveDuration + ")");

				}
			}

			return currentState;
		}
	}
}
