/*
 * Holds one network measurement (average and peak download and upload speeds, ping, Wi-Fi state,
 * technology, signal strength, and browser and video test results kept as JSON array text) and
 * turns it into a JSON object. The class is Serializable, so whole instances can be stored as they
 * are, and NetworkTestResults keeps them in a hashtable keyed by the decimal string of
 * getTimestamp. Setters fill the fields one at a time, and toJson reads them all in a single pass.
 */
package com.bralatro.mcc.api.networktestresults;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkTestResult implements Serializable
{
	private static final long serialVersionUID = -176606759002808406L;
	
	private String mUid = null;
	private long mTimestamp = 0;
	private long mAvgDownloadSpeed = 0;
	private long mMaxDownloadSpeed = 0;
	private long mAvgUploadSpeed = 0;
	private long mMaxUploadSpeed = 0;
	private int mPingTime = 0;
	private int mPingJitter = 0;
	private boolean mWifiConnected = false;
	private int mTechnologyType = 0;
	private int mSignalStrength = 0;
	private String mBrowserTestResult = null;
	private String mVideoTestResult = null;
	
	/**
	 * The argument is stored as the timestamp, which is also the value NetworkTestResults turns
	 * into the hashtable key; for example, 42 becomes the key "42".
	 */
	public NetworkTestResult(long uid)
	{
		mTimestamp = uid;
	}
	
	public String toJsonString()
	{
		return toJson().toString();
	}
	
	/**
	 * Builds an object with wifi_connected, technology, signal and a nested speedtest object, and
	 * adds browsertest and videotest only when their strings are non-null. The stored strings are
	 * parsed here, so malformed text throws inside the try. The exception is swallowed and the
	 * returned object holds whatever was put before the failure; for example, a bad browser string
	 * drops both browsertest and videotest.
	 */
	public JSONObject toJson()
	{
		JSONObject root = new JSONObject();
		try
		{
			root.put("wifi_connected", mWifiConnected);
			root.put("technology", mTechnologyType);
			root.put("signal", mSignalStrength);
			
			JSONObject speedtest = new JSONObject();
			speedtest.put("download_speed", mAvgDownloadSpeed);
			speedtest.put("upload_speed", mAvgUploadSpeed);
			speedtest.put("download_speed_max", mMaxDownloadSpeed);
			speedtest.put("upload_speed_max", mMaxUploadSpeed);
			// The ping time goes out under the key ping_speed, and the jitter value is not written
			// to the JSON.
			speedtest.put("ping_speed", mPingTime);
			root.put("speedtest", speedtest);
			
			if (mBrowserTestResult != null)
			{
				JSONArray browserTests = new JSONArray(mBrowserTestResult);
				root.put("browsertest", browserTests);
			}
			
			if (mVideoTestResult != null)
			{
				JSONArray videoTests = new JSONArray(mVideoTestResult);
				root.put("videotest", videoTests);
			}
		}
		catch (Exception e) { }
		return root;
	}
	
	public String getUid()
	{
		return mUid;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public void setAvgDownloadSpeed(long speedBps)
	{
		mAvgDownloadSpeed = speedBps;
	}
	
	public long getAvgDownloadSpeed()
	{
		return mAvgDownloadSpeed;
	}
	
	public void setMaxDownloadSpeed(long speedBps)
	{
		mMaxDownloadSpeed = speedBps;
	}
	
	public long getMaxDownloadSpeed()
	{
		return mMaxDownloadSpeed;
	}
	
	public void setAvgUploadSpeed(long speedBps)
	{
		mAvgUploadSpeed = speedBps;
	}
	
	public long getAvgUploadSpeed()
	{
		return mAvgUploadSpeed;
	}
	
	public void setMaxUploadSpeed(long speedBps)
	{
		mMaxUploadSpeed = speedBps;
	}
	
	public long getMaxUploadSpeed()
	{
		return mMaxUploadSpeed;
	}
	
	public void setPingTime(int pingMs)
	{
		mPingTime = pingMs;
	}
	
	public int getPingTime()
	{
		return mPingTime;
	}
	
	public void setPingJitter(int jitterMs)
	{
		mPingJitter = jitterMs;
	}
	
	public int getPingJitter()
	{
		return mPingJitter;
	}
	
	public void setWifiConnected(boolean b)
	{
		mWifiConnected = b;
	}
	
	public boolean isWifiConnected()
	{
		return mWifiConnected;
	}
	
	public void setTechnologyType(int i)
	{
		mTechnologyType = i;
	}
	
	public int getTechnologyType()
	{
		return mTechnologyType;
	}
	
	public void setSignalStength(int i)
	{
		mSignalStrength = i;
	}
	
	public int getSignalStrength()
	{
		return mSignalStrength;
	}
	
	public void setBrowserTestResult(String browserTestJson)
	{
		mBrowserTestResult = browserTestJson;
	}
	
	public String getBrowserTestResult()
	{
		return mBrowserTestResult;
	}
	
	public void setVideoTestResult(String videoTestJson)
	{
		mVideoTestResult = videoTestJson;
	}
	
	public String getVideoTestResult()
	{
		return mVideoTestResult;
	}
}
