/*
 * Base for test runners that each run on their own thread: run() records monotonic and wall-clock
 * start times and then hands off to the subclass's doTask, while cancel() sets the flag and calls
 * cancelTask at most once. Subclasses report back through the TestTaskListener and the BaseTest
 * given at construction, and the ERROR_ constants index the two name tables.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class TestTask extends Thread {
	
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_CONNECTION_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_SOCKET_TIMEOUT = 4;
	public static final int ERROR_NOT_EXECUTED = 5;
	
	/**
	 * Indexed by the ERROR_ constants, so ERROR_SOCKET_TIMEOUT (4) maps to "NETWORK_TIMEOUT"; a
	 * new code needs an entry at the same position in both tables.
	 */
	public final static String[] ERROR_CODES = {
		"NO_ERROR",
		"FILE_NOT_FOUND",
		"NETWORK_ERROR",
		"INTERNAL_ERROR",
		"NETWORK_TIMEOUT",
		"NOT_EXECUTED"
	};
	
	public final static String[] ERROR_DESCRIPTIONS = {
		"None",
		"File not found",
		"Network connection error",
		"Internal error",
		"Network timeout",
		"Not Executed"
	};

	private TestTaskListener mListener;
	private BaseTest mTest;
	
	private boolean mIsCancelled;
	
	private long mTaskStartTime = 0;
	private long mTaskUTCStartTime = 0;

    private boolean mPostProgressUpdates = false;
	
	public TestTask() { }
	
	public TestTask(BaseTest test, TestTaskListener listener) {
		mTest = test;
		mListener = listener;
	}
	
	public final BaseTest getTest() { return mTest; }
	public final TestTaskListener getListener() { return mListener; }
	
	@Override
	public final void run() {
		mIsCancelled = false;
		mTaskStartTime = SystemClock.elapsedRealtime();
		mTaskUTCStartTime = BralatroTools.currentTimeMillis();
		doTask();
	}
	
	/**
	 * The synchronized check-and-set makes concurrent calls invoke cancelTask only once.
	 */
	public final synchronized void cancel() {
		if (!isCancelled()) {
			mIsCancelled = true;
			cancelTask();
		}
	}
	
	public final boolean isCancelled() { return mIsCancelled; }
	
	public final long getTaskStartTime() {
		return mTaskStartTime;
	}

	public final long getTaskUTCStartTime() {
		return mTaskUTCStartTime;
	}
	
	/**
	 * Stays 0 until run() has set the start time; after that it grows with elapsedRealtime, which
	 * wall-clock changes do not affect.
	 */
	public final long getDuration() {
		return mTaskStartTime > 0 ? SystemClock.elapsedRealtime() - mTaskStartTime : 0;
	}
	
	public long getElapsedProgress() {
		return getDuration();
	}
	
	protected abstract void doTask();
	protected abstract void cancelTask();

    public void setPostProgressUpdates(boolean flag) {
        this.mPostProgressUpdates = flag;
    }

    public boolean getPostProgressUpdates() {
        return this.mPostProgressUpdates;
    }

}
