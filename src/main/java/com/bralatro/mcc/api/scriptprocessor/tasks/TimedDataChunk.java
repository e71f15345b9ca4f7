/*
 * Records one timed transfer sample. The constructor derives the speed in bytes per second from
 * the byte count and duration, toString renders the sample for reading, and toCsvString renders it
 * as a line whose columns follow csvHeaderString.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public final class TimedDataChunk implements Serializable {

	private static final long serialVersionUID = -8799223177300914785L;
	
	private long mDuration = 0;
	private long mBytes = 0;
	private long mSpeed = 0;
	private long mTimestamp = 0;
	private long mTotalBytes = 0;
	private String mServicePointJsonString = null;

	public TimedDataChunk(long timestamp, long duration, long bytes, String servicePointJsonString) {
		mTimestamp = timestamp;
		mDuration = duration;
		mBytes = bytes;
		// Speed is in bytes per second: 5000 bytes in 250 ms gives 5000*1000/250 = 20000. A zero
		// or negative duration yields 0 so that nothing is divided by zero.
		if (duration>0) mSpeed = (long)((double)(bytes*1000.0)/duration);
		else mSpeed = 0;
		this.mServicePointJsonString = servicePointJsonString;
	}
	
	public TimedDataChunk(TimedDataChunk chunk)
	{
		this.mTimestamp = chunk.getTimestamp();
		this.mDuration = chunk.getDuration();
		this.mSpeed = chunk.getSpeed();
		this.mBytes = chunk.getBytes();
		this.mServicePointJsonString = chunk.getServicePointJsonString();
	}

	public void setTotalBytes(long totalBytes)
	{
		mTotalBytes = totalBytes;
	}
	
	public final long getTimestamp() { return mTimestamp; }
	
	public final long getDuration() { return mDuration; }
	
	public final long getBytes() { return mBytes; }
	
	public final long getSpeed() { return mSpeed; }
	
	@Override
	public final String toString() {
		String s = "";
		s += mBytes + " bytes in " + mDuration + " ms - " + BralatroTools.round(mSpeed*8/1000,2) + " kbps";
		return s;
	}
	
	public final String toCsvString() {
		String s = "";
		// The Total Size column comes from setTotalBytes and stays 0 unless that was called; the
		// last column turns bytes per second into kilobits per second, so 20000 becomes 160.
		s+=  mTimestamp + "," + mTotalBytes + "," + mBytes + "," + mDuration + "," + mSpeed + "," + BralatroTools.round(mSpeed*8/1000,2);
		return s;
	}

	public final String getServicePointJsonString() {
		return mServicePointJsonString;
	}
	
	public final static String csvHeaderString() {
		return "Timestamp,Total Size,Size,Duration,Speed,Kbps";
	}
	
}
