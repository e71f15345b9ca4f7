/*
 * Holds the measurements of one page-load test (URL, setup time, load duration, bytes received)
 * plus a label and an order value, and turns them into JSON together with the inherited error flag
 * and a text name for the error code. The ERROR_* constants double as indexes into ERROR_CODES,
 * which supplies those names.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class BrowserTestResult extends TestResult {
	private String mLabel;
	private long mOrder;

	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_NETWORK_TIMEOUT = 4;
	public static final int ERROR_INVALID_URL = 5;
	public static final int ERROR_TASK_TIMEOUT =6;

	/**
	 * Each name sits at the index equal to its ERROR_* constant, so a new code needs a constant
	 * and a name appended at the same position.
	 */
	public static final String[] ERROR_CODES = new String[] { "NO_ERROR",
			"FILE_NOT_FOUND", "NETWORK_ERROR", "INTERNAL_ERROR",
			"NETWORK_TIMEOUT", "INVALID_URL","TASK TIMEOUT" };

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("url", mUrl);
			// JSON keys differ from the field names: the ping time is written as setup_time and
			// the page load time as duration.
			jsonObject.put("setup_time", mPingTime);
			jsonObject.put("duration", mPageLoadTime);
			jsonObject.put("data_downloaded", mTestBytesReceived);

			if (isError())
				jsonObject.put("error", true);
			else
				jsonObject.put("error", false);

			// A code outside 0..6, such as -1 or 7, throws ArrayIndexOutOfBoundsException here and
			// is reported as "INTERNAL_ERROR", so the key is still present.
			try {
				jsonObject.put("browser_error_code",
						ERROR_CODES[getErrorCode()]);
			} catch (Exception e) {
				jsonObject.put("browser_error_code",
						ERROR_CODES[ERROR_INTERNAL_ERROR]);
			}
		} catch (Exception e) {
		}

		// Label and order are not written. If a put fails, the object keeps whatever keys were
		// added before the failure, and it is returned rather than null.
		return jsonObject;
	}

	private String mUrl;
	private long mPingTime;
	private long mPageLoadTime;
	private long mTestBytesReceived;

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long order) {
		this.mOrder = order;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		mPingTime = pingTime;
	}

	public long getPageLoadTime() {
		return mPageLoadTime;
	}

	public void setPageLoadTime(long pageLoadTime) {
		mPageLoadTime = pageLoadTime;
	}

	public long getTestBytesReceived() {
		return mTestBytesReceived;
	}

	public void setTestBytesReceived(long bytesReceived) {
		mTestBytesReceived = bytesReceived;
	}

	/**
	 * Lists the four measured values only; label, order and error state are left out.
	 */
	public String toString() {
		return "[url=" + mUrl + " pageLoadTime=" + mPageLoadTime + " size="
				+ mTestBytesReceived + " ping=" + mPingTime + "]";
	}
}
