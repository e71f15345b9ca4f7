/*
 * Collects one entry per tested URL, success or failure, in the order the entries are added, and
 * serialises them to JSON. Successful loads carry timings, size and code "NO_ERROR"; failures
 * carry zeros, the error flag and "NETWORK_ERROR". toJson wraps the entries in a "browser" typed
 * object with the inherited timestamp, while toJsonArray returns only the entries.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserGroupTestResult extends TestResult {
	
	private ArrayList<UrlResult> mResults;
	
	private class UrlResult {
		public String url;
		public long loadTime;
		public long pingTime;
		public long pageSize;
		public String label;
		public boolean error = false;
		public String errorCode = null;
		
		/**
		 * Fields are renamed on output: pingTime becomes setup_time and loadTime becomes duration;
		 * label is left out when null.
		 */
		public JSONObject toJson() {
			JSONObject oUrl = new JSONObject();
			try {
				oUrl.put("url",this.url);
				oUrl.put("setup_time",this.pingTime);
				oUrl.put("duration",this.loadTime);
				oUrl.put("data_downloaded",this.pageSize);
				oUrl.put("error", this.error);
				if (this.label!=null) oUrl.put("label", this.label);
				oUrl.put("browser_error_code", this.errorCode);
			} catch (Exception e) { }
			return oUrl;
		}
	}
	
	public void addTestResult(String url, String label, long loadTime, long pingTime, long pageSize) {
		// Entries with a null url are dropped without notice; the list is created on the first
		// accepted entry.
		if (url!=null) {
			if (mResults==null) mResults = new ArrayList<UrlResult>();
			UrlResult u = new UrlResult();
			u.url = url;
			u.loadTime = loadTime;
			u.pingTime = pingTime;
			u.pageSize = pageSize;
			u.label = label;
			u.error = false;
			u.errorCode = "NO_ERROR";
			mResults.add(u);
		}
	}
	
	public void addTestResultError(String url, String label) {
		if (url!=null) {
			if (mResults==null) mResults = new ArrayList<UrlResult>();
			UrlResult u = new UrlResult();
			u.url = url;
			u.loadTime = 0;
			u.pingTime = 0;
			u.pageSize = 0;
			u.label = label;
			u.error = true;
			u.errorCode = "NETWORK_ERROR";
			mResults.add(u);
		}
	}
	
	/**
	 * Returns an empty array when nothing has been added.
	 */
	public JSONArray toJsonArray() {
		JSONArray oResultsArray = new JSONArray();
		try {
			if (mResults!=null) {
				for (UrlResult u : mResults) oResultsArray.put(u.toJson());
			}
		} catch (Exception e) { }
		return oResultsArray;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("type", "browser");
			jsonObj.put("timestamp", this.getTimestamp());
			JSONArray jsonArray = new JSONArray();
			for (UrlResult urlResult : mResults) {
				jsonArray.put(urlResult.toJson());
			}
			jsonObj.put("json_browser_test_results", jsonArray);
		} catch (Exception e) {
			jsonObj = null;
		}
		return jsonObj;
	}

}
