/*
 * Holds a test's outcome: an error code that defaults to TestTask.ERROR_NO_ERROR and decides
 * isError, a timed-out flag, and a timestamp that toJson writes next to a "testresult" type.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import org.json.JSONObject;

public abstract class TestResult {
	
	private int mErrorCode = TestTask.ERROR_NO_ERROR;
	private boolean mTimedOut = false;
	private long mTimestamp = 0;

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public boolean isError() {
		return mErrorCode != TestTask.ERROR_NO_ERROR;
	}
	
	public boolean hasTimedOut() {
		return mTimedOut;
	}
	
	public void setTimedOut(boolean timedOut) {
		mTimedOut = timedOut;
	}
	
	public void setTimestamp(long timestamp)
	{
		this.mTimestamp = timestamp;
	}
	
	public long getTimestamp()
	{ 
		return this.mTimestamp; 
	}

	public JSONObject toJson() {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("type", "testresult");
			jsonObj.put("timestamp", this.getTimestamp());
		} catch (Exception e) {
			// If building the object fails, null is returned instead of a partial object, so
			// callers must check for null.
			jsonObj = null;
		}
		return jsonObj;
	}

}
