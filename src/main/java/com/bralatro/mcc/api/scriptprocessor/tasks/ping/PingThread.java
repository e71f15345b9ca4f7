/*
 * Measures one ping as the time from fetching an HTTP/1.0 connection's streams to the first
 * response byte. It then reports back to its PingTestTask at most once, through pingThreadComplete
 * or pingThreadError, unless it was cancelled first. cancel() may run on another thread: it sets
 * the flag before closing the socket, so the blocked read fails without being reported as an
 * error.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class PingThread extends Thread {
		
		private PingTestTask mTestTask;
		private Socket mSocket = null;
		private boolean mIsCancelled = false;
		private long mPingTime = 0;
		private OutputStream mOutputStream;
		private InputStream mInputStream;
		
		public PingThread(PingTestTask testTask) {
			mTestTask = testTask;
		}
		
		public void run() {
			try {
				String host = "";
				String path = "";
				int port = 80;
				
				try {
					// A URL that fails to parse leaves the host and path empty and the port at 80.
					// A URL without an explicit port yields -1, which is mapped to 80.
					URL url = new URL(((PingTest)mTestTask.getTest()).getUrl());
					host = url.getHost();
					path = url.getPath();
					port = url.getPort();
					if (port == -1) port = 80;
				} catch (Exception e) {
					
				}
				
				mPingTime = -1;
				
				byte[] readBytes = new byte[128];
				
				// The request carries only the path and no headers. HTTP/1.0 has the server close
				// the connection after replying, which ends the read loop below.
				String getRequest = "GET " + path + " HTTP/1.0\r\n\r\n";
				byte[] getRequestBytes = getRequest.getBytes();
				
				// The constructor connects before the clock starts, so connect time is not part of
				// the sample. A read that stalls past 5000 ms throws and counts as a failed ping.
				mSocket = new Socket(host, port);
				//set read timeout
				mSocket.setSoTimeout(5000);
				
				//START PING TEST
				final long pingStartTime = SystemClock.elapsedRealtime();
				mOutputStream = mSocket.getOutputStream();
				mInputStream = mSocket.getInputStream();
				
				if (mSocket.isConnected()) {
					mOutputStream.write(getRequestBytes);
					mOutputStream.flush();				
			
					long firstByteTime = 0;
					while (mInputStream.read(readBytes) != -1) {
						//detect first byte time
						if (firstByteTime == 0) firstByteTime = SystemClock.elapsedRealtime(); 
					}
					
					// If the stream ends without any bytes, the end-of-stream time is used
					// instead.
					if (firstByteTime == 0) firstByteTime = SystemClock.elapsedRealtime();
					mPingTime = firstByteTime - pingStartTime;
					//END PING TEST
				}

				// Spaces out consecutive pings, since the task starts the next thread as soon as
				// this one reports.
				sleep(250);
				
			} catch (Exception e) {
				if (!isCancelled()) {
					BralatroTools.logException(getClass().getName(), e);
					
					cancel();
					mTestTask.pingThreadError(this);
				}
				return;
			} finally {
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
					}
				} catch (Exception e) {
					
				}
				
				try {
					if (mInputStream != null) {
						mInputStream.close();
					}
				} catch (Exception e) {
					
				}
				
				try {
					if (mSocket != null) {
						mSocket.close();
					}
				} catch (Exception e) {
					
				}				
			}
			
			
			if (!isCancelled()) {
				cancel();
				mTestTask.pingThreadComplete(this);
			}
		}
		
		public boolean isCancelled() {
			return mIsCancelled;
		}
		
		public void cancel() {
			if (!isCancelled()) {
				mIsCancelled = true;
				try {
					if (mOutputStream!=null) {
						mOutputStream.close();
					}
				} catch (Exception e) {

				}
				
				try {
					if (mInputStream!=null) {
						mInputStream.close();
					}
				} catch (Exception e) {

				}

				try {
					if (mSocket!=null) {
						mSocket.close();
					}
				} catch (Exception e) {

				}
			}
		}
		
		public long getPingTime() {
			return mPingTime;
		}
	}
