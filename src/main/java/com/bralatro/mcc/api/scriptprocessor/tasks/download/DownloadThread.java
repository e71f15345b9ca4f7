/*
 * Measures HTTP download throughput for one URL on its own thread, sampling the bytes received
 * about every 100 ms and handing min, average and max speeds to the owning DownloadTestTask. run()
 * tries up to five times to open the stream, times the wait for the response as the ping, then
 * posts a main-looper timer whose callback, durationExpired, ends the test. Samples go into an
 * arrival-order list and a speed-sorted list, and calculateTransferProgress derives the speeds
 * from the sorted one. cancel() shares the object's lock with sample insertion. Whichever of the
 * timer or the end of run() first finds the thread not cancelled reports the result.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadThread extends Thread 
{
	private DownloadTestTask mTestTask;
	
	private BufferedInputStream mInputStream;
	/**
	 * Samples in ascending order of speed; a new sample goes before the first one whose speed is
	 * equal or higher. Rebuilt empty on each connection attempt.
	 */
	private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * The same samples in arrival order, handed with mMinimumSampleDuration to setSpeedSamples and
     * written to the debug log.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
	private HttpURLConnection mUrlConnection = null;
	/**
	 * Milliseconds from just before getInputStream() to just after it returns, so it covers
	 * connecting, sending the request and receiving the response headers.
	 */
	private long mPingTime = 0;
	/**
	 * mSpeedAvg, mSpeedMax and mSpeedMin are all reset to zero and recomputed by
	 * calculateTransferProgress; mSpeedMin stays zero while there are fewer than eight samples.
	 */
	private long mSpeedAvg = 0;
	private long mSpeedMax = 0;
    private long mSpeedMin = 0;
	/**
	 * Bytes read on the current attempt, reset to zero when a stream opens.
	 */
	private long mTotalDataTransferred = 0;
	/**
	 * Milliseconds from the stream opening to the end of the latest read.
	 */
	private long mTotalTransferDuration = 0;
	
	/**
	 * Largest network type code seen during the transfer, zero until a nonzero type is read;
	 * mTechnologyString holds its label.
	 */
	private int mTechnology = 0;
	private String mTechnologyString = null;
	
	/**
	 * Set once by cancel() and never cleared; checked by the read loop, the retry loop and both
	 * reporting paths.
	 */
	private boolean mIsCancelled = false;
	private int mThreadNumber = 0;
	
	private DownloadTestResult mResults = null;
    
    /**
     * Passed to setSpeedSamples; the constructor always replaces the 250 default.
     */
    private long mMinimumSampleDuration = 250;
	
    /**
     * 
     * @param testTask reference to the test task
     * @param threadNumber unique thread number (used to produce a single cumulative result)
     */
	public DownloadThread(DownloadTestTask testTask, int threadNumber, long minimumSampleDuration)
	{
		mTestTask = testTask;
		mThreadNumber = threadNumber;
        mMinimumSampleDuration = minimumSampleDuration;
	}
	
	public int getThreadNumber()
	{
		return mThreadNumber;
	}
	
	/**
	 * Null until cancel(), a report or a computation over a nonempty sample list builds a result;
	 * each of those replaces the object with a new one.
	 */
	public DownloadTestResult getResults()
	{
		return mResults;
	}
	
	public void killDurationHandler()
	{
		try
        {
            // Before a stream has opened the handler field is still null, so this call throws and
            // the exception is ignored; cancel() can therefore call this at any time.
            mDurationHandler.removeCallbacks(mDurationRunnable);
        } 
        catch (Exception e) 
        {
            
        }
	}
	
	/**
	 * This is a callback which is invoked once the test duration has elapsed and determines the end of the download
	 * test thread.
	 */
	public void durationExpired()
	{
        // Skips everything when run() has already cancelled and reported; otherwise the cancel()
        // below sets the flag, so run()'s final block does not report a second time.
        if (!isCancelled())
        {
            // Stops the read loop and closes the stream; once the flag is set no further sample
            // can be added, so the figures computed next are final.
            cancel();
            
            BralatroTools.log(getClass().getName(), "Download Thread " + mThreadNumber + " duration expired");

            calculateTransferProgress();
            String url = ((DownloadTest)mTestTask.getTest()).getUrl();

            mResults = new DownloadTestResult();
            mResults.setDuration(mTotalTransferDuration);
            mResults.setSize(mTotalDataTransferred);
            mResults.setAvgSpeed(mSpeedAvg);
            mResults.setMaxSpeed(mSpeedMax);
            mResults.setMinSpeed(mSpeedMin);
            mResults.setPingTime(mPingTime);
            mResults.setUrl(url);
            mResults.setTechnologyType(mTechnology);
            mResults.setTechnology(mTechnologyString);
            // Results built here, in cancel() and at the end of run() carry the arrival-order
            // samples; those built by calculateTransferProgress do not.
            mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

            mTestTask.downloadThreadComplete(DownloadThread.this, mResults);
        }
	}
    
    /**
     * Created in run() on the main looper only once a stream has opened; null before that.
     */
    public Handler mDurationHandler;
    
    /**
     * Because its Handler is bound to the main looper, this runs on the main thread, and so do
     * durationExpired and the cancel() it calls.
     */
    public Runnable mDurationRunnable = new Runnable(){
        public void run() 
        {
        	durationExpired();
        }
    };
    
    /**
     * Both the BufferedInputStream buffer size and the read buffer length, so each read() returns
     * at most 1024 bytes.
     */
    public static final int CHUNK_SIZE = 1024;

	@Override
	public void run() 
	{
        String url = ((DownloadTest)mTestTask.getTest()).getUrl();
		boolean success = false;
		int attempts = 0;
		long pingStartTime = 0;
		
		int error = 0;
		boolean errorOccurred = false;
		
		// Retries only while no attempt has opened a stream; success is set before reading, so a
		// failure during the read still ends the loop. Example: two connect timeouts followed by a
		// good connection stop after attempt 3.
		while (!isCancelled() && !success && attempts < 5)
		{
			try 
			{
				attempts ++;
				
				// Fresh lists per attempt, so samples from a failed attempt never mix with those
				// of the next one.
				mChunkTimes = new ArrayList<TimedDataChunk>();
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
				
				// Turns off HttpURLConnection connection reuse, so each attempt opens a new
				// connection and the ping includes connection setup.
				System.setProperty("http.keepAlive", "false");
				
				BralatroTools.log(getClass().getName(), "Starting download thread " + mThreadNumber + " (attempt " + attempts + ") ...");
				
				URL destination = new URL(url);
				
				HttpURLConnection urlConnection =  (HttpURLConnection)destination.openConnection();
				urlConnection.setUseCaches(false);
	            urlConnection.setDoInput(true);
	            urlConnection.setDoOutput(false);
	            urlConnection.setRequestMethod("GET");
	            // The test timeout is narrowed to int milliseconds for reads, while connecting
	            // gets a fixed 5000 ms; a stall longer than either throws SocketTimeoutException,
	            // which becomes error code 4.
	            urlConnection.setReadTimeout((int)mTestTask.getTest().getTimeout());
	            urlConnection.setConnectTimeout(5000);
	         
	            mUrlConnection = urlConnection;
            
	            pingStartTime = SystemClock.elapsedRealtime();	
				
	            mInputStream = new BufferedInputStream(urlConnection.getInputStream(), CHUNK_SIZE);
				if (mInputStream != null)
				{
	                success = true;
				    
				    long pingFinishTime = SystemClock.elapsedRealtime();
		            mPingTime = pingFinishTime - pingStartTime;
		            
		            // The timer starts only after the response arrives, so the test duration does
		            // not include connecting or the ping.
		            mDurationHandler = new Handler(Looper.getMainLooper());
		            mDurationHandler.postDelayed(mDurationRunnable, mTestTask.getTest().getDuration());
		   
					byte[] chunkData = new byte[CHUNK_SIZE];
					int dataBytesRead = 0;	
		            // Sample offsets and the total duration are measured from the moment the
		            // stream opened.
		            long startTime = pingFinishTime;
					long bytesReadDuringSpecifiedInterval = 0;
					long endTime = startTime;
					// Start time of the current sample interval.
					long intervalStr = startTime;
					
					mTotalDataTransferred = 0;	
					
					mTotalTransferDuration = 0;

					// loop while there is data and while the test hasn't had cancel() 
					// called on it.
					while (!isCancelled() && (dataBytesRead = mInputStream.read(chunkData)) != -1)
					{   
						endTime = SystemClock.elapsedRealtime();
						
						bytesReadDuringSpecifiedInterval = bytesReadDuringSpecifiedInterval + dataBytesRead;
						mTotalDataTransferred = dataBytesRead + mTotalDataTransferred;					

						// A sample closes only when a read returns at least 100 ms after its
						// interval began, so intervals can run longer than 100 ms. Example: reads
						// returning at 40, 90 and 130 ms form one 130 ms sample holding the bytes
						// of all three.
						long intervalDuration = endTime - intervalStr;
						
						// add to the bytes read total if an interval time has passed
						if (intervalDuration >= 100)
						{
							// add this measurement to the map if it's not empty
							if (bytesReadDuringSpecifiedInterval > 0) 
							{                                
								// Location snapshot as JSON, or null when the listener has none or
								// the lookup throws; a failure here never drops the sample.
								String point = null;
                                
                                try
                                {
	            					MiniTrackerPoint miniTrackerPoint = mTestTask.getListener().getLatestMiniTrackerPoint();
	            					
	            					if (miniTrackerPoint != null)
	            					{
	            					    point = miniTrackerPoint.toJsonObject().toString();
	            					}
                                }
                                catch (Exception e)
                                {
                                    
                                }
								
								// Arguments are the time since the stream opened, the interval
								// length, the interval's bytes and the location JSON.
								TimedDataChunk m = new TimedDataChunk(endTime - startTime, intervalDuration, bytesReadDuringSpecifiedInterval, point);
								m.setTotalBytes(mTotalDataTransferred);
                                
                                // Same lock as the synchronized cancel(); rechecking the flag
                                // inside means a sample is either fully added before cancel()
                                // computes final figures or not added at all.
                                synchronized (this)
                                {
                                if (!isCancelled())
                                {
                                mUnsortedChunkTimes.add(m);
                                
                                if (!mChunkTimes.isEmpty())
                                {
                                    // find the place where the new chunk should go (ascending speed) and insert it
                                    boolean added = false;
                                    // Linear scan that keeps the list ascending; among equal
                                    // speeds the newer sample goes first. Example: [10, 20, 30]
                                    // plus a new 20 gives [10, 20 new, 20, 30].
                                    for (int i = 0; i < mChunkTimes.size(); i++)
                                    {
                                        if (mChunkTimes.get(i).getSpeed() >= m.getSpeed())
                                        {
                                            mChunkTimes.add(i, m);
                                            added = true;
                                            break;
                                        }
                                    }
                                    if (!added)
                                    {
                                        mChunkTimes.add(m);
                                    }
                                }
                                else
                                {
                                    mChunkTimes.add(m);
                                }
								
								// Recomputes speeds and the result after every sample so the
								// getters reflect progress while the download runs.
								calculateTransferProgress();
                                }
                                }
							}
							
							// The interval restarts at the current time rather than at endTime, so
							// the time spent recording this sample is left out of every interval.
							intervalStr = SystemClock.elapsedRealtime();								
							
							bytesReadDuringSpecifiedInterval = 0;
						}
						
						// Updated after every read, not only at sample boundaries.
						mTotalTransferDuration = SystemClock.elapsedRealtime() - startTime;
					}	
					
					// At the end of the stream, bytes from an interval shorter than 100 ms become
					// a last sample without location; they are dropped when no time has passed or
					// the thread is already cancelled.
					if (bytesReadDuringSpecifiedInterval > 0 && endTime - intervalStr > 0)
				    {
                        TimedDataChunk m = new TimedDataChunk(endTime - startTime, endTime - intervalStr, bytesReadDuringSpecifiedInterval, null);
                        m.setTotalBytes(mTotalDataTransferred);
                        
                        synchronized (this)
                        {
                        if (!isCancelled())
                        {
                        mUnsortedChunkTimes.add(m);
                        
                        if (!mChunkTimes.isEmpty())
                        {
                            // find the place where the new chunk should go (ascending speed) and insert it
                            boolean added = false;
                            for (int i = 0; i < mChunkTimes.size(); i++)
                            {
                                if (mChunkTimes.get(i).getSpeed() >= m.getSpeed())
                                {
                                    mChunkTimes.add(i, m);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added)
                            {
                                mChunkTimes.add(m);
                            }
                        }
                        else
                        {
                            mChunkTimes.add(m);
                        }
                        }
                        }
				    }
					
					// Computed even with no samples; calculateTransferProgress then leaves all
					// speeds at zero.
					calculateTransferProgress();
				}
				
				// a completed attempt clears any error from earlier attempts
				errorOccurred = false;
				error = 0;
			}
			catch (SocketTimeoutException e) //timeout error
			{ 
				// SocketTimeoutException is an IOException, so it must be caught first. A failure
				// caused by cancel() closing the stream is not an error and clears any earlier
				// code.
				if (!isCancelled())
				{
					BralatroTools.logException(getClass().getName(), e);
                    errorOccurred = true;
					error = 4;
				}
				else
				{
					errorOccurred = false;
					error = 0;
				}
			} 
			catch (FileNotFoundException e) //file not found error (404)
			{	
			    // Code 1; HttpURLConnection throws FileNotFoundException from getInputStream on a
			    // 404 response.
			    if (!isCancelled())
	            {
	                BralatroTools.logException(getClass().getName(), e);
	                errorOccurred = true;
	                error = 1;
	            }
			    else
			    {
			        errorOccurred = false;
			        error = 0;
			    }
			} 
			catch (IOException e) 
			{				
				// Code 2 for any other I/O failure.
				if (!isCancelled())
				{
					BralatroTools.logException(getClass().getName(), e);
	                errorOccurred = true;
					error = 2;
				}
				else
				{
					errorOccurred = false;
					error = 0;
				}
			}
            catch (Exception e)
            {
                // Code 3 for any exception that is not an IOException.
                if (!isCancelled())
                {
                	BralatroTools.logException(getClass().getName(), e);
                	errorOccurred = true;
                    error = 3;
                }
                else
                {
                    errorOccurred = false;
                    error = 0;
                }
            }
			finally
			{
				// Closes the stream and connection after every attempt, successful or not, so a
				// failed attempt's connection is not left open during the retry; errors while
				// closing are ignored.
				try 
				{
					if (mInputStream != null)
						mInputStream.close();				
				} 
				catch (Exception e) 
				{
				}
				try 
				{
					if (mUrlConnection != null)
						mUrlConnection.disconnect();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// Reached when the stream ends, the attempts run out or a read fails; if the timer already
		// cancelled and reported, nothing is reported here.
		if (!isCancelled())
		{
    		cancel();
    		
    		if (errorOccurred)
    		{
    			// An error result carries only the code and the URL, with no speeds.
    			mResults = new DownloadTestResult();
    			mResults.setErrorCode(error);
                mResults.setUrl(url);

    			mTestTask.downloadThreadError(this, null, mResults);
    		}
    		else
    		{
                calculateTransferProgress();

    			mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(url);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
                mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

				mTestTask.downloadThreadComplete(this, mResults);
    		}
		}
	}
	
	/**
	 * Refreshes the network type, then derives the speeds from the speed-sorted list and rebuilds
	 * mResults without speed samples; with no samples every speed stays zero and mResults is left
	 * as it was. Exceptions are swallowed.
	 */
	private void calculateTransferProgress()
	{
		try 
		{
			checkTestTechnology();
            
            mSpeedAvg = mSpeedMin = mSpeedMax = 0;
	        
	        int count = mChunkTimes.size();
	        
	        if (count != 0)
	        {
	            /*
	             * Use different techniques for different numbers of chunks
	             */
	            if (count < 8)
	            {
	                // Few chunks - plain average and maximum
	                
	                long avg = 0;
	                long max = 0;
	                
	                for (int i = 0; i < count; i++)
	                {
	                    TimedDataChunk m = mChunkTimes.get(i);

	                    avg = avg + m.getSpeed();
	                    max = m.getSpeed() > max ? m.getSpeed() : max;
	                }
	                
	                mSpeedAvg = (long)((double)avg / (double)count);
	                mSpeedMax = max;
	            }
	            else
	            {
	                // Consider the speed-sorted chunks as quarters of the dataset and
	                // average three overlapping halves of it as min, avg and max.
	            
	                int sampleSize = count / 4;
	                
	                // With q = count / 4, min averages the lowest half (indices 0 to 2q-1), avg
	                // the middle half (q to 3q-1), and max the half starting at q + q/2. Example:
	                // 8 samples give q = 2, so min uses 0-3, avg 2-5 and max 3-6, and index 7, the
	                // fastest, is never used. The highest index read, 3q + q/2 - 1, is always
	                // below count.
	                long s1 = 0;
	                long s2 = 0;
	                long s3 = 0;
	                
	                for (int i = 0; i < sampleSize * 2; i++)
	                {
	                    TimedDataChunk m1 = mChunkTimes.get(i);
	                    s1 += m1.getSpeed();
	                    
	                    TimedDataChunk m2 = mChunkTimes.get(sampleSize + i);
	                    s2 += m2.getSpeed();
	                    
	                    TimedDataChunk m3 = mChunkTimes.get(sampleSize + (i + (sampleSize / 2)));
	                    s3 += m3.getSpeed();
	                }
	                
	                // Each sum covers 2q samples, so dividing by 2q gives their mean, truncated to
	                // a long.
	                mSpeedMin = (long)((double)s1 / (double)(sampleSize * 2));
	                mSpeedAvg = (long)((double)s2 / (double)(sampleSize * 2));
	                mSpeedMax = (long)((double)s3 / (double)(sampleSize * 2));
	            }
	        
                String url = ((DownloadTest)mTestTask.getTest()).getUrl();

                mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(url);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
	        }
		}
		catch (Exception e)
        {
        }
	}
	
	/**
     * Check whether the thread is cancelled
     * @return true if cancelled
     */
	public boolean isCancelled()
	{
		// Plain field read without the lock.
		return mIsCancelled;
	}
	
	/**
	 * Tell the thread to cancel its download and store the results
	 */
	public synchronized void cancel()
	{
		// The first call stops the timer, computes the final figures, logs them in debug mode and
		// builds the result; later calls do nothing. It does not report to the task:
		// durationExpired or run() does that.
		if (!isCancelled())
		{
			mIsCancelled = true;
			
			killDurationHandler();
			
			calculateTransferProgress();
			
            // In debug mode, logs the samples in arrival order as CSV rows, then the speed-sorted
            // list.
            if (MccServiceSettings.DEBUG_MODE_ENABLED)
            {
                try
                {
                    ArrayList<String> logString = new ArrayList<String>();
                    int count = 0;
                    
                    logString.add("---- Raw Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                    logString.add(TimedDataChunk.csvHeaderString());
                    for (TimedDataChunk m : mUnsortedChunkTimes)
                    {
                        logString.add(count++ + "," + m.toCsvString());
                    }
                    
                    count = 0;
                    
                    logString.add("---- Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                    for (TimedDataChunk m : mChunkTimes)
                    {
                        logString.add("Chunk #" + count++ + " - " + m.toString());
                    }
                    
                    BralatroTools.log(getClass().getName(), logString);
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
			
			String url = ((DownloadTest)mTestTask.getTest()).getUrl();
			mResults = new DownloadTestResult();
			mResults.setDuration(mTotalTransferDuration);
			mResults.setSize(mTotalDataTransferred);
			mResults.setAvgSpeed(mSpeedAvg);
			mResults.setMaxSpeed(mSpeedMax);
            mResults.setMinSpeed(mSpeedMin);
			mResults.setPingTime(mPingTime);
			mResults.setUrl(url);
			mResults.setTechnologyType(mTechnology);
			mResults.setTechnology(mTechnologyString);
            mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);
			
			// Closing on a new thread keeps the caller, which is the main thread when the timer
			// fires, from doing network I/O itself, and makes a read blocked in run() end with an
			// exception that the catch blocks treat as cancellation.
			new Thread()
			{
				@Override
				public void run()
				{
					try 
					{
						if (mInputStream != null)
							mInputStream.close();
					} 
					catch (Exception e) 
					{
					}
					try 
					{
						if (mUrlConnection != null)
							mUrlConnection.disconnect();
					}
					catch (Exception e)
					{
					}
				}
			}.start();
		}
	}
	
	/**
	 * Called before each speed computation: records the first nonzero network type, then replaces
	 * it only with a numerically larger code, so the result names the largest code seen at those
	 * points. Errors are logged and leave the stored type unchanged.
	 */
	public void checkTestTechnology()
	{
		try 
		{
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
			int currentNetworkType = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), tm);
			
			if (mTechnologyString == null)
			{
                if (currentNetworkType != 0)
				{
					mTechnology = currentNetworkType;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			}
			else
			{
                // Only record the most advanced network type
                
				if (mTechnology < currentNetworkType)
				{
					mTechnology = currentNetworkType;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			}		
		} 
		catch (Exception e) 
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public String getTechnologyTypeString()
	{
		return mTechnologyString;
	}
	
	public int getTechnologyType()
	{
		return mTechnology;
	}
	
	public long getPingTime()
	{
		return mPingTime;
	}
		
	public long getTotalDataTransferred()
	{
		return mTotalDataTransferred;
	}
	
	/**
	 * The last average computed; zero before any sample.
	 */
	public long getAverageTransferRate()
	{
		return mSpeedAvg;
	}
}
