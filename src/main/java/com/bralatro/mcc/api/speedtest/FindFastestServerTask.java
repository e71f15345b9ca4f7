/*
 * Picks, from a JSON array of candidate servers, the one whose plain HTTP GET returns its first
 * bytes soonest, measured on a background thread. doInBackground first stores the first entry's
 * URLs as a fallback. It then pings up to mMaxServers entries, averages each one's successful
 * timings and keeps the URLs of the lowest average. When there is more than one server, a Handler
 * on the main looper fires taskTimedOut after five seconds. Whichever of taskTimedOut or
 * onPostExecute runs first reports the current best URLs to the parent, and mServerSelected makes
 * sure that happens once.
 */
package com.bralatro.mcc.api.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFastestServerTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Most successful pings collected and averaged for one server.
	 */
	private static final int MAX_PINGS = 3;
	/**
	 * Time budget in ms for pinging one server; the loop stops at whichever of this or MAX_PINGS
	 * comes first.
	 */
	private static final long PING_TEST_DURATION = 2000L;
	/**
	 * Ms after pinging starts before taskTimedOut reports whatever server is best so far.
	 */
	private static final long TASK_TIMEOUT = 5000L;
	
	private FindFastestServerTaskInterface mParent = null;
	private JSONArray mServers = null;
	private int mMaxServers = 1;
	
	private String mDownloadUrl = null;
	private String mUploadUrl = null;
	private String mPingUrl = null;
	
	/**
	 * Set by the first of taskTimedOut or onPostExecute to report, so the parent is called at most
	 * once.
	 */
	private boolean mServerSelected = false;
	
	/**
	 * Created only when there are several servers; otherwise it stays null and the catch in
	 * killTimeout absorbs the removeCallbacks call on it.
	 */
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			taskTimedOut();
		}
	};
	
	public FindFastestServerTask(FindFastestServerTaskInterface parent, JSONArray servers, int maxServers) {
		this.mParent = parent;
		this.mServers = servers;
		this.mMaxServers = maxServers;
	}
	
	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Runs on the main looper. cancel(false) does not interrupt; the ping loops stop at their next
	 * isCancelled check, and onCancelled replaces onPostExecute.
	 */
	public void taskTimedOut() {
		if (!isCancelled() && !mServerSelected) {
			mServerSelected = true;
			
			this.cancel(false);
			
			BralatroTools.log(this.getClass().getName(), "Timedout, fastest Server: " + mDownloadUrl);
			mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
		}
	}

	@Override
	protected Void doInBackground(Void... aparam) {
		try{
			mServerSelected = false;
			int fastest = -1;
			long fastestPing = -1;
			
			JSONObject s;
			
			//Get first server, incase all fails
			s = mServers.getJSONObject(0);
			mPingUrl = s.optString("ping_url");
			mDownloadUrl = s.optString("download_url");
			mUploadUrl = s.optString("upload_url");
			
			if (mServers.length() == 1) {
				//No need to ping if there is only 1 Server
			} else {
				// Stop waiting after the timeout and use the fastest server found so far
				mTimeoutHandler = new Handler(Looper.getMainLooper());
				mTimeoutHandler.postDelayed(mTimeoutRunnable, TASK_TIMEOUT);
				
				// Only the first mMaxServers entries are tried; an index past the array end throws
				// inside the inner try, which is caught, so the loop moves on.
				for (int i=0; ((i<mMaxServers) && !isCancelled()); i++) {
					
					try {
						s = mServers.getJSONObject(i);
						
						//Ping ping if it exists, otherwise test on download
						String ping = s.optString("ping_url");
						if (ping == null || ping.length() == 0) ping = s.optString("download_url");
						
						ArrayList<Long> results = new ArrayList<Long>();
						
						long startTimePingTest = SystemClock.elapsedRealtime();
						// Failed pings (-1) are not counted, so an unreachable server keeps
						// retrying until its two seconds run out.
						while (!isCancelled() && (SystemClock.elapsedRealtime() - startTimePingTest < PING_TEST_DURATION) && (results.size() < MAX_PINGS))	{
						    long dt_ms = pingServer(ping);
						    
						    if (dt_ms != -1) {
						    	BralatroTools.log(this.getClass().getName(), ping + " (" + dt_ms + " ms)");
						    	results.add(dt_ms);
						    }
						}

						long endPingTime = -1;
						if (results.size() > 0) {
							long total = 0;
							for (int y=0; y<results.size(); y++) total += results.get(y);
							// Integer average, e.g. 40, 55 and 61 ms give 156 / 3 = 52 ms.
							endPingTime = (total / results.size());
						}
						
						// Strict less-than keeps the earlier server on a tie; a server with no
						// successful ping never replaces the fallback or the current best.
						if ((endPingTime != -1) && ((fastest == -1) || (endPingTime < fastestPing))) {
							try {
								mPingUrl = s.optString("ping_url");
								mDownloadUrl = s.optString("download_url");
								mUploadUrl = s.optString("upload_url");
								
								fastest = i;
								fastestPing = endPingTime;
							} catch (Exception e) {
								
							}
						}
						
					} catch (Exception e) {
						
					}
					
				}
			}
		} catch (Exception e) {
			
		}
	

		
		return null;
	}

	@Override
	protected void onPostExecute(Void aparam) {
		super.onPostExecute(aparam);
		
		if (!isCancelled() && !mServerSelected) {
			mServerSelected = true;
			
			killTimeout();
			
			BralatroTools.log(this.getClass().getName(), "Fastest Server: " + mDownloadUrl);
			mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		killTimeout();
	}
	
	/**
	 * Returns ms from just before the GET is sent to the first readable bytes, using only the
	 * URL's host and path on port 80, or -1 when connecting or reading fails.
	 */
	private long pingServer(String downloadUrl) {
		long returnv = -1;
		
		Socket socket = null;
		OutputStream output = null;
		InputStream r = null;
	    
	    String host = "";
	    String file = "";
		try {
			URL url = new URL(downloadUrl);
			host = url.getHost();
			file = url.getPath();
		} catch (Exception e) {

		}
		
		try {
			String HTTP_REQUEST = "GET " + file + " HTTP/1.0\r\n\r\n";
			byte[] buff = new byte[128];
			byte[] bobj = HTTP_REQUEST.getBytes();

			socket = new Socket(host, 80);
			try {
				// A read that stalls for one second throws and leaves returnv at -1, even if the
				// first bytes had already arrived.
				socket.setSoTimeout(1000);
			    long dt = SystemClock.elapsedRealtime();
			    
			    long dframe = 0;
			    long endPingTime = 0;
	
			    output = socket.getOutputStream();
			    r   = socket.getInputStream();
			
			    if (socket.isConnected()) {
			        output.write(bobj);
			        output.flush();

				    // HTTP/1.0 lets the server close the connection after the response, so the
				    // body is drained to end of stream while only the first read's time is kept.
				    while (r.read(buff) != -1){
				    	if (dframe == 0) {
				    		//dframe is the time when the first byte is readable, a.k.a first byte out
				    		dframe = SystemClock.elapsedRealtime();
				    	}
			        }
				    
				    if(dframe == 0){
				    	//dframe is 0 if we never see a byte, so use the time when reading stopped
				    	endPingTime = SystemClock.elapsedRealtime();
				    } else {
				    	//use the time the first byte arrived
				    	endPingTime = dframe; 
				    }
				    
				    // E.g. request sent at 1000 ms and first bytes at 1085 ms gives 85.
				    returnv = endPingTime-dt;
			    }
			} catch (Exception e) {
				
			}
		} catch (Exception e){

		} finally {
		    if(output != null){
		        try{
		        	output.close();
		        } catch(Exception e) {
		        	
		        }
		    }
		    
		    if(r != null){
		        try{
		        	r.close();
		        } catch(Exception e) {
		        	
		        }
		    }
		    
		    if (socket != null) {
		    	try {
		    		socket.close();
		    	} catch (Exception e) {
		    		
		    	}
		    }
		}
		
		return returnv;

	}

}
