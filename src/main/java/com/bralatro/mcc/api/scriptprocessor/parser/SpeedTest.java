/*
 * Holds the settings of a combined speed test with download, upload and ping phases, each with its
 * own URL, duration and timeout, and builds separate DownloadTest, UploadTest and PingTest objects
 * from them on request. String setters let values read from a script reach the numeric fields
 * through tryParseLong. The download and upload tests share one multiple-threads flag, while the
 * ping test gets none. The total timeout and total duration add the three phases together.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class SpeedTest extends BaseTest {

	private long mDownloadDuration = 0;
	private long mDownloadTimeout = 0;
	private String mDownloadUrl;
	private long mUploadDuration = 0;
	private long mUploadTimeout = 0;
	/**
	 * Zero means no size was given, and getUploadTest then leaves the upload test's own default in
	 * place.
	 */
	private long mMaxUploadSize = 0;
	private String mUploadUrl;
	private long mPingDuration = 0;
	private long mPingTimeout = 0;
	private String mPingUrl;
	
	private boolean mUseMultipleThreads = false;
	
	public SpeedTest() {
	}

	/**
	 * Builds a new object on each call from the current fields, so the result reflects only the
	 * settings made before the call. The raw stored URL is passed, not the prefixed form that
	 * getDownloadUrl returns.
	 */
	public DownloadTest getDownloadTest() {
		DownloadTest downloadTest = new DownloadTest();
		downloadTest.setDuration(mDownloadDuration);
		downloadTest.setTimeout(mDownloadTimeout);
		downloadTest.setUrl(mDownloadUrl);
		downloadTest.setUseMultipleThreads(mUseMultipleThreads);
		return downloadTest;
	}
	
	public boolean useMultipleThreads() {
		return mUseMultipleThreads;
	}

	public void setUseMultipleThreads(boolean useMultipleThreads) {
		this.mUseMultipleThreads = useMultipleThreads;
	}

	/**
	 * Resets the flag to false first, so null or any unrecognised word leaves it off. The text is
	 * lowercased and trimmed before matching, so " Yes " turns the flag on while "2" does not.
	 */
	public void setUseMultipleThreads(String useMultipleThreads) {
		this.mUseMultipleThreads = false;
		if (useMultipleThreads!=null) {
			useMultipleThreads = useMultipleThreads.toLowerCase();
			useMultipleThreads = useMultipleThreads.trim();
			if (useMultipleThreads.equals("1") ||
					useMultipleThreads.equals("true") ||
					useMultipleThreads.equals("yes") ||
					useMultipleThreads.equals("on")) {
				this.mUseMultipleThreads = true;
			}
		}
	}

	public String getDownloadUrl() {
		if (mDownloadUrl!=null) {
			if (!mDownloadUrl.toLowerCase().startsWith("http://") &&
				!mDownloadUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mDownloadUrl;
			}
		}
		return mDownloadUrl;
	}

	public void setDownloadUrl(String url) {
		this.mDownloadUrl = url;
	}

	public long getDownloadDuration() {
		return mDownloadDuration;
	}

	public void setDownloadDuration(long durationMs) {
		this.mDownloadDuration = durationMs;
	}
	
	public void setDownloadDuration(String durationMs) {
		setDownloadDuration(tryParseLong(durationMs));
	}

	public long getDownloadTimeout() {
		return mDownloadTimeout;
	}

	public void setDownloadTimeout(long timeoutMs) {
		this.mDownloadTimeout = timeoutMs;
	}
	
	public void setDownloadTimeout(String timeoutMs) {
		setDownloadTimeout(tryParseLong(timeoutMs));
	}

	public UploadTest getUploadTest() {
		UploadTest uploadTest = new UploadTest();
		uploadTest.setDuration(mUploadDuration);
		uploadTest.setTimeout(mUploadTimeout);
		uploadTest.setUrl(mUploadUrl);
		uploadTest.setUseMultipleThreads(mUseMultipleThreads);
		// The size is passed as text because UploadTest only accepts it as a String, which it
		// parses back. Skipping zero keeps UploadTest's default of 16,777,216.
		if (mMaxUploadSize!=0) uploadTest.setMaxUploadSize("" + mMaxUploadSize);
		return uploadTest;
	}

	public String getUploadUrl() {
		if (mUploadUrl!=null) {
			if (!mUploadUrl.toLowerCase().startsWith("http://") &&
				!mUploadUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mUploadUrl;
			}
		}
		return mUploadUrl;
	}

	public void setUploadUrl(String url) {
		this.mUploadUrl = url;
	}

	public long getUploadDuration() {
		return mUploadDuration;
	}

	public void setUploadDuration(long durationMs) {
		this.mUploadDuration = durationMs;
	}
	
	public void setUploadDuration(String durationMs) {
		setUploadDuration(tryParseLong(durationMs));
	}

	public long getUploadTimeout() {
		return mUploadTimeout;
	}

	public void setUploadTimeout(long timeoutMs) {
		this.mUploadTimeout = timeoutMs;
	}
	
	public void setUploadTimeout(String timeoutMs) {
		setUploadTimeout(tryParseLong(timeoutMs));
	}

	public void setMaxUploadSize(long size) {
		this.mMaxUploadSize = size;
	}
	
	public long getMaxUploadSize() {
		return this.mMaxUploadSize;
	}

	/**
	 * Unlike the download and upload tests, the ping test receives no multiple-threads flag.
	 */
	public PingTest getPingTest() {
		PingTest pingTest = new PingTest();
		pingTest.setDuration(mPingDuration);
		pingTest.setTimeout(mPingTimeout);
		pingTest.setUrl(mPingUrl);
		return pingTest;
	}

	/**
	 * Follows the same scheme rule as getDownloadUrl, applied to the ping URL.
	 */
	public String getPingUrl() {
		if (mPingUrl!=null) {
			if (!mPingUrl.toLowerCase().startsWith("http://") &&
				!mPingUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mPingUrl;
			}
		}
		return mPingUrl;
	}

	public void setPingUrl(String url) {
		this.mPingUrl = url;
	}

	public long getPingDuration() {
		return mPingDuration;
	}

	public void setPingDuration(long durationMs) {
		this.mPingDuration = durationMs;
	}
	
	public void setPingDuration(String durationMs) {
		setPingDuration(tryParseLong(durationMs));
	}

	public long getPingTimeout() {
		return mPingTimeout;
	}

	public void setPingTimeout(long timeoutMs) {
		this.mPingTimeout = timeoutMs;
	}
	
	public void setPingTimeout(String timeoutMs) {
		setPingTimeout(tryParseLong(timeoutMs));
	}

	@Override
	public long getTotalTimeout() {
		// Adds the three phase timeouts together, so 10000 + 10000 + 5000 gives 25000.
		return mDownloadTimeout + mUploadTimeout + mPingTimeout;
	}

	@Override
	public long getTotalDuration() {
		return mDownloadDuration + mUploadDuration + mPingDuration;
	}

	@Override
	public String toString() {
		// Adds only the stored download URL to the base text, without the prefix that
		// getDownloadUrl would add.
		String text = super.toString();
		text += " [download_url=" + mDownloadUrl + "]";
		return text;
	}

}
