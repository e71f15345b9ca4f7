/*
 * Runs a video download test. doTask schedules a main-looper timeout, starts VideoDownloadThread
 * workers that all share the same five VirtualVideoDownload objects, then starts a sampler thread
 * that periodically turns the bytes moved by every worker into JSON speed samples. A worker's
 * completion or error callback, or the timeout, ends the test. Each of these checks isCancelled()
 * and calls cancel() before reporting, so once the task is cancelled the later ones are skipped.
 * cancelTask removes the timeout, cancels the workers and stops the sampler, which logs the
 * collected samples.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoDownloadTestTask extends TestTask
{
	public static final int CHUNK_SIZE = 1024;
		
	private VideoDownloadThread[] mDownloadThreads;
	
	/**
	 * One instance per resolution; every worker thread receives these same instances.
	 */
	private VirtualVideoDownload mVideo240;
	private VirtualVideoDownload mVideo360;
	private VirtualVideoDownload mVideo480;
	private VirtualVideoDownload mVideo720;
	private VirtualVideoDownload mVideo1080;
	
	private SpeedSamplerThread mSpeedSamplerThread;
	/**
	 * Sampling period in ms; 250 only stands until the constructor loads the value from settings.
	 * It is also the window during which samples report zero elapsed time.
	 */
	private long mMinimumSampleDuration = 250; // ms
	/**
	 * Each entry is a JSONObject serialized to a String with elapsed, size and rate keys, plus any
	 * mini tracker fields.
	 */
	private ArrayList<String> mSpeedSamples = new ArrayList<String>();
	private long mSpeedSamplerStartTime = 0;
	/**
	 * Previous sample, used to compute the rate from deltas; null until the first sample of a run.
	 */
	private JSONObject mLastSpeedSample = null;
	
	/**
	 * Created in doTask, so calling killTimeout before then throws on null, and that exception is
	 * swallowed.
	 */
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		public void run() {
			taskTimedOut();
		}
	};
	
	private Context mContext;
	public Context getContext()
	{
		return mContext;
	}

	public VideoDownloadTestTask(BaseTest test, TestTaskListener listener, Context context) 
	{
		super(test, listener);
		mContext = context;
		
		mVideo240 = new VirtualVideoDownload(240, 528000);
        mVideo360 = new VirtualVideoDownload(360, 878000);
        mVideo480 = new VirtualVideoDownload(480, 1128000);
        mVideo720 = new VirtualVideoDownload(720, 2628000);
        mVideo1080 = new VirtualVideoDownload(1080, 4628000);
        
        mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);
	}
	
	public void killTimeout()
	{
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception ignore) { }
	}
	
	public void taskTimedOut()
	{
		if (!isCancelled())
		{
			cancel();
			// Builds a fresh result carrying only the timeout flag, error code 4 and the test URL;
			// no speed samples are attached.
			String url = ((VideoDownloadTest)getTest()).getUrl();
			VideoDownloadTestResult result = new VideoDownloadTestResult();
			result.setTimedOut(true);
			result.setErrorCode(4);
			result.setUrl(url);
			getListener().taskTimedOut(this, result);
		}
	}

	@Override
	protected void doTask() 
	{
		getListener().taskStarted(this);
		mTimeoutHandler = new Handler(Looper.getMainLooper());
		// Scheduled before the workers start, so it still fires if their start-up throws below;
		// postDelayed takes the test timeout in ms.
		mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
		
		try
		{
			int numberOfThreads = 1; // can be set higher for parallel threaded download
			
			// With one thread the callbacks pass the worker's own result straight through; with
			// more, they combine every worker's result.
			mDownloadThreads = new VideoDownloadThread[numberOfThreads];
			for(int i = 0; i < mDownloadThreads.length; i++)
			{
				mDownloadThreads[i] = new VideoDownloadThread(this, i, mMinimumSampleDuration);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo240);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo360);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo480);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo720);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo1080);
				mDownloadThreads[i].start();
			}
			
			// Started after the worker array is filled, because takeSpeedSample reads every entry
			// of mDownloadThreads.
			startSpeedSampler();
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	@Override
	protected void cancelTask() 
	{
		killTimeout();
		
		try
		{
			// Before doTask the array is null; that exception is swallowed and the sampler is
			// still stopped below.
			for(int i = 0; i < mDownloadThreads.length; i++)
			{
				mDownloadThreads[i].cancel();
			}
		}
		catch (Exception ignore) { }
		
		stopSpeedSampler();
	}
	
	// ********************************  THREAD CALLBACKS ************************************ //
	
	public synchronized void downloadThreadComplete(VideoDownloadThread downloadThread, VideoDownloadTestResult videoDownloadTestResult)
	{
		// Synchronized with downloadThreadError, so two workers finishing together cannot both
		// pass the isCancelled check.
		try
		{
			if (!isCancelled())
			{
				cancel();
				
				BralatroTools.log(getClass().getName(), "Video download thread " + downloadThread.getThreadNumber() + " finished, ending download test");
				
				if (mDownloadThreads.length == 1)
				{
					videoDownloadTestResult.setJsonSpeedSamples(mSpeedSamples);
					getListener().taskComplete(this, videoDownloadTestResult);
				}
				else
				{
					// Speeds and sizes are summed and duration is the longest; e.g. workers of
					// 3000 ms with 1 MB and 5000 ms with 2 MB give 5000 ms and 3 MB.
					long avgSpeed = 0;
					long maxSpeed = 0;
					long size = 0;
					long duration = 0;
					VideoDownloadTestResult testResult = null;
					for(int i = 0; i < mDownloadThreads.length; i++)
					{
						// Every worker is cancelled, including the caller, before its result is
						// read.
						mDownloadThreads[i].cancel();
						testResult = mDownloadThreads[i].getResults();
						BralatroTools.log(getClass().getName(), "VideoDownloadThread " + i + ": " + testResult.toString());
						avgSpeed += testResult.getAvgSpeed();
						maxSpeed += testResult.getMaxSpeed();
						size += testResult.getSize();
						if (testResult.getDuration() > duration)
						{
							duration = testResult.getDuration();
						}
					}
					VideoDownloadTestResult combinedResult = new VideoDownloadTestResult();
					combinedResult.setDuration(duration);
					combinedResult.setSize(size);
					combinedResult.setAvgSpeed(avgSpeed);
					combinedResult.setMaxSpeed(maxSpeed);
					combinedResult.setUrl(videoDownloadTestResult.getUrl());
					combinedResult.setTechnology(videoDownloadTestResult.getTechnology());
					combinedResult.setJsonSpeedSamples(mSpeedSamples);
					getListener().taskComplete(this, combinedResult);
				}
			}
		}
		catch (Exception ignore) { }
	}

	public synchronized void downloadThreadError(VideoDownloadThread downloadThread, Exception exception, VideoDownloadTestResult videoDownloadTestResult)
	{
		try
		{
			if (!isCancelled())
			{
				cancel();
				
				BralatroTools.log(getClass().getName(), "VideoDownload Thread " + downloadThread.getThreadNumber() + " finished with error, ending download test");
				
				if (mDownloadThreads.length == 1)
				{
					// On error the reporting worker's own result goes to the listener, even when
					// several threads ran.
					getListener().taskError(this, exception, videoDownloadTestResult);
				}
				else
				{
					for(int i = 0; i < mDownloadThreads.length; i++)
					{
						mDownloadThreads[i].cancel();
					}
					getListener().taskError(this, exception, videoDownloadTestResult);
				}
			}
		}
		catch (Exception ignore) { }
	}

	// ********************************* SPEED SAMPLER *************************************
	public void startSpeedSampler()
	{
		// A new list and start time on each call, so samples from an earlier run are not carried
		// over; any running sampler is cancelled so two never write at once.
		mSpeedSamples = new ArrayList<String>();
		mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
		mLastSpeedSample = null;
		
		if (mSpeedSamplerThread != null)
		{
			mSpeedSamplerThread.cancel();
		}
		mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
		mSpeedSamplerThread.start();
	}
	
	public void stopSpeedSampler()
	{
		if (mSpeedSamplerThread != null)
		{
			mSpeedSamplerThread.cancel();
		}
		
		try
		{
			Iterator<String> i = mSpeedSamples.iterator();
			while (i.hasNext()) 
			{
				JSONObject json = new JSONObject(i.next());
				// Rate is bytes per second; times 8 divided by 1000 gives kbps, e.g. 125000 B/s
				// logs as 1000 kbps.
				BralatroTools.logInfo(getClass().getName(), "Sample: " + json.getLong("elapsed") + " ms   " + json.getLong("size") + " bytes   " + ((json.getLong("rate") * 8) / 1000) + " kbps");
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void takeSpeedSample()
	{
		try
		{ 
			// Collect data for all threads.
			long currentSampleTime = SystemClock.elapsedRealtime();
			long totalDataTransferred = 0;
			for(int i = 0; i < mDownloadThreads.length; i++)
			{
				totalDataTransferred += mDownloadThreads[i].getTotalDataTransferred();
			}
			
			// CURRENT SAMPLE.
			JSONObject currentSample = new JSONObject();
			
			// Grab the latest minitracker sample and load this into the currentSample JSON.
			MiniTrackerPoint latestMiniTrackerPoint = getListener().getLatestMiniTrackerPoint();
			if (latestMiniTrackerPoint != null)
			{
				// The latest mini tracker point becomes the base object of the sample, with its
				// timestamp set to -1 before serializing.
				latestMiniTrackerPoint.setTimestamp(-1);
				currentSample = latestMiniTrackerPoint.toJsonObject();				
			}
			
			// How much data has been transferred, and how long since the start of the run.
			long elapsedTime = currentSampleTime - mSpeedSamplerStartTime;
			
			// Samples taken within the first sample period are reported at zero elapsed time.
			if (elapsedTime < mMinimumSampleDuration)
			{
				// E.g. with a 250 ms period, a sample taken at 100 ms is stored with elapsed 0.
				elapsedTime = 0;
			}
			
			currentSample.put("elapsed", elapsedTime);
			currentSample.put("size", totalDataTransferred);
			
			// If we have a last sample.
			if (mLastSpeedSample != null)
			{
				// Get some facts for calculating speed.
				long lastSize = mLastSpeedSample.getLong("size");
				long lastElapsedTime = mLastSpeedSample.getLong("elapsed");
				long elapsedTimeDiff = elapsedTime - lastElapsedTime;
				long dataTransferredDiff = totalDataTransferred - lastSize;
				
				// Rate is in bytes per second.
				if (elapsedTimeDiff > 0 && dataTransferredDiff > 0)
				{
					// E.g. last sample 50000 bytes at 500 ms, now 100000 at 750 ms: 50000 * 1000 /
					// 250 = 200000 B/s. Zero or negative deltas, such as two samples both at
					// elapsed 0, give rate 0.
					long s_rate = (dataTransferredDiff * 1000) / elapsedTimeDiff;
					currentSample.put("rate", s_rate);
				}
				else
				{
					currentSample.put("rate", 0);
				}
			}
			else
			{
				currentSample.put("rate", 0);
			}
			
			// Replaced even when the rate was 0, so the next delta is measured from this sample.
			mLastSpeedSample = currentSample;
			
			String speedSample = currentSample.toString();
			mSpeedSamples.add(speedSample);				
		}
		catch (Exception e)
		{		   
		    BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	private class SpeedSamplerThread extends Thread
	{
		public boolean isCancelled = false;
		private long mSampleTime = 0;
		
		public SpeedSamplerThread(long sampleTime)
		{
			mSampleTime = sampleTime;
		}

		@Override
		public void run() 
		{
			try
			{
				isCancelled = false;
				
				// A period of 10 ms or less cancels before the loop, so no samples are taken at
				// all.
				if (mSampleTime <= 10)
				{
					cancel();
				}
				
				while (!isCancelled)
				{
					takeSpeedSample();
					// An interrupt from cancel ends this sleep with an exception, which is caught,
					// and the thread exits.
					Thread.sleep(mSampleTime);
				}
			}
			catch (Exception ignore) { }
		}
		
		public void cancel()
		{
			isCancelled = true;
			interrupt();
		}
	}

}
