/*
 * Runs the URLs of a BrowserGroupTest one after another, each in a fresh BrowserGroupTestThread
 * that is started from the main looper after that URL's delay. The thread reports back through
 * browserTestComplete, browserTestError or browserTestTimedOut. Each of these records an entry in
 * the shared BrowserGroupTestResult, advances mTestIndex, and then either starts the next URL or
 * calls taskComplete once every URL has a result. Cancelling stops the current thread, and the
 * flag is checked before each new thread starts.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BrowserGroupTestTask extends TestTask {

	private BrowserGroupTestResult mBrowserTestResult;
	private BrowserGroupTestThread mBrowserTestThread;
	private Context mContext;
	private int mTestIndex = 0;
	/**
	 * Set when the current URL's thread is created; getElapsedProgress measures the running URL
	 * from this time.
	 */
	private long mBrowserThreadStartTime = 0;
	
	public BrowserGroupTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		this.mContext = context;
	}

	@Override
	protected void doTask() {
		try {
			BrowserGroupTest bgTest = (BrowserGroupTest) getTest();
			mBrowserTestResult = new BrowserGroupTestResult();
			if (getListener()!=null) getListener().taskStarted(this);		
			if (bgTest!=null) {
				mTestIndex = 0;
 				startNextBrowserTest();
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			getListener().taskError(this, e, null);
		}
	}
	
	public void startNextBrowserTest() {
		try {
			if (isCancelled()) return;
			BrowserGroupTest bgTest = (BrowserGroupTest) getTest();
			
			// mTestIndex selects the URL, and only the three result callbacks advance it, so each
			// URL is started only after the one before it has reported.
			final String url = bgTest.getUrl(mTestIndex);
			final String label = bgTest.getLabel(mTestIndex);
			final int delay = bgTest.getDelay(mTestIndex);
			final long timeout = bgTest.getTimeout();
			
			final BrowserGroupTestTask task = this;

			BralatroTools.log(getClass().getName(), "Testing " + url + " (delay="+delay+"ms timeout="+timeout+"ms)");
			
			if (delay>0) {
				// The thread is created in a main-looper runnable, after delay ms when the delay
				// is positive; the runnable checks for cancellation again because cancel may
				// arrive during the wait.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isCancelled()) return;
						mBrowserThreadStartTime = SystemClock.elapsedRealtime();
						mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
						mBrowserTestThread.start();
					}
				}, delay);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (isCancelled()) return;
						mBrowserThreadStartTime = SystemClock.elapsedRealtime();
						mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
						mBrowserTestThread.start();
					}
				});
			}
			
		} catch (Exception e) {
			getListener().taskError(this, e, null);
		}
	}
	
	public void browserTestComplete(String url, String label, long ping, long loadTime, long pageSize) {

		BrowserGroupTest test = (BrowserGroupTest)getTest();
		
		mBrowserTestResult.addTestResult(url, label, loadTime, ping, pageSize);
		BralatroTools.log(getClass().getName(), "Test Complete " + url + " (ping="+ping+" loadtime="+loadTime+" size="+pageSize+")");
		
		mTestIndex++;
		// The run ends when the index equals getNumUrls: with 3 URLs, the third callback moves the
		// index to 3 and reports the full result.
		if (mTestIndex==test.getNumUrls()) {
			getListener().taskComplete(this, mBrowserTestResult);
		} else {
			startNextBrowserTest();
		}
	}
	
	public void browserTestError(String url, String label) {
		
		BrowserGroupTest test = (BrowserGroupTest)getTest();
		
		mBrowserTestResult.addTestResultError(url, label);
		BralatroTools.logWarning(getClass().getName(), "Test Error " + url);
		
		mTestIndex++;
		if (mTestIndex==test.getNumUrls()) {
			getListener().taskComplete(this, mBrowserTestResult);
		} else {
			startNextBrowserTest();
		}
	}
	
	public void browserTestTimedOut(String url, String label) {
		
		BrowserGroupTest test = (BrowserGroupTest)getTest();
		
		// A timeout is stored like any other failure, with code NETWORK_ERROR and zero timings.
		mBrowserTestResult.addTestResultError(url, label);
		BralatroTools.logWarning(getClass().getName(), "Test Timeout " + url);
		
		mTestIndex++;
		if (mTestIndex==test.getNumUrls()) {
			getListener().taskComplete(this, mBrowserTestResult);
		} else {
			startNextBrowserTest();
		}
	}

	@Override
	protected void cancelTask() {
		if (mBrowserTestThread!=null) mBrowserTestThread.cancel();
	}

	/**
	 * Estimates progress in ms: each finished URL counts as the full timeout and the running one
	 * as the time since its thread started, so with a timeout of 10000, index 1 and 2500 ms
	 * elapsed the result is 12500.
	 */
	@Override
	public long getElapsedProgress() {
        long progress = 0;
		BrowserGroupTest test = (BrowserGroupTest)getTest();
		for (int i=0; i<test.getNumUrls(); i++) {
			if (i == mTestIndex) {
				BralatroTools.logInfo(getClass().getName(), "Test " + i + " current");
				progress += SystemClock.elapsedRealtime()-mBrowserThreadStartTime;
			}
			else if (i < mTestIndex) {
				BralatroTools.logInfo(getClass().getName(), "Test " + i + " complete");
				progress += getTest().getTimeout();
			}
		}
		return progress;
	}
}
