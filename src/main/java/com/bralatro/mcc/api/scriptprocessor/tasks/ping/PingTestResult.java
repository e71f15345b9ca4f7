/*
 * Holds one ping test's outcome: mean ping time, jitter, target URL, duration and a trimmed copy
 * of the samples. It serialises the scalar fields, plus the inherited timestamp, timeout flag and
 * error code, to JSON. The samples are stored apart from the mean and jitter, which callers set
 * separately.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class PingTestResult extends TestResult {
	
	private long mDuration = 0;
	private long mPingTime = 0;
	private long mPingJitter = 0;
	private ArrayList<Long> mPingTimes;
	private String mUrl;
	
	/**
	 * Copies the list, then drops its largest 5% by repeatedly removing the maximum. nRemove uses
	 * integer division, so 19 samples remove none, 20 remove one and 40 remove two. Ties remove
	 * the earliest index, and the caller's list is left as it was.
	 */
	public void setPingTimes(ArrayList<Long> pingTimes) {
		mPingTimes = new ArrayList<Long>();
		mPingTimes.addAll(pingTimes);
		
		// Remove the top 5% of samples
		int nRemove = 5 * mPingTimes.size() / 100;
		for (int j = 0; j < nRemove; j++) {
			long max = Integer.MIN_VALUE;
			int maxIndex = -1;
			
			for (int i = 0; i < mPingTimes.size(); i++) {
				long pingTime = mPingTimes.get(i).longValue();
				
				if (pingTime > max) {
					max = pingTime;
					maxIndex = i;
				}
			}
			
			mPingTimes.remove(maxIndex);
		}
	}
	
	public void setJitter(long jitter) {
		mPingJitter = jitter;
	}
	
	public long getJitter() {
		return mPingJitter;
	}
	
	public ArrayList<Long> getPingTimes() {
		return mPingTimes;
	}
	
	public void setPingTime(long pingTime) {
		mPingTime = pingTime;
	}
	
	public long getPingTime() {
		return mPingTime;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setDuration(long duration) {
		mDuration = duration;
	}
	
	public long getDuration() {
		return mDuration;
	}

	@Override
	public JSONObject toJson() {
		// The samples and duration are not written, and any exception while building returns null
		// rather than a partial object.
		JSONObject pingTestObject = null;
		try {
			pingTestObject = new JSONObject();
			pingTestObject.put("type", "ping");
			pingTestObject.put("timestamp", getTimestamp());
			pingTestObject.put("data_ping_time", getPingTime());
			pingTestObject.put("data_ping_jitter", getJitter());
			pingTestObject.put("data_ping_url", getUrl());
			pingTestObject.put("timeout", hasTimedOut());
			pingTestObject.put("error_code", getErrorCode());
			
		} catch (Exception e) {
			pingTestObject = null;
		}
		
		return pingTestObject;
	}
	
}
