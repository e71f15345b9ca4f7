/*
 * Callback interface for following a script run. It reports the start and end of the whole test
 * list, and the start, progress, error, time-out and completion of each task. Each task event
 * carries the script id and, except at start, the task's TestResult.
 */
package com.bralatro.mcc.api.scriptprocessor;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

import java.util.ArrayList;

public interface ScriptProcessorManagerListener {
	public void scriptStarted(ArrayList<BaseTest> testList);
	public void taskStarted(int scriptId, TestTask task);
	public void taskError(int scriptId, TestTask task, Exception error, TestResult result);
	public void taskTimedOut(int scriptId, TestTask task, TestResult result);
	public void taskComplete(int scriptId, TestTask task, TestResult result);
	public void taskProgressUpdated(int mScriptId, TestTask mTask, TestResult result);
	public void scriptComplete(ArrayList<TestResult> results);
}
