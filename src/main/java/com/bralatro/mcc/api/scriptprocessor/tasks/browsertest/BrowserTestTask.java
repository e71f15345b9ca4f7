/*
 * Measures how a WebView loads one URL and reports exactly what it saw through the task listener.
 * doTask arms a timeout on the main looper and posts loadUrl there. MyWebViewClient records the
 * start time and the app's received-byte counter at the first page start. On finish or error it
 * builds a BrowserTestResult and hands it to the listener. The finish, error, timeout and
 * exception paths each run only while isCancelled() is false, and each calls cancel() before
 * building its result.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserTestTask extends TestTask {
	private WebView mWebView = null;
	
	/**
	 * Zero means no page start has been seen yet; onPageStarted and onPageFinished both test for
	 * it.
	 */
	private long mTestStartTime = 0;
	private long mPageStartedTime = 0;

	/**
	 * -1 marks a byte counter that has not been read.
	 */
	private long bytesStart = -1;
	private long bytesEnd = -1;
	
	private long endTime;
	
	/**
	 * Stays null until doTask runs; killTimeout swallows the resulting exception if called
	 * earlier.
	 */
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
	    public void run() {
	        taskTimedOut();
	    }
	};
	
	/**
	 * The outer task instance handed to the listener as the reporting task.
	 */
	private BrowserTestTask self = this;
	
	/**
	 * Builds a private WebView from the context, then clears and configures it.
	 */
	public BrowserTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		mWebView = new WebView(context);
		setupWebView();
	}
	
	/**
	 * Reuses a caller's WebView; setupWebView replaces its client and clears its history, form
	 * data and cache.
	 */
	public BrowserTestTask(BaseTest test, TestTaskListener listener, WebView webView){
		super(test, listener);
		mWebView = webView;
		setupWebView();
	}

	public void killTimeout(){
    	try {
    		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);    		
		} catch (Exception e) {
		}
	}
	
	/**
	 * clearCache(true) also removes disk files, and LOAD_NO_CACHE makes the page come from the
	 * network, so the timings and byte counts reflect a real download.
	 */
	private void setupWebView(){
		
		BralatroTools.log(getClass().getName(),"Setting up webview");
		
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new MyWebViewClient());
	}
	
	/**
	 * The timeout result carries only the URL, the timed-out flag and NETWORK_TIMEOUT; no timing
	 * or byte values are set.
	 */
	public void taskTimedOut(){
		if(!isCancelled()){
			cancel();
			String url = ((BrowserTest)getTest()).getUrl();
			
			BralatroTools.log(getClass().getName(),"Page timeout: " + url);
			
			BrowserTestResult result = new BrowserTestResult();
			result.setUrl(url);
			result.setTimedOut(true);
			result.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
			getListener().taskTimedOut(this, result);
		}
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void doTask() {
		try {
			// The handler is bound to the main looper, so the timeout runs on the same thread as
			// the WebView callbacks.
			mTimeoutHandler = new Handler(Looper.getMainLooper());
			// postDelayed takes milliseconds. The timeout is armed before the load is even posted,
			// so it also covers queueing delay.
			mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
			
			// Taken before posting, so the setup time includes the wait for the main thread as
			// well as the time until the first onPageStarted.
			mTestStartTime = SystemClock.elapsedRealtime();
			
			// The WebView is driven from the main thread. Exceptions inside the posted load are
			// swallowed, leaving the timeout to report.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						String url = ((BrowserTest)getTest()).getUrl();
						BralatroTools.log(getClass().getName(),"Loading URL:" + ((BrowserTest)getTest()).getUrl());
						mWebView.loadUrl(url);
					} catch (Exception e) {
					}	
				}
			});
		} catch (Exception e) {
			// Reports an internal error only if no other path has already finished the task.
			if(!isCancelled()){
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				
				BrowserTestResult result = new BrowserTestResult();
				result.setUrl(((BrowserTest)getTest()).getUrl());
				result.setErrorCode(BrowserTestResult.ERROR_INTERNAL_ERROR);
				getListener().taskError(self, e, result);
			}						
		}
	}
	
	@Override
	protected void cancelTask() {
		// Removes the pending timeout, then posts stopLoading to the main thread, where the
		// WebView is used.
		killTimeout();
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					mWebView.stopLoading();
				}catch (Exception e) {
				}
			}
		});
	}
		
	private class MyWebViewClient extends WebViewClient {

		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(!isCancelled()){
            	// Redirects call onPageStarted again. Because only the first call sets the time
            	// and byte baseline, load time and bytes span the whole redirect chain.
            	if(mPageStartedTime == 0){
            		BralatroTools.log(getClass().getName(),"Page started: " + url);
            		
            		mPageStartedTime = SystemClock.elapsedRealtime();

        			// Index 0 is read as the received-byte count for the app's uid, so any other
        			// traffic of this app in the same interval is counted too.
        			long[] bytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
        	        bytesStart = bytes[0];
            	}
            	else{
            		BralatroTools.log(getClass().getName(),"Redirect started: " + url);
            	}
			}
        }
		
		@Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(!isCancelled()){
            	cancel();
            	
            	BrowserTestResult result = new BrowserTestResult();
				
            	endTime = SystemClock.elapsedRealtime();
            	long[] bytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
            	bytesEnd = bytes[0];
            	
            	// Example: test start 1000, page start 1250, finish 3250 gives a setup time of 250
            	// and a load time of 2000; bytes are the difference of the two counter readings.
            	long pageLoadTime = endTime - mPageStartedTime;
            	long testBytesReceived = bytesEnd - bytesStart;
            	
            	BralatroTools.log(getClass().getName(),"Page finished: " + url + " (" + pageLoadTime + " ms, " + testBytesReceived + " bytes)");
            	
            	result.setUrl(((BrowserTest)getTest()).getUrl());
            	result.setPageLoadTime(pageLoadTime);
            	result.setTestBytesReceived(testBytesReceived);
            	result.setPingTime(mPageStartedTime - mTestStartTime);
            	result.setOrder(((BrowserTest)getTest()).getOrder());
            	result.setLabel(((BrowserTest)getTest()).getLabel());
            	
            	// A finish with no recorded start, or with the byte baseline still -1, is reported
            	// as INVALID_URL using a separate result without timings. The computed result is
            	// discarded.
            	if(mPageStartedTime == 0 || bytesStart == -1){
            		BrowserTestResult errorResult = new BrowserTestResult();
            		errorResult.setUrl(((BrowserTest)getTest()).getUrl());
            		errorResult.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
            		getListener().taskError(self, new Exception("Invalid URL"), errorResult);
            	}
            	else{
            		getListener().taskComplete(self, result);
            	}
			}
        }
		  
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {   
        	super.onReceivedError(view, errorCode, description, failingUrl);
            if(!isCancelled()){
            	cancel();
            	
            	BralatroTools.log(getClass().getName(),"Page error: " + failingUrl);
            	
            	BrowserTestResult result = new BrowserTestResult();
            	result.setUrl(((BrowserTest)getTest()).getUrl());
            	
            	// Raw WebView error codes are mapped to this class's own codes.
            	if(errorCode == -8){ // WebViewClient.ERROR_TIMEOUT
            		result.setTimedOut(true);
            		result.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
            	}
            	else if(errorCode == -14) // WebViewClient.ERROR_FILE_NOT_FOUND
            		result.setErrorCode(BrowserTestResult.ERROR_FILE_NOT_FOUND);
            	else if(errorCode == -12) // WebViewClient.ERROR_BAD_URL
                	result.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
            	else
            		result.setErrorCode(BrowserTestResult.ERROR_NETWORK_ERROR);
            	
            	// The WebView's description becomes the exception message.
            	getListener().taskError(self, new Exception(description), result);
            }
        }
	}
}
