/*
 * Holds a video download test's results on top of the base download result fields. Each
 * addTestResult call appends one VirtualVideoDownloadTestResult, and getTestResultsAsJsonArray
 * serializes that list. toJson emits only the type tag and timestamp, without the list.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDownloadTestResult extends DownloadTestResult
{
	private ArrayList<VirtualVideoDownloadTestResult> mResults = new ArrayList<VirtualVideoDownloadTestResult>();

	public void addTestResult(int virtualResolution, String url, long duration, long size, long avgSpeed, int errorCode, long maxSpeed)
	{
		VirtualVideoDownloadTestResult virtualResult = new VirtualVideoDownloadTestResult(virtualResolution, url, duration, size, avgSpeed, errorCode, maxSpeed);
		mResults.add(virtualResult);
	}
	
	/**
	 * Returns the live list itself, so changes made by callers show up in later calls.
	 */
	public ArrayList<VirtualVideoDownloadTestResult> getTestResults()
	{
		return mResults;
	}
	
	public JSONArray getTestResultsAsJsonArray()
	{
		JSONArray jsonArray = new JSONArray();
		
		try
		{ 
			for (int i = 0; i < mResults.size(); i++)
			{
				jsonArray.put(mResults.get(i).toJson());
			}
		}
		catch (Exception ignore) { }
		
		return jsonArray;
	}
	
	@Override
	public JSONObject toJson()
	{
		JSONObject jsonObject = null;
		
		try 
		{
			jsonObject = new JSONObject();		
			jsonObject.put("type", "videotest");
			jsonObject.put("timestamp", getTimestamp());

		} catch (Exception e) {
			// Any failure returns null rather than a partly filled object.
			jsonObject = null;
		}
		
		return jsonObject;
	}
}
