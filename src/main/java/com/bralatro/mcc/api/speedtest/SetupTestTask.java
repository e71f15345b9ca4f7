/*
 * Downloads a plain-text speed-test configuration off the main thread and hands its URLs to the
 * parent. doInBackground fetches mUrl, splits it into Wi-Fi, mobile and ping URLs, and sets mError
 * on any failure. onPostExecute then calls speedTestSetupFinished with either the parsed URLs or
 * seven nulls.
 */
package com.bralatro.mcc.api.speedtest;

import android.content.Context;
import android.os.AsyncTask;

import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class SetupTestTask extends AsyncTask<Void, Void, Void> {

	private String mUrl = "";
	private SpeedTestTaskInterface mParent = null;
	
	private String mWifiDlUrl = null;
	private String mWifiUlUrl = null;
	private String mMobileDlUrl = null;
	private String mMobileUlUrl = null;
	private String mPingUrl = null;
	private String mWifiPing2Url = null;
	private String mMobilePing2Url = null;

	
	/**
	 * Decides in onPostExecute whether the parent receives the parsed URLs or all nulls.
	 */
	private boolean mError = false;

	private Context mContext = null;
	
	public SetupTestTask(SpeedTestTaskInterface parent, Context context, String url) {
		mUrl = url;
		mParent = parent;
		mContext = context;
	}
	
	/**
	 * True from execute until the task has finished.
	 */
	public boolean isRunning() {
		return (getStatus() == AsyncTask.Status.RUNNING);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			mError = false;
			BralatroTools.log(this.getClass().getName(), "Downloading speed test config ...");
			mWifiDlUrl = null;
			mWifiUlUrl = null;
			mMobileDlUrl = null;
			mMobileUlUrl = null;
			mMobilePing2Url = null;
			mWifiPing2Url = null;
			
			String response = HttpTools.getData(mContext, mUrl);
			if (response != null) {
				String[] lines = response.split("\n");
				if (lines.length >= 6) {
					String identifier = lines[0].trim();
					// Locale.US keeps the lowercase check independent of the device locale.
					if (identifier.toLowerCase(Locale.US).startsWith("urls")) {
						mWifiDlUrl = lines[1].trim();
						mWifiUlUrl = lines[2].trim();

						mMobileDlUrl = lines[3].trim();
						mMobileUlUrl = lines[4].trim();
						
						mPingUrl = lines[5].trim();
						
						if (lines.length >= 8) {
							mWifiPing2Url = lines[6].trim();
							mMobilePing2Url = lines[7].trim();
						}

						BralatroTools.log(this.getClass().getName(), "WIFI: " + mWifiDlUrl + "/" + mWifiUlUrl);
						BralatroTools.log(this.getClass().getName(), "Mobile: " + mMobileDlUrl + "/" + mMobileUlUrl);
						BralatroTools.log(this.getClass().getName(), "Ping: " + mPingUrl);
						BralatroTools.log(this.getClass().getName(), "WIFI Ping2: " + mWifiPing2Url);
						BralatroTools.log(this.getClass().getName(), "Mobile Ping2: " + mMobilePing2Url);
					} else {
						mError = true;
					}
				} else {
					mError = true;
				}
			} else {
				mError = true;
			}
		} catch (FileNotFoundException e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mError = true;
		} catch (IOException e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mError = true;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mError = true;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aparam) {
		super.onPostExecute(aparam);

		if (!mError) {
			// Mobile ping2 is passed before Wi-Fi ping2, the reverse of the order they are read
			// from the response.
			mParent.speedTestSetupFinished(mWifiDlUrl, mWifiUlUrl, mMobileDlUrl, mMobileUlUrl, mPingUrl, mMobilePing2Url, mWifiPing2Url);
		} else {
			mParent.speedTestSetupFinished(null, null, null, null, null, null, null);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
}
