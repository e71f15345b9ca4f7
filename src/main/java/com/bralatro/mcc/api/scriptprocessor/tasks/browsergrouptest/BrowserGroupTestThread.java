/*
 * Loads one URL in a WebView and reports a single outcome to its BrowserGroupTestTask. run() only
 * schedules work on the main looper: a timeout runnable, and the WebView setup and load. The
 * WebViewClient callbacks and the timeout share the mIsCancelled flag. The first of them to call
 * cancel() removes the timeout, stops loading and makes later callbacks ignore the page, so no
 * outcome is reported twice.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserGroupTestThread extends Thread {

	private String mUrl;
	private String mLabel;
	private long mTimeout;
	private Context mContext;
	private BrowserGroupTestTask mTask;
	private boolean mIsCancelled = false;
	private long mTestStartTime = 0;
	private long mPageStartedTime = 0;
	private WebView mWebView;
	private long bytesStart = -1;
	private long bytesEnd;
	private long endTime;

	
	public BrowserGroupTestThread(String url, String label, Context context, BrowserGroupTestTask task, long timeout) {
		super();
		mUrl = url;
		mTask = task;
		mContext = context;
		mTimeout = timeout;
		mLabel = label;
	}
	
	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception e) {
		}
	}
	
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			taskTimedOut();
		}
	};

	public void taskTimedOut() {
		cancel();
		mTask.browserTestTimedOut(mUrl, mLabel);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void run() {
		try {
			mIsCancelled = false;
			
			mTimeoutHandler = new Handler(Looper.getMainLooper());
			// If no outcome arrives within mTimeout ms, taskTimedOut cancels the load and reports
			// a timeout.
			mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeout);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				// A WebView must be created and driven on the main thread, so all setup happens in
				// this posted runnable; any exception here is swallowed, which leaves the timeout
				// to report.
				public void run() {
					try {
						mTestStartTime = SystemClock.elapsedRealtime();

						mWebView = new WebView(mContext);

						mWebView.stopLoading();
						mWebView.clearHistory();
						mWebView.clearFormData();
						mWebView.getSettings().setJavaScriptEnabled(true);
						mWebView.setWebViewClient(mWebViewClient);

						// clearCache keeps disk files on API 18 and below and deletes them as well
						// on newer versions.
						if (Build.VERSION.SDK_INT<=18) mWebView.clearCache(false);
						else mWebView.clearCache(true);
						
						try {
							mContext.deleteDatabase("webview.db");
							mContext.deleteDatabase("webviewCache.db");
						} catch (Exception e) {
						}
						
						mWebView.loadUrl(mUrl);
						
					} catch (Exception e) {
					}
				}
			});
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mTask.browserTestError(mUrl, mLabel);
		}
	}
	
	public void cancel() {
		mIsCancelled = true;
		killTimeout();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					mWebView.stopLoading();
				} catch (Exception e) {
				}
			}
		});
	}
	
	public boolean isCancelled() { return mIsCancelled; }
	
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the first onPageStarted counts, so redirects keep the original start time and
			// byte baseline.
			if (!isCancelled() && mPageStartedTime==0) {
				mPageStartedTime = SystemClock.elapsedRealtime();
				long[] bytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
				bytesStart = bytes[0];
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				if (!isCancelled()) {
					// Runs before the measurements so the timeout cannot fire afterwards and any
					// later callbacks are ignored.
					cancel();
					
					endTime = SystemClock.elapsedRealtime();

					long[] bytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
					bytesEnd = bytes[0];

					long duration = endTime - mPageStartedTime;
					// The byte count is the difference in the app uid's traffic counter, so other
					// traffic from the app in that window is included. For example, a test start
					// of 1000, a page start of 1300 and a finish at 2800 give ping 300 and
					// duration 1500.
					long pageSize = bytesEnd - bytesStart;
					long pingTime = mPageStartedTime - mTestStartTime;

					// With no recorded page start or no byte baseline, the numbers above have no
					// meaning, so an error is reported instead.
					if (mPageStartedTime==0 || bytesStart==-1) {
						mTask.browserTestError(mUrl, mLabel);
					} else {
						mTask.browserTestComplete(mUrl, mLabel, pingTime, duration, pageSize);
					}

				}
			} catch (Exception e) {
				mTask.browserTestError(mUrl, mLabel);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (!isCancelled()) {
				cancel();
				mTask.browserTestError(mUrl, mLabel);
			}
		}
	};
}
