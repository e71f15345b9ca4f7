package com.bralatro.mcc.api.tools;

import java.net.HttpURLConnection;

/**
 * Watchdog that disconnects the given connection once the timeout has
 * elapsed, unless it was cancelled in the meantime.
 */
public class HttpInterruptThread extends Thread
{
	private HttpURLConnection mCon = null;
	private int mTimeout = 0;
	private boolean mIsCancelled = false;
	
	public HttpInterruptThread(HttpURLConnection con, int timeout)
	{
		mTimeout = timeout;
		mCon = con;
	}
	
	public void cancel()
	{
		mIsCancelled = true;
	}
	
	public void run()
	{
		// Clears any cancel made before the thread started, so only a cancel during the sleep
		// stops the disconnect.
		mIsCancelled = false;
		
		// An interrupt ends the sleep early and still leads on to the disconnect check.
		try { sleep(mTimeout); } catch(Exception e) {}

		try
		{
			if (mCon != null)
			{
				if (!mIsCancelled)
				{
					BralatroTools.log(getClass().getName(), "Stuck HTTPUrlConnection? Killing connection");
					mCon.disconnect();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
