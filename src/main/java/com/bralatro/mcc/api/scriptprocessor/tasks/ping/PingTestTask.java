/*
 * Runs a timed ping test by starting PingThread instances back to back until a duration timer
 * fires, a failure limit is reached or the task is cancelled. Each finished thread reports through
 * pingThreadComplete or pingThreadError, which record the sample, rebuild mResult from all samples
 * and start the next thread. The timer and the optional progress callbacks run on the main looper.
 * The synchronized methods share the task's lock, so samples, mResult and mPingThread change under
 * one thread at a time.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;

public class PingTestTask extends TestTask {

	/**
	 * Failures are counted over the whole run, not consecutively, because mFailedPings is reset
	 * only in doTask.
	 */
	private static final int MAX_FAILED_PINGS = 5;
	public Handler mProgressHandler;
	public Handler mDurationHandler;
	private PingThread mPingThread;
	private PingTestResult mResult;
	
	private ArrayList<Long> mPingTimes;
	private int mFailedPings = 0;
	private int mPingNumber = 0;
	
	public Runnable mProgressRunnable = new Runnable() {
		public void run() {
			updateProgress();
		}
	};
	
	public Runnable mDurationRunnable = new Runnable() {
		public void run() {
			durationExpired();
		}
	};

	public PingTestTask(BaseTest test, TestTaskListener listener) {
		super(test, listener);
	}
	
	public void killProgressUpdates() {
		try {
			if (mProgressHandler!=null) mProgressHandler.removeCallbacks(mProgressRunnable);
		} catch (Exception e) {

		}
	}
	
	public void killDurationHandler() {
		try {
			mDurationHandler.removeCallbacks(mDurationRunnable);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Ends the test with what has been gathered: it rebuilds mResult, then reports error code 4
	 * when no sample was kept and completion otherwise. It acts only while not cancelled, and it
	 * cancels before telling the listener.
	 */
	public synchronized void durationExpired() {
		try {
			if (!isCancelled()) {
				cancel();
				
				calculateProgress();

				if (mPingTimes == null || mPingTimes.size() == 0) {
					mResult.setErrorCode(4);
					getListener().taskError(this, new IOException(), mResult);
				} else {
					getListener().taskComplete(this, mResult);
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Ends the test with error code 2. It is reached only when the failure limit is hit before any
	 * sample was kept.
	 */
	public synchronized void pingTestFailed() {
		try {
			if (!isCancelled()) {
				cancel();
				
				calculateProgress();

				mResult.setErrorCode(2);
				getListener().taskError(this, new IOException(), mResult);
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Rebuilds mResult from every collected sample. The mean is the integer average, and jitter is
	 * the population standard deviation sqrt(n*Σx² − (Σx)²)/n; for samples 10 and 20 that is
	 * sqrt(1000 − 900)/2 = 5. A NaN jitter is stored as -1, and an empty list marks the result
	 * timed out. The trimming in setPingTimes does not change the mean or the jitter.
	 */
	private void calculateProgress() {
		try {
			String url = ((PingTest)getTest()).getUrl();

			long pingTotal = 0;
			int nPings = 0;
			long pingTimeSq = 0;
			for (int x=0; x < mPingTimes.size(); x++) {
				long pingTimeVal = mPingTimes.get(x).longValue();
				pingTotal += pingTimeVal;
				pingTimeSq += (pingTimeVal * pingTimeVal);
				nPings++;
			}

			mResult = new PingTestResult();
			mResult.setUrl(url);

			if (nPings > 0) {
				double pingJitterVal = Math.sqrt((nPings * pingTimeSq) - (pingTotal * pingTotal));
				pingJitterVal *= 1d / (double)nPings;
				long pingJitter = (long)(Double.isNaN(pingJitterVal) ? -1f : pingJitterVal);

				mResult.setPingTimes(mPingTimes);
				if (nPings > 0) mResult.setPingTime(pingTotal / nPings);
				mResult.setJitter(pingJitter);
			} else {
				mResult.setTimedOut(true);
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void doTask() {
		try {
			getListener().taskStarted(this);
			
			mFailedPings = 0;
			
			mDurationHandler = new Handler(Looper.getMainLooper());
			// The timer fires once, after the test's duration. Progress callbacks start after 50
			// ms and then repeat every 200 ms from updateProgress.
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());
			if (getPostProgressUpdates()) {
				mProgressHandler = new Handler(Looper.getMainLooper());
				mProgressHandler.postDelayed(mProgressRunnable, 50);
			}
			mPingTimes = new ArrayList<Long>();
			
			mPingThread = new PingThread(this);
			mPingThread.start();
		} catch (Exception e) {
			if (!isCancelled()) {
				BralatroTools.logException(getClass().getName(), e);
				
				PingTestResult result = new PingTestResult();
				result.setErrorCode(1);
				getListener().taskError(this, e, result);
			}
		}
	}

	@Override
	protected synchronized void cancelTask() {
		killProgressUpdates();
		if (mPingThread!=null) {
			mPingThread.cancel();
		}
	}
	
	public synchronized void pingThreadComplete(PingThread pingThread) {
		if (!isCancelled()) {
			mPingNumber++;
			// discard the first ping result (setup time)
			if (mPingNumber >= 2) {
				mPingTimes.add(pingThread.getPingTime());
				BralatroTools.log(getClass().getName(), "Ping " + mPingNumber + " completed: " + pingThread.getPingTime() + " ms");
			} else {
				BralatroTools.log(getClass().getName(), "Setup Ping " + mPingNumber + " discarded: " + pingThread.getPingTime() + " ms");
			}
			
			// Called on the ping thread; the lock keeps the main thread from reading mResult
			// while it is replaced here.
			calculateProgress();
			getListener().taskProgressUpdated(this, mResult);
			
			mPingThread = new PingThread(this);
			mPingThread.start();
		}
	}
	
	public synchronized void updateProgress() {
		try {
			if (!isCancelled()) {
				getListener().taskProgressUpdated(this, mResult);
				mProgressHandler.postDelayed(mProgressRunnable, 200);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public synchronized void pingThreadError(PingThread pingThread) {
		if (!isCancelled()) {
			mFailedPings++;
			if (mFailedPings < MAX_FAILED_PINGS) {
				mPingThread = new PingThread(this);
				mPingThread.start();
			} else {
				// The timer is stopped first so it cannot fire after the test has already ended
				// here.
				killDurationHandler();
				if (mPingTimes == null || mPingTimes.size() == 0) {
					pingTestFailed();
				} else {
					durationExpired();
				}
			}
		}
	}
}
