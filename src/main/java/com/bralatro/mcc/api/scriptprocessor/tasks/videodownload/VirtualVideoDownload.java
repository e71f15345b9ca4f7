package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Simulates the download of a video at a given bitrate.
 */
public class VirtualVideoDownload
{
    /**
     * Seconds of video that must be downloaded before playback starts or resumes after a stall.
     */
    private static final int BUFFER_LENGTH = 2;

    private int mResolution;
    private long mBitrate;
    
    private long mRequiredRebufferingLength = 0;
    private long mRebufferingStartTime = 0;
    private long mTotalRebufferingDuration = 0;
    private long mRebufferingLength = 0;
    private int mRebufferingCount = 0;
    
    //Is the test still filling the initial buffer?
    private boolean mIsFillingIntialBuffer = false;
    
    private long mDownloadStartTime = 0;
    private long mPlaybackStartTime = 0;
    private long mPlaybackStartDuration = 0;
    
    private long mDownloadEndTime = 0;  
    private long mDownloadedBytes = 0;
    
    private long mActualMinimumBufferLength = 0;

    private long mInitTime = 0;
 
    private long mDownloadedBytesAtMinimumBufferTime = 0;

    public VirtualVideoDownload(int resolution, long bitrate) {
        mResolution = resolution;
        mBitrate = bitrate;
        
        // Bitrate is in bits per second, so this is the bytes for BUFFER_LENGTH seconds; e.g. the
        // 528000 of 240p gives (528000 / 8) * 2 = 132000, as update()'s bitrate / 8000 bytes per ms.
        mRequiredRebufferingLength = (bitrate / 8) * BUFFER_LENGTH;
    }
    
    public void init(long initTime) {
        mInitTime = initTime;

        BralatroTools.logWarning(this.getClass().getName(), "Initialising "+mResolution+"p ("+mBitrate+" kbps)");
    }
    
    /**
     * A start time of zero leaves the download looking unstarted and not rebuffering, because
     * every state check here treats zero as "not set".
     */
    public void start(long startTime) {
        //Reset the buffer
        mActualMinimumBufferLength = 0;
        
        // Setting the rebuffering start time here makes the initial buffer fill use the same path
        // as a mid-playback stall.
        mRebufferingStartTime = startTime;
               
        mDownloadStartTime = startTime;
        mRebufferingLength = 0;
        mTotalRebufferingDuration = 0;
        mRebufferingCount = 0;
        
        mIsFillingIntialBuffer = true;
        
        mDownloadedBytes = 0;

        mPlaybackStartTime = 0;
        mPlaybackStartDuration = 0;

        BralatroTools.logWarning(this.getClass().getName(), "Starting "+mResolution+"p ("+mBitrate+" kbps)"+", setup "+getSetupDuration()+" ms");
    }
    
    public boolean hasStarted() {
        return mDownloadStartTime > 0;
    }

    /**
     * Call with each chunk of bytes and the current time in ms, after start(); the state checks
     * assume positive times.
     */
    public void update(long volume, long currentTime) {
        mDownloadedBytes += volume;
        
        //The number of bytes a constant-bitrate playback would have needed since the download started
        long latestBufferBytes = 0;
        if (mDownloadStartTime > 0) {
            // Elapsed ms times kbps over 8000 gives bytes; e.g. 2000 ms at 800 kbps is 200000
            // bytes.
            latestBufferBytes = ((currentTime - mDownloadStartTime) * mBitrate) / 8000;
        }

        //The interval where playing is taking place = Max time - Buffer time - Rebuffering time
        long currentPlaybackPosition = 0;
        if (mPlaybackStartTime > 0) {
            // Time spent stalled is subtracted so the play position does not move while
            // rebuffering.
            currentPlaybackPosition = (((currentTime - mPlaybackStartTime) - mTotalRebufferingDuration) * mBitrate) / 8000;
        }
    
        // Positive only when downloading lags a real-time playback of the stream, so the maximum
        // kept here is the worst shortfall.
        long playbackBufferSize = latestBufferBytes - mDownloadedBytes;
        if (playbackBufferSize > mActualMinimumBufferLength) mActualMinimumBufferLength = playbackBufferSize;
       
        if (mRebufferingStartTime > 0) {
            //Currently in rebuffering phase
            mRebufferingLength += volume;
            if (mRebufferingLength >= mRequiredRebufferingLength) {
                //Recovered...

                if (mIsFillingIntialBuffer) {
                    BralatroTools.logWarning(this.getClass().getName(), "Starting playback "+mResolution+"p ("+mBitrate+" kbps)");
                    mIsFillingIntialBuffer = false;
                    mPlaybackStartTime = currentTime;
                    // Measured from the start time, so this is the initial buffering delay only;
                    // later stalls go to the total instead.
                    mPlaybackStartDuration = currentTime - mRebufferingStartTime;
                } else {
                    BralatroTools.logWarning(this.getClass().getName(), "Resuming playback "+mResolution+"p ("+mBitrate+" kbps)");
                    mTotalRebufferingDuration += currentTime - mRebufferingStartTime;
                }
                mRebufferingStartTime = 0;
            }
        } else {

            // Playback has caught up with the downloaded bytes, so it stalls and must again
            // collect the required rebuffering length.
            if (currentPlaybackPosition >= mDownloadedBytes) {
                //Buffer underflow!  Pause...  
                BralatroTools.logWarning(this.getClass().getName(), "Pausing playback "+mResolution+"p ("+mBitrate+" kbps) while re-buffering");
                mRebufferingStartTime = currentTime;
                mRebufferingLength = 0;
                mRebufferingCount++;
            }
            
        }
    }
    
