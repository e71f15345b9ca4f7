package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Bitrate and resolution are read from script text and stay 0 until they are set.
 */
public class VideoDownloadTest extends BaseTest {

	private String mUrl;
	private int mBitrate;
	private int mResolution;
	
	public VideoDownloadTest() {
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

	public int getBitrate() {
		return mBitrate;
	}

	/**
	 * The parsing of the text is left to tryParseInt in BaseTest.
	 */
	public void setBitrate(String bitrate) {
		this.mBitrate = tryParseInt(bitrate);
	}

	public int getResolution() {
		return mResolution;
	}

	public void setResolution(String resolution) {
		this.mResolution = tryParseInt(resolution);
	}

}
