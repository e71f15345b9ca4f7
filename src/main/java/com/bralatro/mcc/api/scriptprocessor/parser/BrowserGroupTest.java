/*
 * Browser test that visits a list of pages, each with its own delay and label. The pages are kept
 * in three parallel lists that addUrl grows together, so one index addresses the same page in
 * each. Its totals multiply the shared per-page duration and timeout by the page count.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import java.util.ArrayList;

public class BrowserGroupTest extends BaseTest {
	private ArrayList<String> mLabels = new ArrayList<String>();
	private ArrayList<String> mUrls = new ArrayList<String>();
	private ArrayList<Integer> mDelays = new ArrayList<Integer>();
	
	/**
	 * A missing or non-numeric delay is stored as 0, so the three lists keep the same length.
	 */
	public void addUrl(String delay, String label, String url) {
		int delayInt = 0;
		try {
			delayInt = Integer.parseInt(delay);
		} catch (Exception e) { }
		mDelays.add(delayInt);
		mLabels.add(label);
		mUrls.add(url);
	}
	
	public int getNumUrls() {
		return mUrls.size();
	}
	
	public String getUrl(int pos) {
		String url = null;
		try {
			url = mUrls.get(pos);
			if (url != null) {
				if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
					url = "http://" + url;
				}
			}
		} catch (Exception e) { }
		return url;
	}
	
	public String getLabel(int pos) {
		String label = null;
		try {
			label = mLabels.get(pos);
		} catch (Exception e) { }		
		return label;		
	}
	
	public int getDelay(int pos) {
		int delay = 0;
		try {
			delay = mDelays.get(pos);
		} catch (Exception e) { }		
		return delay;
	}
	
	/**
	 * For example, 3 pages with a duration of 5000 give 15000.
	 */
	public long getTotalDuration() {
		return mUrls.size() * getDuration();
	}

	public long getTotalTimeout() {
		return mUrls.size() * getTimeout();
	}
}