    public void finish(long downloadEndTime) {
        // A stall still open at the end is counted up to the end time so its duration is not lost.
        if (mRebufferingStartTime > 0) {
            mTotalRebufferingDuration += downloadEndTime - mRebufferingStartTime;
            mRebufferingStartTime = 0;
        }
        mDownloadEndTime = downloadEndTime;

        BralatroTools.logWarning(this.getClass().getName(), "Finished download "+mResolution+" p ("+mBitrate+" kbps), minimumBufferSize = "+mActualMinimumBufferLength+" bytes ("+getMinimumBufferTime()+" ms), RebufferingDuration="+mTotalRebufferingDuration+" ms, RebufferCount="+mRebufferingCount);
    }
    
    public boolean hasFinished() {
        return mDownloadEndTime > 0;
    }
    
    public boolean isRebuffering() {
        return mRebufferingStartTime > 0;
    }
    
    public boolean hasStartedPlaying() {
        return mPlaybackStartTime > 0;
    }
    
    /**
     * Converts a duration (in milliseconds) to a string representation
     * 
     * @param duration Duration in milliseconds
     * @return The duration in the format mm:ss.sss
     */
    public String durationToString(long duration) {
        // Assumes a non-negative duration; e.g. 75250 gives 1 min, 15 s and 250 ms, shown as
        // "01:15.250".
        long mins = duration / 60000;
        long secs = (duration-(mins*60000)) / 1000;
        long sub  = duration-(mins*60000)-(secs*1000);
        
        StringBuffer result = new StringBuffer();
        if (mins<10) result.append('0');
        result.append(mins);
        result.append(':');
        if (secs<10) result.append('0');
        result.append(secs);
        result.append('.');
        if (sub<10) result.append('0');
        if (sub<100) result.append('0');
        result.append(sub);
        
        return result.toString();
    }
    
    /**
     * Returns the time (in milliseconds) from when the download was started to
     * the point where the initial playback was started.
     */
    public long getPlayStartTime() {
        return mPlaybackStartDuration;
    }
    
    /**
     * Returns the largest shortfall (in bytes) between the data a constant-bitrate
     * playback would have needed and the data actually downloaded.
     */
    public long getMinimumBufferSize() {
        return mActualMinimumBufferLength;
    }
    
    /**
     * Returns the minimum buffer size converted to video time in milliseconds.
     */
    public long getMinimumBufferTime() {
        // Bytes times 8000 over bits per second gives ms of video; a zero bitrate returns 0 instead of
        // dividing by zero.
        return (mBitrate>0)?((8000*mActualMinimumBufferLength)/mBitrate):0;
    }
    
    /**
     * Get the total number of bytes downloaded duing this test.
     */
    public long getVolume() {
        return mDownloadedBytes;
    }
    
    /**
     * Convert a given number of bytes to the current bitrate to 
     * video time in milliseconds.
     * (i.e. the length of video given the number of bytes provided).
     */
    public long bytesToVideoTime(long bytes) {
        return (mBitrate>0)?((8000*bytes)/mBitrate):0;
    }
    
    public int getResolution() {
        return mResolution;
    }
    
    /**
     * Sets the number of bytes that had been downloaded at the point
     * when the minimum acceptable buffer size was reached.
     */
    public void setDownloadedBytesAtMinimumBufferTime(long volume) {
        mDownloadedBytesAtMinimumBufferTime = volume;
    }
    
    /**
     * The number of bytes that had been downloaded at the point
     * when the minimum acceptable buffer size was reached.
     */
    public long getDownloadedBytesAtMinimumBufferTime() {
        return mDownloadedBytesAtMinimumBufferTime;
    }

    /**
     * The time in milliseconds from when init was called to when
     * the download was started.
     */
    public long getSetupDuration() {
        // Returns 0 if init was never called or the start came no later than init.
        return ((mInitTime > 0) && (mDownloadStartTime > mInitTime))?(mDownloadStartTime - mInitTime):0;
    }

    /**
     * The number of times that rebuffering (i.e. reaching the end of the buffer
     * before the download had completed) occurred. 
     */
    public int getRebufferCount() {
        return mRebufferingCount;
    }
    
    /**
     * The time spent waiting for rebuffering.
     */
    public long getRebufferingDuration() {
        return mTotalRebufferingDuration;
    }

    /**
     * Get the current time position in the video download in milliseconds. 
     */
    public long getBufferPosition() {
        return (mBitrate!=0)?((mDownloadedBytes*8000)/mBitrate):0;
    }
}
