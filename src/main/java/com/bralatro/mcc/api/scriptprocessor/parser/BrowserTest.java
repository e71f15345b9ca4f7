package com.bralatro.mcc.api.scriptprocessor.parser;

public class BrowserTest extends BaseTest {
	private String mUrl;
	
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
		return mUrl;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

}
