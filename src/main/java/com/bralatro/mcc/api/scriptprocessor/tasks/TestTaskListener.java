/*
 * Callbacks a TestTask uses to report its start, progress, errors, timeouts and completion with a
 * TestResult, plus hooks to register a test point and fetch the latest MiniTrackerPoint.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;

public interface TestTaskListener {
	
	public void taskStarted(TestTask task);
	
	public void taskError(TestTask task, Exception error, TestResult result);
	
	public void taskProgressUpdated(TestTask task, TestResult result);
	
	public void taskComplete(TestTask task, TestResult result);
	
	public void taskTimedOut(TestTask task, TestResult result);
	
	public void registerTestPoint(String type);
	
	public MiniTrackerPoint getLatestMiniTrackerPoint();
}
