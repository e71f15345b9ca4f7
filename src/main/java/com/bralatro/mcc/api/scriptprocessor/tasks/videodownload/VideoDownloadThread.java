/*
 * Downloads one video URL over a single HTTP GET on its own thread and measures it, both as raw
 * throughput and as simulated playback through attached VirtualVideoDownload objects. run()
 * retries the connection up to five times, then reads in 1024-byte steps, logging cumulative
 * progress per read and closing a timed chunk roughly every 100 ms. The chunks go into a
 * speed-sorted list that calculateTransferProgress turns into min, average and max speeds. A
 * main-looper Handler calls durationExpired once the configured duration has passed after the
 * response arrives, unless the stream ends or cancel() comes first. cancel() sets the one-way
 * mIsCancelled flag and builds the result; whichever of durationExpired or the end of run() calls
 * it first reports to the test task and listener, and synchronized(this) keeps the read loop from
 * appending while a result is built.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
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

public class VideoDownloadThread extends Thread {

    /**
     * Used both as the BufferedInputStream buffer size and as the read array length, so each read
     * returns at most 1024 bytes.
     */
    public static final int CHUNK_SIZE = 1024;
	
	private long 							mDuration = 0;
	/**
	 * In the listener constructor this is the duration plus 10,000 ms; the task constructor takes
	 * it from the test.
	 */
	private long 							mTimeout = 0;
	private String							mUrl = null;
	private VideoDownloadThreadListener 	mListener = null;
	
	/**
	 * Kept in ascending speed order by insertion as chunks arrive; calculateTransferProgress
	 * relies on that order.
	 */
	private ArrayList<TimedDataChunk>		mChunkTimes = null;
	/**
	 * The same chunks in arrival order, handed to the result as speed samples.
	 */
	private ArrayList<TimedDataChunk>		mUnsortedChunkTimes = null;
	/**
	 * One entry per read, in time order (ms since the first read, cumulative bytes);
	 * downloadProgressAtTime scans it in that order.
	 */
	private ArrayList<DownloadProgress>		mDownloadProgress = null;
	
	private ArrayList<VirtualVideoDownload> mVirtualDownloads = null;
	
	/**
	 * Held in fields so cancel() can close the stream and connection from another thread.
	 */
	private HttpURLConnection				mUrlConnection = null;
	private BufferedInputStream				mInputStream = null;
	
	/**
	 * Time from the start of an attempt to the opened response stream, reported as the ping time.
	 */
	private long 							mSetupTime = 0;
	private long 							mSpeedAvg = 0;
	private long 							mSpeedMin = 0;
	private long 							mSpeedMax = 0;
	private long 							mTotalDataTransferred = 0;
	private long 							mTotalDataTransferDuration = 0;
	
	private int 							mTechnology = 0;
	private String							mTechnologyString = null;
	
	/**
	 * Set once by cancel() and never reset; it stops the read loop and decides which path reports
	 * results.
	 */
	private boolean                         mIsCancelled = false;
	
	private int                             mThreadNumber = 0;
	
	private VideoDownloadTestResult 		mResults = null;
	private VideoDownloadTestTask           mTestTask;
	private Context                         mContext;
	
	// The minimum sample duration to use for this download thread
	private long                            mMinimumSampleDuration = 250;
	

    /**
     * Created on the main looper by each attempt that opens a stream; it stays null if cancel()
     * runs before that.
     */
    public Handler                          mDurationHandler;
    public Runnable                         mDurationRunnable = new Runnable() {
                                              @Override
                                              public void run() {
                                                  durationExpired();
                                              }
                                            };
	
	public VideoDownloadThread(Context context, int duration, String url, VideoDownloadThreadListener listener) {
		mContext = context;
		mThreadNumber = 0;
		// -1 here replaces the 250 default and is passed to setSpeedSamples as the minimum sample
		// duration.
		mMinimumSampleDuration = -1;
		mListener = listener;
		mVirtualDownloads = new ArrayList<>();
		mDuration = duration;
		mTimeout = mDuration + (1000 * 10);
		mUrl = url;
	}
	
	/**
	 * The test must be a VideoDownloadTest, or the cast for the URL throws ClassCastException.
	 */
	public VideoDownloadThread(VideoDownloadTestTask context, int threadNumber, long minimumSample) {
		mTestTask = context;
		mThreadNumber = threadNumber;
		mMinimumSampleDuration = minimumSample;
		mVirtualDownloads = new ArrayList<>();
		
		mDuration = mTestTask.getTest().getDuration();
		mTimeout = mTestTask.getTest().getTimeout();
		
		mUrl =((VideoDownloadTest) mTestTask.getTest()).getUrl();

        mContext = mTestTask.getContext();
	}
	
	public int getThreadNumber() { return mThreadNumber; }
	public String getUrl() { return mUrl; }
	
	/**
	 * Add these before start(); each attempt in run() calls init on every registered download.
	 */
	public void addVirtualVideoDownload(VirtualVideoDownload download) {
		mVirtualDownloads.add(download);
	}
	
	public VideoDownloadTestResult getResults() { return mResults; }
	
	/**
	 * Exceptions are swallowed, including the NullPointerException when no handler was created
	 * yet.
	 */
	public void killDurationHandler() {
	    try {
	        mDurationHandler.removeCallbacks(mDurationRunnable);
	    } catch (Exception e) {
	        
	    }
	}
	
	/**
	 * Runs on the main looper. cancel() first sets the flag, so the end of run() skips its own
	 * reporting and results go out only once. The lock is held while results are rebuilt, so the
	 * read loop cannot append progress meanwhile. The callbacks run outside the lock.
	 */
	public void durationExpired() {
	    if (!isCancelled()) {
	        synchronized (this) {
	        cancel();

	        BralatroTools.log(getClass().getName(), "Download Thread "+mThreadNumber+" duration expired");

	        calculateTransferProgress();

	        for(VirtualVideoDownload download : mVirtualDownloads) {
	            if (!download.hasFinished()) {
	                download.finish(SystemClock.elapsedRealtime());
	            }
	        }

	        mResults = new VideoDownloadTestResult();
	        mResults.setDuration(mTotalDataTransferDuration);
	        mResults.setSize(mTotalDataTransferred);
	        mResults.setAvgSpeed(mSpeedAvg);
	        mResults.setMaxSpeed(mSpeedMax);
	        mResults.setMinSpeed(mSpeedMin);
	        mResults.setPingTime(mSetupTime);
	        mResults.setUrl(mUrl);
	        mResults.setTechnologyType(mTechnology);
	        mResults.setTechnology(mTechnologyString);
	        mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

	        for(VirtualVideoDownload download : mVirtualDownloads) {
	            // Bytes received by the last progress entry at or before the download's minimum
	            // buffer time; 0 when no entry is that early.
	            DownloadProgress dp = downloadProgressAtTime(download.getMinimumBufferTime());
	            long dataTotal = dp != null ? dp.bytes : 0;
	            mResults.addTestResult(download.getResolution(), mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), dataTotal, download.getRebufferCount(), download.getRebufferingDuration());
	        }
	        }

	        if (mTestTask != null) {
	            mTestTask.downloadThreadComplete(this, mResults);
	        }

	        if (mListener != null) {
	            mListener.videoDownloadThreadFinished(this, mUrl, (int)mTotalDataTransferred, mSetupTime, mTotalDataTransferDuration, mChunkTimes, mDownloadProgress);
	        }
	    }
	}
	
	@Override
	public void run() {
		if (mListener != null) {
		    mListener.videoDownloadThreadStarted(this, mUrl);
		}
		
		boolean complete = false;
		boolean hasErrored = false;
		int errorCode = 0;
		
		int count = 0;
		// At most 5 attempts. hasErrored is reset each time, so only the last attempt's failure
		// counts.
		while(!isCancelled() && !complete && count < 5) {
			count ++;
			hasErrored = false;
			try {
				// Reset data structures in case of a previous error
				mChunkTimes = new ArrayList<>();
				mUnsortedChunkTimes = new ArrayList<>();
				mDownloadProgress = new ArrayList<>();
				// A system-wide property, so it also affects other HttpURLConnection use in the
				// process.
				System.setProperty("http.keepAlive", "false");
				BralatroTools.log(getClass().getName(), "Starting video download thread "+mThreadNumber+" (attempt "+count+") ...");
				long startTime = SystemClock.elapsedRealtime();

	            for(VirtualVideoDownload download : mVirtualDownloads) {
	                download.init(startTime);
	            }
				
				URL url = new URL(mUrl);
				mUrlConnection = (HttpURLConnection)url.openConnection();
				mUrlConnection.setUseCaches(false);
				mUrlConnection.setDoInput(true);
				mUrlConnection.setDoOutput(false);
				mUrlConnection.setRequestMethod("GET");
				// A read that stalls for 5 s throws SocketTimeoutException and ends up as error
				// code 4.
				mUrlConnection.setReadTimeout(5 * 1000);
                mUrlConnection.setConnectTimeout(5 * 1000);
				
				// getInputStream sends the request; for a 404 response HttpURLConnection throws
				// FileNotFoundException (error code 1).
				mInputStream = new BufferedInputStream(mUrlConnection.getInputStream(), CHUNK_SIZE);
			
				// The constructor never yields null, so complete becomes true at once. Any
				// exception after this point ends the retry loop, so only failures before the
				// stream opens are retried.
				if (mInputStream != null) {
					complete = true;
					
					long bytesInChunk = 0;
					// A chunk is closed once at least 100 ms have passed since chunkStartTime.
					long reportFrequency = 100;
					long readStartTime = 0;
					long chunkStartTime = SystemClock.elapsedRealtime();
					long timeNow = chunkStartTime;
					long duration = 0;

	                // Start a handler to stop the transfer once the duration has expired
                    mDurationHandler = new Handler(Looper.getMainLooper());
                    // The timer starts only after the response, so setup time does not use up the
                    // test duration.
                    mDurationHandler.postDelayed(mDurationRunnable, mDuration);

					byte[] data = new byte[CHUNK_SIZE];
					int bytesRead = 0;
					mTotalDataTransferred = 0;
					mTotalDataTransferDuration = 0;
					
					readStartTime = chunkStartTime;
					// Measured from before the virtual downloads' init and the connection, so it
					// covers connect and response headers.
					mSetupTime = readStartTime - startTime;

	                for(VirtualVideoDownload download : mVirtualDownloads) {
	                    if (!download.hasStarted()) {
	                        download.start(readStartTime);
	                    }
	                }
					
                    if (mListener != null && !isCancelled()) {
                        mListener.videoDownloadThreadReceivedResponse(this, mUrl, mSetupTime);
                    }
                    
					// Ends on end of stream (-1), on cancel, or by exception; each read blocks for
					// up to the 5 s read timeout.
					while (!isCancelled() && ((bytesRead = mInputStream.read(data)) != -1)) {
						timeNow = SystemClock.elapsedRealtime();
						bytesInChunk += bytesRead;
						mTotalDataTransferred += bytesRead;
						duration = (timeNow - chunkStartTime);
						
						// Shares the lock with cancel() and durationExpired, so no entry is added
						// while a result is built. Both values are cast to int, so byte counts
						// above Integer.MAX_VALUE wrap.
						synchronized (this) {
							if (isCancelled()) break;
							mDownloadProgress.add(new DownloadProgress((int)(timeNow - readStartTime), (int)mTotalDataTransferred));
						}

	                    for(VirtualVideoDownload download : mVirtualDownloads) {
	                        download.update(bytesRead, timeNow);
	                    }
												
						// Example: reads at 40, 90 and 105 ms after chunkStartTime close one chunk
						// at 105 ms that holds the bytes of all three reads.
						if (duration >= reportFrequency) {
							synchronized (this) {
							if (bytesInChunk > 0 && !isCancelled()) {
								TimedDataChunk chunk = new TimedDataChunk(timeNow - readStartTime, duration, bytesInChunk, null);
								mUnsortedChunkTimes.add(chunk);
								
								// Keep the chunks sorted by ascending speed
								if (!mChunkTimes.isEmpty()) {
									boolean added = false;
									for(int i = 0; i < mChunkTimes.size(); i++) {
										TimedDataChunk sortedChunk = mChunkTimes.get(i);
										if (sortedChunk.getSpeed() >= chunk.getSpeed()) {
											mChunkTimes.add(i, chunk);
											added = true;
											break;
										}
									}
									if (!added) {
										mChunkTimes.add(chunk);
									}
								} else {
									mChunkTimes.add(chunk);
								}
							}
							}

							// Taken after the chunk is filed, so the sorting time falls in neither
							// chunk, while the progress callback below counts toward the next one.
							chunkStartTime = SystemClock.elapsedRealtime();
							
							if (mListener != null && !isCancelled()) {
								// Recomputes min/avg/max first, so the getters give current values
								// during the callback.
								calculateTransferProgress();
							    mListener.videoDownloadThreadDownloadProgressUpdated(this, mTotalDataTransferred, (timeNow - readStartTime));
							}
							bytesInChunk = 0;
						}
						// Updated on every read, so after the loop it covers the span from the
						// first read to the last handled read.
						mTotalDataTransferDuration = SystemClock.elapsedRealtime() - readStartTime;
					}
					// Report the final chunk
					long finalChunkDuration = timeNow - chunkStartTime;
					synchronized (this) {
					if (bytesInChunk > 0 && finalChunkDuration > 0 && !isCancelled()) {
						TimedDataChunk chunk = new TimedDataChunk(timeNow - readStartTime, finalChunkDuration, bytesInChunk, null);
						mUnsortedChunkTimes.add(chunk);
						
						if (mChunkTimes.isEmpty()) {
							mChunkTimes.add(chunk);
							complete = true;
						} else {
							boolean added = false;
							for(int i = 0; i < mChunkTimes.size(); i++) {
								TimedDataChunk sortedChunk = mChunkTimes.get(i);
								if (sortedChunk.getSpeed() >= chunk.getSpeed()) {
									added = true;
									mChunkTimes.add(i, chunk);
									break;
								}
							}
							if (!added) {
								mChunkTimes.add(chunk);
							}
							complete = true;
						}
					} else {
					    complete = true;
					}
					}
				}
		    } catch (SocketTimeoutException ste) {
		        if (!isCancelled()) {
    		        BralatroTools.logException(this.getClass().getName(), ste);
    		        hasErrored = true;
    		        errorCode = 4;
                }
		    } catch (FileNotFoundException fnfe) {
		        if (!isCancelled()) {
    		        BralatroTools.logException(this.getClass().getName(), fnfe);
    		        hasErrored = true;
    		        errorCode = 1;
                }
	        } catch (IOException ioe) {
	            if (!isCancelled()) {
    	            BralatroTools.logException(this.getClass().getName(), ioe);
    	            hasErrored = true;
                    errorCode = 2;
                }
	        } catch (Exception e) {
	            if (!isCancelled()) {
	                BralatroTools.logException(this.getClass().getName(), e);
	                hasErrored = true;
                    errorCode = 3;
                }
	        } finally {
				try {
				    if (mInputStream != null)
				        mInputStream.close();
				}catch(Exception e){ }		
				
				try {
				    if (mUrlConnection != null)
				        mUrlConnection.disconnect();
				}catch(Exception e){ }
			}
		}
		// When cancel or expiry came first, the result is already built and nothing more is
		// reported. Calling cancel() here also removes the pending expiry callback.
		if (!isCancelled()) {
		    cancel();

		    // The error result carries only the code and URL, and the listener gets a new
		    // IOException rather than the caught one.
		    if (hasErrored) {
	            mResults = new VideoDownloadTestResult();
	            mResults.setErrorCode(errorCode);
		        mResults.setUrl(mUrl);

		        if (mTestTask != null) {
		            mTestTask.downloadThreadError(this, null, mResults);
		        }

		        if (mListener != null) {
		            mListener.videoDownloadThreadFinishedWithError(this, mUrl, new IOException());
		        }
		    } else {
		        calculateTransferProgress();

		        for(VirtualVideoDownload download : mVirtualDownloads) {
	                if (!download.hasFinished()) {
	                    download.finish(SystemClock.elapsedRealtime());
	                }
		        }

		        mResults = new VideoDownloadTestResult();
		        mResults.setDuration(mTotalDataTransferDuration);
		        mResults.setSize(mTotalDataTransferred);
		        mResults.setAvgSpeed(mSpeedAvg);
		        mResults.setMaxSpeed(mSpeedMax);
		        mResults.setMinSpeed(mSpeedMin);
		        mResults.setPingTime(mSetupTime);
		        mResults.setUrl(mUrl);
		        mResults.setTechnologyType(mTechnology);
		        mResults.setTechnology(mTechnologyString);
		        mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

		        for(VirtualVideoDownload download : mVirtualDownloads) {
		            DownloadProgress dp = downloadProgressAtTime(download.getMinimumBufferTime());
		            long dataTotal = dp != null ? dp.bytes : 0;
		            mResults.addTestResult(download.getResolution(), mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), dataTotal, download.getRebufferCount(), download.getRebufferingDuration());
		        }

		        if (mTestTask != null) {
		            mTestTask.downloadThreadComplete(this, mResults);
		        }

		        if (mListener != null) {
		            mListener.videoDownloadThreadFinished(this, mUrl, (int)mTotalDataTransferred, mSetupTime, mTotalDataTransferDuration, mChunkTimes, mDownloadProgress);
		        }
		    }
		}
	}
	
	/**
	 * Called repeatedly, so it resets the values first. If mChunkTimes is still null (cancel
	 * before run), the swallowed NullPointerException leaves all three at 0.
	 */
	private void calculateTransferProgress() {
	    try {
	        checkTestTechnology();
	        
            // Initialise values - this method can be called multiple times
            mSpeedMin = 0;
            mSpeedMax = 0;
            mSpeedAvg = 0;
            
            // Parse the chunk times to calculate results
            int size = mChunkTimes.size();
            if (size != 0) {
                // Fewer than 8 chunks: plain mean and maximum, while min stays 0.
                if (size < 8) {
                    long totalSpeed = 0;
                    long maxSpeed = 0;
                    long avgSpeed = 0;
                    TimedDataChunk chunk;
                    
                    for(int i = 0; i < size; i++) {
                        chunk = mChunkTimes.get(i);
                        totalSpeed += chunk.getSpeed();
                        if (chunk.getSpeed() > maxSpeed) {
                            maxSpeed = chunk.getSpeed();
                        }
                    }
                    avgSpeed = (long)((double)totalSpeed / (double)size);
                    
                    mSpeedAvg = avgSpeed;
                    mSpeedMax = maxSpeed;
                } else {
                    // Eight or more chunks: three windows of 2*sectionSize consecutive sorted
                    // chunks starting at 0, sectionSize and sectionSize+sectionSize/2. With 10
                    // chunks, sectionSize is 2 and the windows are indices 0-3, 2-5 and 3-6. The
                    // largest index, about 3.5*sectionSize-1, stays below size.
                    int sectionSize = size / 4;
                    long totalSpeedLow = 0;
                    long totalSpeedAvg = 0;
                    long totalSpeedHigh = 0;
                    TimedDataChunk chunk;
                    
                    for(int i = 0; i < (sectionSize * 2); i++) {
                        chunk = mChunkTimes.get(i);
                        totalSpeedLow += chunk.getSpeed();
                        
                        chunk = mChunkTimes.get(sectionSize + i);
                        totalSpeedAvg += chunk.getSpeed();
                        
                        chunk = mChunkTimes.get(sectionSize + i + (sectionSize / 2));
                        totalSpeedHigh += chunk.getSpeed();
                    }
                    // Each value is its window's mean, truncated to a long, so max is an
                    // upper-middle mean, not the fastest chunk.
                    mSpeedMin = (long)((double)totalSpeedLow / (double)(sectionSize * 2));
                    mSpeedAvg = (long)((double)totalSpeedAvg / (double)(sectionSize * 2));
                    mSpeedMax = (long)((double)totalSpeedHigh / (double)(sectionSize * 2));
                }
            }
	    } catch (Exception e) {
	        
	    }
	}
	
	public boolean isCancelled() { return mIsCancelled; }
	
	/**
	 * Synchronized with the read loop's blocks. A second call does nothing. It builds mResults but
	 * notifies no one, so an outside caller gets the data through getResults().
	 */
	public synchronized void cancel() {
	    try {
	        if (!isCancelled()) {
	            mIsCancelled = true;
	            
	            killDurationHandler();
	            
	            calculateTransferProgress();

                for(VirtualVideoDownload download : mVirtualDownloads) {
                    if (!download.hasFinished()) {
                        download.finish(SystemClock.elapsedRealtime());
                    }
                }

                mResults = new VideoDownloadTestResult();
                mResults.setDuration(mTotalDataTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mSetupTime);
                mResults.setUrl(mUrl);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
                mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

                for(VirtualVideoDownload download : mVirtualDownloads) {
                    DownloadProgress dp = downloadProgressAtTime(download.getMinimumBufferTime());
                    long dataTotal = dp != null ? dp.bytes : 0;
                    mResults.addTestResult(download.getResolution(), mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), dataTotal, download.getRebufferCount(), download.getRebufferingDuration());
                }
	            
	            // Close the stream and connection off the calling thread
	            Thread t = new Thread() {
	                @Override
	                public void run() {
                        try {
                            if (mInputStream != null)
                                mInputStream.close();
                        } catch (Exception e) {
                            
                        }
                        try {
                            if (mUrlConnection != null)
                                mUrlConnection.disconnect();
                        } catch (Exception e) {
                            
                        }
	                }
	            };
	            t.start();
	            
	        }
	    } catch (Exception e) {
	        
	    }
	}
	
	/**
	 * Keeps the highest network type constant seen. The first value other than
	 * NETWORK_TYPE_UNKNOWN is stored, and later only a numerically larger one replaces it. It is
	 * sampled on every calculateTransferProgress call.
	 */
	public void checkTestTechnology() {
	    try {
	        TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
	        int newTechType = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);
	        if (mTechnologyString == null) {
	            if (newTechType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
	                mTechnology = newTechType;
	                mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
	            }
	        } else if (mTechnology < newTechType) {
	            mTechnology = newTechType;
	            mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
	        }
	    } catch (Exception e) {
	        BralatroTools.logException(getClass().getName(), e);
	    }
	}
	
	/**
	 * Returns the last entry whose time is at or before the given time, or null if the list is
	 * missing or empty or its first entry is later. With entries at 50, 120 and 200 ms, time 150
	 * returns the 120 entry.
	 */
	public DownloadProgress downloadProgressAtTime(long time) {
	    DownloadProgress p = null;
	    if (mDownloadProgress != null) {
    	    try {
    	        int size = mDownloadProgress.size();
    	        DownloadProgress dp;
    	        for(int i = 0; i < size; i++) {
    	            dp = mDownloadProgress.get(i);
    	            if (dp.time <= time) {
    	                p = dp;
    	            } else if (dp.time > time) {
    	                return p;
    	            }
    	        }
    	    } catch (Exception e) {
    	        
    	    }
        }
	    return p;
	}
	
	public long getTotalDataTransferred() { return mTotalDataTransferred; }
	public long getTotalDataTransferTime() { return mTotalDataTransferDuration; }
	/**
	 * Same value as getAvgSpeed; all speed getters reflect the last calculateTransferProgress
	 * call.
	 */
	public long getAverageTransferRate() { return mSpeedAvg; }
	public long getSetupTime() { return mSetupTime; }
	public long getMinSpeed() { return mSpeedMin; }
	public long getAvgSpeed() { return mSpeedAvg; }
	public long getMaxSpeed() { return mSpeedMax; }
	
	/**
	 * Non-static inner class, so each instance holds a reference to its thread; time is ms since
	 * the first read and bytes is the cumulative total.
	 */
	public class DownloadProgress {
	    public int time;
	    public int bytes;
	    public DownloadProgress(int time, int bytes) {
	        this.time = time;
	        this.bytes = bytes;
	    }

        @Override
        public String toString() {
            return this.time+" : "+this.bytes;
        }
	}
}
