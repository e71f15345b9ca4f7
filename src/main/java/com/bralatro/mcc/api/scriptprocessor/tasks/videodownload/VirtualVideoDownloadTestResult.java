/*
 * Holds the metrics of one resolution's virtual video download and turns them into a JSON object
 * for reporting. The constructor sets every field; resolution, play start time and the two buffer
 * figures also have setters, but the rebuffer count and rebuffer time can only be set there.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import org.json.JSONObject;

/**
 * A test result for a virtual video download
 */
public class VirtualVideoDownloadTestResult
{
	private int mResolution;
	private String mUrl;
	private long mPlayStartTime;
	private long mMinBufferVideoTime;
	private long mMinBufferSize;
        private int mRebufferCount;
        private long mRebufferTime;
	
	public VirtualVideoDownloadTestResult(int resolution, String url, long playStartTime, long minBufferVideoTime, long minBufferSize, int rebufferCount, long rebufferTime) {
		mResolution = resolution;
		mPlayStartTime = playStartTime;
		mMinBufferSize = minBufferSize;
		mMinBufferVideoTime = minBufferVideoTime;
		mUrl = url;
                mRebufferCount = rebufferCount;
                mRebufferTime = rebufferTime;
	}
	
	public void setResolution(int resolution) {
		mResolution = resolution;
	}
	
	public int getResolution() {
		return mResolution;
	}
	
	public void setPlayStartTime(long playStartTime) {
		mPlayStartTime = playStartTime;
	}
	
	public void setMinBufferVideoTime(long bufferTime) {
		mMinBufferVideoTime = bufferTime;
	}
	
	public void setMinBufferSize(long bufferSize) {
		mMinBufferSize = bufferSize;
	}
	
	public long getPlayStartTime() {
		return mPlayStartTime;
	}
	
	public long getMinBufferVideoTime() {
		return mMinBufferVideoTime;
	}
	
	public long getMinBufferSize() {
		return mMinBufferSize;
	}
	
    /**
     * Writes six keys; the url is kept on the object but not written. Any exception from put is
     * dropped, so the object keeps whatever keys were already added.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("resolution", mResolution);
            result.put("play_time", mPlayStartTime);
            result.put("buffer_time", mMinBufferVideoTime);
            result.put("buffer_size", mMinBufferSize);
            result.put("rebuffer_count", mRebufferCount);
            result.put("rebuffer_time", mRebufferTime);
        } catch (Exception e) {}

        return result;
    }

}
