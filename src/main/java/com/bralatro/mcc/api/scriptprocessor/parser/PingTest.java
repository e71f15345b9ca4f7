package com.bralatro.mcc.api.scriptprocessor.parser;

public class PingTest extends BaseTest {
	private String mUrl;
	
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

	public void setUrl(String url) {
		mUrl = url;
	}
}
