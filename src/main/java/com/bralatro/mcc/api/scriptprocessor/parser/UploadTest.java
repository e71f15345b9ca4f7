/*
 * Holds the settings of one upload test: a target URL, a maximum upload size that starts at
 * 1024*1024*16 and a multiple-threads flag. String setters accept values read from a script.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class UploadTest extends BaseTest {

	private String mUrl;
	private long mMaxUploadSize = 1024 * 1024 * 16;
	private boolean mUseMultipleThreads = false;
	
	public UploadTest() {
	}
	
	public String getUrl() {
		if (mUrl!=null) {
			if (!mUrl.toLowerCase().startsWith("http://") &&
				!mUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mUrl;
			}
			return mUrl;
		}
		return null;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	/**
	 * A null argument keeps the current size, and text that fails to parse restores the default.
	 * For example, "2048" gives 2048 and "abc" gives 16777216.
	 */
	public void setMaxUploadSize(String maxUploadSize) {
		if (maxUploadSize!=null) {
			try {
				this.mMaxUploadSize = Long.parseLong(maxUploadSize);
			} catch (Exception e) {
				this.mMaxUploadSize = 1024 * 1024 * 16;
			}
		}
	}
	
	public long getMaxUploadSize() {
		return this.mMaxUploadSize;
	}
	
	public boolean useMultipleThreads() {
		return mUseMultipleThreads;
	}

	public void setUseMultipleThreads(boolean useMultipleThreads) {
		this.mUseMultipleThreads = useMultipleThreads;
	}

	/**
	 * The flag stays false unless the trimmed, lowercased text is "1", "true", "yes" or "on".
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
}
