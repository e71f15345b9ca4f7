package com.bralatro.mcc.api.scriptprocessor.parser;

public class DownloadTest extends BaseTest {
	private boolean mUseMultipleThreads = false;
	private String mUrl;
	
	/**
	 * @return the useMultipleThreads
	 */
	public boolean useMultipleThreads() {
		return mUseMultipleThreads;
	}
	/**
	 * @param useMultipleThreads the useMultipleThreads to set
	 */
	public void setUseMultipleThreads(boolean useMultipleThreads) {
		this.mUseMultipleThreads = useMultipleThreads;
	}
	
	/**
	 * Accepts "1", "true", "yes" or "on" after lower-casing and trimming, so " Yes " gives true.
	 * Null or any other text leaves the flag false.
	 */
	public void setUseMultipleThreads(String useMultipleThreads) {
		mUseMultipleThreads = false;
		if (useMultipleThreads != null) {
			useMultipleThreads = useMultipleThreads.toLowerCase().trim();
			if (useMultipleThreads.equals("1") || useMultipleThreads.equals("true") || useMultipleThreads.equals("yes") || useMultipleThreads.equals("on"))
				this.mUseMultipleThreads = true;
		}
	}
	
	/**
	 * @return the mUrl
	 */
	public String getUrl() {
		if (mUrl != null) {
			if (!mUrl.toLowerCase().startsWith("http://") && !mUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mUrl;
			} else {
				return mUrl;
			}
		}
		return null;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		mUrl = url;
	}
	
	@Override
	public String toString() {
		return super.toString() + " [url=" + mUrl + "]";
	}
}
