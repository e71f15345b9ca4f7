/*
 * Runs a download speed test by starting one or four DownloadThread workers, a speed sampler
 * thread and, on the main looper, a timeout and an optional progress loop, then reports through
 * the TestTaskListener. doTask must run first, because it builds the worker array that progress,
 * sampling, completion and cancellation all read. The sampler records a JSON sample every
 * mMinimumSampleDuration ms into mSpeedSamples; in alternate mode it also rebuilds mTestResult
 * from interval chunks sorted by speed. The first worker to finish or fail, or the timeout, ends
 * the test for every worker; each of these paths checks isCancelled() and calls cancel() before
 * reporting.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

public class DownloadTestTask extends TestTask {

    public static final int CHUNK_SIZE = 1024;

    /**
     * Both are created in doTask on the main looper, so the timeout and progress runnables run on
     * the main thread; they stay null until then.
     */
    public Handler mProgressHandler, mTimeoutHandler;
    private Context mContext;

    /**
     * Sampler period in ms, also the threshold below which elapsed time is recorded as 0, and
     * passed to each DownloadThread. The constructor replaces this default with the settings
     * value, or with 250 in alternate mode.
     */
    private long mMinimumSampleDuration = 250;
    /**
     * One JSON string per sample holding elapsed, size and rate plus any mini tracker fields;
     * attached to results as speed samples and replaced with a new list by startSpeedSampler.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<>();
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample, used to turn cumulative size and elapsed time into a per-interval rate;
     * null means no sample has been taken yet in this run.
     */
    private JSONObject mLastSpeedSample = null;
    /**
     * Debug CSV text, built up row by row during alternate sampling, then finished and saved in
     * stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";
    private SpeedSamplerThread mSpeedSamplerThread;

    /**
     * Chooses between the two sampling methods, and between reporting mTestResult and summing
     * per-thread results in progress and completion.
     */
    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    /**
     * When true, intervals that moved no bytes are kept out of both chunk lists and so out of the
     * quartile speeds.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * Latest result built by takeAlternateSpeedSample; null until the first alternate sample and
     * reset by startSpeedSampler.
     */
    private DownloadTestResult mTestResult = null;
    /**
     * Interval chunks kept in ascending getSpeed() order by insertion; the min, avg and max
     * windows are read from it.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    /**
     * Same chunks in arrival order, only written to the debug CSV.
     */
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;

    /**
     * Sized in doTask to 1 or 4; null before that, and cancelTask's try block ignores that case.
     */
    private DownloadThread[] mDownloadThreads;


    /**
     * Reads the minimum sample duration from settings for this context, but alternate mode uses
     * 250 ms whatever the setting says.
     */
    public DownloadTestTask(BaseTest test, TestTaskListener listener, Context context) {
        super(test, listener);
        mContext = context;
        mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);
        if (mUseAlternateSpeedCalculation) {
            mMinimumSampleDuration = 250L;
        }
    }

    /**
     * Posted on mProgressHandler; updateProgress reposts it every 200 ms while the task is not
     * cancelled, so removing it in killProgressUpdates stops the loop.
     */
    public Runnable mProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateProgress();
        }
    };

    /**
     * Exceptions are swallowed so this can be called in any state.
     */
    public void killProgressUpdates() {
        try
        {
            if (mProgressHandler != null) mProgressHandler.removeCallbacks(mProgressRunnable);
        }
        catch (Exception e){}
    }

    /**
     * Posted once from doTask with the test's timeout as delay; if it fires before the test has
     * been cancelled, taskTimedOut ends the test.
     */
    public Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            taskTimedOut();
        }
    };

    /**
     * If doTask never ran the handler is null; the resulting exception is caught and ignored.
     */
    public void killTimeout() {
        try
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        catch (Exception e){}
    }

    /**
     * Skipped if the task is already cancelled. Otherwise cancels, then reports a fresh result
     * holding only the URL, the timed-out flag and error code 4, without any data gathered so far.
     */
    public void taskTimedOut() {
        if (!isCancelled())
        {
            cancel();
            String url = ((DownloadTest) getTest()).getUrl();
            DownloadTestResult result = new DownloadTestResult();
            result.setTimedOut(true);
            result.setErrorCode(4);
            result.setUrl(url);
            getListener().taskTimedOut(this, result);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Arms the timeout first so it covers setup, then picks the thread count: 4 only when the test
     * asks for multiple threads and the device is on Wi-Fi or LTE mobile data, otherwise 1.
     * Workers are created before the sampler starts because the sampler iterates mDownloadThreads.
     * Progress updates begin 50 ms later and only if getPostProgressUpdates() is set.
     */
    @Override
    protected void doTask() {
        getListener().taskStarted(this);
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        try {

            int threads = 1;
            if (((DownloadTest) getTest()).useMultipleThreads()) {
                if (BralatroNetworkTools.isWifiConnected(mContext)) {
                    threads = 4;
                } else if (BralatroNetworkTools.getMobileDataConnectionType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                    threads = 4;
                }
            }

            mDownloadThreads = new DownloadThread[threads];
            for (int thread = 0; thread < mDownloadThreads.length; thread++) {
                mDownloadThreads[thread] = new DownloadThread(this, thread, mMinimumSampleDuration);
                mDownloadThreads[thread].start();
            }

            // Start the speed sampler
            startSpeedSampler();

            if (getPostProgressUpdates()) {
                mProgressHandler = new Handler(Looper.getMainLooper());
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }

        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

    }

    /**
     * Removes both main-looper callbacks before cancelling the workers, so no pending progress
     * update or timeout is left queued; the sampler is stopped last, which in debug mode also logs
     * the samples and writes the CSV.
     */
    @Override
    protected void cancelTask() {

        killTimeout();
        killProgressUpdates();

        try {
            // Throws if doTask never built the array; the catch lets the sampler still be stopped.
            for (int i=0; i<mDownloadThreads.length; i++) {
                mDownloadThreads[i].cancel();
            }
        } catch (Exception e) {}

        // Now stop the speed sampler
        stopSpeedSampler();

    }

    /**
     * Runs on the main thread but is synchronized with the worker callbacks. In alternate mode it
     * only forwards the sampler's latest mTestResult; otherwise it combines the live per-thread
     * results the same way downloadThreadComplete does.
     */
    public synchronized void updateProgress() {
        try {
            if (!isCancelled()) {

                if (mUseAlternateSpeedCalculation) {
                    if (mTestResult!=null) {
                        getListener().taskProgressUpdated(this, mTestResult);
                    }
                } else {
                    // Speeds and sizes are summed across threads because they download in
                    // parallel, e.g. two threads at 300000 and 500000 give 800000. Duration is the
                    // longest thread's, not the sum.
                    long avgTotal = 0;
                    long maxTotal = 0;
                    long minTotal = 0;
                    long sizeTotal = 0;
                    long duration = 0;
                    long pingTotal = 0;
                    int pingThreads = 0;
                    String technology = null;
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        DownloadTestResult result = mDownloadThreads[i].getResults();
                        if (result != null) {
                            avgTotal += result.getAvgSpeed();
                            maxTotal += result.getMaxSpeed();
                            minTotal += result.getMinSpeed();
                            sizeTotal += result.getSize();
                            // The first thread with a result supplies the technology.
                            technology = (technology == null) ? result.getTechnology() : technology;

                            // Only threads that measured a ping count, so pings of 40, 0 and 60
                            // average to 50, not 33.
                            if (result.getPingTime() > 0) {
                                pingTotal += result.getPingTime();
                                pingThreads++;
                            }

                            if (result.getDuration() > duration) {
                                duration = result.getDuration();
                            }
                        }
                    }

                    DownloadTestResult result = new DownloadTestResult();
                    result.setDuration(duration);
                    result.setSize(sizeTotal);
                    result.setAvgSpeed(avgTotal);
                    result.setMaxSpeed(maxTotal);
                    result.setMinSpeed(minTotal);
                    result.setUrl(((DownloadTest) getTest()).getUrl());
                    result.setTechnology(technology);
                    // With no measured ping the result's ping time is left unset.
                    if (pingThreads > 0) {
                        result.setPingTime(pingTotal/pingThreads);
                    }
                    getListener().taskProgressUpdated(this, result);
                }
                // Rechecked so no new update is queued once the task is cancelled.
                if (!isCancelled()) {
                    mProgressHandler.postDelayed(mProgressRunnable, 200);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Called by whichever worker finishes; the first call while the task is still running ends the
     * whole test, cancelling the task before anything is reported. With more than one thread every
     * worker is cancelled and its partial result folded in, so the reported size covers data from
     * all threads up to that moment.
     */
    public synchronized void downloadThreadComplete(DownloadThread downloadThread, DownloadTestResult result) {
        try {
            if (!isCancelled()) {
                cancel();

                BralatroTools.log(this.getClass().getName(), "Download Thread " + downloadThread.getThreadNumber() + " finished, ending download test");

                if (mUseAlternateSpeedCalculation) {
                    // In alternate mode, the result is the one last built by the sampler. If no
                    // sample has run yet, the finishing thread's own result is reported instead.
                    getListener().taskComplete(this, mTestResult != null ? mTestResult : result);
                } else {
                    // If only using 1 thread, just return that results object
                    if (mDownloadThreads.length == 1) {
                        // The single thread's own result is reported, with the sampler's samples
                        // attached.
                        result.setJsonSpeedSamples(mSpeedSamples);
                        getListener().taskComplete(this, result);
                    } else {

                        // Multiple threads
                        long avgTotal = 0;
                        long maxTotal = 0;
                        long minTotal = 0;
                        long sizeTotal = 0;
                        long duration = 0;
                        long pingTotal = 0;
                        int pingThreads = 0;

                        for (int i=0; i<mDownloadThreads.length; i++) {
                            mDownloadThreads[i].cancel();
                            DownloadTestResult threadResult = mDownloadThreads[i].getResults();
                            // A worker with no result yet contributes nothing to the totals.
                            if (threadResult == null) {
                                continue;
                            }

                            BralatroTools.log(this.getClass().getName(), "DownloadThread " + i + ": " + threadResult.toString());

                            avgTotal += threadResult.getAvgSpeed();
                            maxTotal += threadResult.getMaxSpeed();
                            minTotal += threadResult.getMinSpeed();
                            sizeTotal += threadResult.getSize();

                            if (threadResult.getPingTime() > 0) {
                                pingTotal += threadResult.getPingTime();
                                pingThreads++;
                            }

                            if (threadResult.getDuration() > duration) {
                                duration = threadResult.getDuration();
                            }
                        }

                        DownloadTestResult testResult = new DownloadTestResult();
                        testResult.setDuration(duration);
                        testResult.setSize(sizeTotal);
                        testResult.setAvgSpeed(avgTotal);
                        testResult.setMaxSpeed(maxTotal);
                        testResult.setMinSpeed(minTotal);
                        // URL and technology come from the finishing thread's result.
                        testResult.setUrl(result.getUrl());
                        testResult.setTechnologyType(result.getTechnologyType());
                        testResult.setTechnology(result.getTechnology());
                        testResult.setJsonSpeedSamples(mSpeedSamples);
                        // Always true in this branch, since it only runs with more than one
                        // thread.
                        if (mDownloadThreads.length > 1) {
                            testResult.setMultithreaded(true);
                        }
                        if (pingThreads > 0) {
                            testResult.setPingTime(pingTotal/pingThreads);
                        }

                        getListener().taskComplete(this, testResult);

                    }
                }

            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Ends the test on the first worker error, passing that worker's exception and result; other
     * workers' partial results are not combined. In the multi-thread case the remaining workers
     * are cancelled before reporting.
     */
    public synchronized void downloadThreadError(DownloadThread downloadThread, Exception e, DownloadTestResult result) {
        try {
            if (!isCancelled()) {
                cancel();

                BralatroTools.log(this.getClass().getName(), "Download Thread " + downloadThread.getThreadNumber() + " finished with error, ending download test");

                // If only using 1 thread, just return that results object
                if (mDownloadThreads.length == 1) {
                    getListener().taskError(this, e, result);
                }

                // Multiple threads - just return the error
                else {
                    for (int i=0; i<mDownloadThreads.length; i++) {
                        mDownloadThreads[i].cancel();
                    }
                    getListener().taskError(this, e, result);
                }

            }
        } catch (Exception ex) {
        }
    }




    /**
     * Resets all sampling state so elapsed times count from now and the first sample has no
     * previous one; any earlier sampler is cancelled before a new one starts with the minimum
     * sample duration as its period.
     */
    public void startSpeedSampler() {

        mSpeedSamples = new ArrayList<>();
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        mLastSpeedSample = null;

        mTestResult = null;
        mAlternateChunkTimes = new ArrayList<>();
        mAlternateUnsortedChunkTimes = new ArrayList<>();

        mSpeedSamplerCsv = "";

        if (mSpeedSamplerThread != null) mSpeedSamplerThread.cancel();
        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();
    }


    /**
     * Cancels the sampler, then, only in debug mode, logs each sample and in alternate mode saves
     * the CSV. Outside debug mode it returns right after cancelling.
     */
    public void stopSpeedSampler() {

        if (mSpeedSamplerThread!=null) mSpeedSamplerThread.cancel();

        // Print the sample list and write the CSV file (in debug mode only)
        try {
            if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
                return;
            }
            for (int sample=0; sample<mSpeedSamples.size(); sample++) {
                JSONObject jsonSample = new JSONObject(mSpeedSamples.get(sample));
                // Rate is stored per second; with sizes in bytes as labelled, rate*8/1000 gives
                // kbps, e.g. 250000 logs as 2000 kbps.
                BralatroTools.logInfo(this.getClass().getName(), "Sample: " + jsonSample.getLong("elapsed") + " ms   " + jsonSample.getLong("size") + " bytes   " + jsonSample.getLong("rate") * 8 / 1000 + " kbps");
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
            // A sample that fails to parse stops here, so no CSV is written.
            return;
        }

        try {
            if (mUseAlternateSpeedCalculation) {

                if (mAlternateUnsortedChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Unsorted Samples";
                    if (mIgnoreEmptySamples) {
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";
                    for (TimedDataChunk chunk : mAlternateUnsortedChunkTimes) {
                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                    }
                }

                if (mAlternateChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sorted Samples";
                    if (mIgnoreEmptySamples) {
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";
                    int count = 0;
                    // The markers bracket indices q4 to 3*q4-1, the same slice averaged into
                    // avgSpeed; with 10 chunks q4 is 2, so AVG START precedes index 2 and AVG END
                    // precedes index 6.
                    int q4 = mAlternateChunkTimes.size() / 4;
                    for (TimedDataChunk chunk : mAlternateChunkTimes) {
                        if (count == q4) {
                            mSpeedSamplerCsv += "AVG START" + "\n";
                        }
                        if (count == (q4 * 2) + q4) {
                            mSpeedSamplerCsv += "AVG END" + "\n";
                        }
                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                        count++;
                    }
                }

                mSpeedSamplerCsv += "\n\n";
                // mTestResult is null if no alternate sample ran; the exception is caught below
                // and no file is saved.
                mSpeedSamplerCsv += "Total Download," + mTestResult.getSize() + "\n";
                mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";

                // Guarded so a zero duration cannot divide by zero; the figure is the overall rate
                // per second.
                if (mTestResult.getDuration() > 0) {
                    mSpeedSamplerCsv += "Speed (DL/Time)," + ((mTestResult.getSize()*1000) / mTestResult.getDuration()) + "\n\n";
                }
                mSpeedSamplerCsv += "Wi-Fi Connected, " + BralatroNetworkTools.isWifiConnected(mContext) + "\n";
                mSpeedSamplerCsv += "Technology," + mTestResult.getTechnology() + "\n";
                mSpeedSamplerCsv += "Manufacturer," + android.os.Build.MANUFACTURER + "\n";
                mSpeedSamplerCsv += "Model," + android.os.Build.MODEL + "\n";
                mSpeedSamplerCsv += "Android OS," + android.os.Build.VERSION.RELEASE + "\n";
                mSpeedSamplerCsv += "Time," + BralatroTools.utcToPrettyTimestamp(System.currentTimeMillis()) + "\n";
                mSpeedSamplerCsv += "IMSI," + BralatroTools.getImsi(mContext) + "\n";
                mSpeedSamplerCsv += "IMEI," + BralatroTools.getImei(mContext) + "\n";
                mSpeedSamplerCsv += "URL," + mTestResult.getUrl() + "\n\n";

                mSpeedSamplerCsv += "App Version," + BralatroTools.getAppName(mContext, "MCC-API") + " " + BralatroTools.getBaseAppVersion(mContext) + " (" + BralatroTools.getBaseAppVersionCode(mContext) + ")" + "\n";
                mSpeedSamplerCsv += "API Version,1.0.22 (170324)" + "\n";

                // Saved under MCC with a millisecond timestamp in the name, then passed to
                // SdCardTools.registerFile with the context.
                String csvName = SdCardTools.savesBytesToFile("MCC", "speedtest_download_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                SdCardTools.registerFile(mContext, csvName);

            }
        } catch (Exception e) {

        }

    }


    /**
     * Standard-mode sample: sums every worker's cumulative transfer, records it with the time
     * since sampler start, and derives the rate from the change since the previous sample.
     * Example: previous 250 ms and 100000, now 500 ms and 150000, gives 50000*1000/250 = 200000
     * per second.
     */
    public void takeSpeedSample()
    {
        try
        {
            long now = SystemClock.elapsedRealtime();

            String logString = "Taking Sample: " + (now-mSpeedSamplerStartTime);
            long totalSize = 0;
            for (DownloadThread downloadThread : mDownloadThreads) {
                logString += "," + downloadThread.getTotalDataTransferred();
                totalSize += downloadThread.getTotalDataTransferred();
            }
            logString += "," + totalSize;
            BralatroTools.logInfo(this.getClass().getName(), logString);

            JSONObject rawMiniTrackerJsonObj = new JSONObject();
            MiniTrackerPoint mp = getListener().getLatestMiniTrackerPoint();

            if (mp!=null) {
                // The point's timestamp is set to -1 before it is serialized into the sample,
                // changing it on the point object the listener returned.
                mp.setTimestamp(-1);
                rawMiniTrackerJsonObj = mp.toJsonObject();
            }

            long elapsed = now-mSpeedSamplerStartTime;
            // Early samples count as time zero, so a first sample at 120 ms with a 250 ms minimum
            // records elapsed 0.
            if (elapsed < mMinimumSampleDuration) {
                elapsed = 0;
            }
            rawMiniTrackerJsonObj.put("elapsed", elapsed);
            rawMiniTrackerJsonObj.put("size", totalSize);
            if (mLastSpeedSample != null) {
                long lastSize = mLastSpeedSample.getLong("size");
                long timeDelta = elapsed-mLastSpeedSample.getLong("elapsed");
                long sizeDelta = totalSize-lastSize;
                // A zero or negative change in either, as after an elapsed of 0 or a stalled
                // interval, records rate 0 instead of dividing by zero or going negative.
                if (timeDelta > 0 && sizeDelta > 0) {
                    rawMiniTrackerJsonObj.put("rate", (sizeDelta * 1000 / timeDelta));
                } else {
                    rawMiniTrackerJsonObj.put("rate", 0);
                }
            } else {
                // The first sample has nothing to compare with.
                rawMiniTrackerJsonObj.put("rate", 0);
            }

            mLastSpeedSample = rawMiniTrackerJsonObj;
            mSpeedSamples.add(rawMiniTrackerJsonObj.toString());
        }
        catch (Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Alternate-mode sample: measures the interval since the previous sample and records a JSON
     * sample as takeSpeedSample does; in alternate mode it also turns the interval into a chunk
     * and rebuilds mTestResult, which progress and completion then report.
     */
    public void takeAlternateSpeedSample()
    {
        try
        {
            long elapsed = SystemClock.elapsedRealtime()-mSpeedSamplerStartTime;
            if (elapsed < mMinimumSampleDuration) {
                elapsed = 0;
            }

            // Stats for the current actual results
            long totalSize = 0;
            long totalPingTime = 0;
            int totalPingTimeThreadCount = 0;
            long avgSpeed = 0;
            long maxSpeed = 0;
            long minSpeed = 0;
            int technologyType = 0;
            String technology = "Unknown";

            long previousSize = 0;
            long previousDuration = 0;
            long currentSize = 0;
            long currentDuration = 0;

            for (DownloadThread downloadThread : mDownloadThreads) {

                // Running totals
                totalSize += downloadThread.getTotalDataTransferred();

                if (downloadThread.getPingTime() > 0) {
                    totalPingTime += downloadThread.getPingTime();
                    totalPingTimeThreadCount++;
                }

                // Take the technology from the first thread that reports one
                if (technologyType == 0) {
                    technologyType = downloadThread.getTechnologyType();
                    technology = downloadThread.getTechnologyTypeString();
                }
            }

            // The interval runs from the previous sample; before one exists it runs from sampler
            // start with currentSize left at 0, so that first chunk has no speed and, while empty
            // samples are ignored, is dropped.
            if (mLastSpeedSample != null) {
                previousSize = mLastSpeedSample.getLong("size");
                previousDuration = mLastSpeedSample.getLong("elapsed");
                currentDuration = elapsed - previousDuration;
                currentSize = totalSize - previousSize;
            } else {
                currentDuration = elapsed;
            }

            long currentSpeed = 0;
            // Example: previous 250 ms and 200000, now 500 ms and 300000, gives 100000*1000/250 =
            // 400000 per second.
            if (currentDuration > 0 && currentSize > 0) {
                currentSpeed = (currentSize * 1000 / currentDuration);
            }

            // Until the quartile figures below take over, min, avg and max all equal the overall
            // rate, e.g. 1000000 over 2000 ms gives 500000.
            if (totalSize > 0 && elapsed > 0) {
                long duration = elapsed;
                avgSpeed = (totalSize*1000) / duration;
                maxSpeed = (totalSize*1000) / duration;
                minSpeed = (totalSize*1000) / duration;
            }

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                String debugStr = "" + elapsed;
                for (DownloadThread thread : mDownloadThreads) {
                    debugStr += "," + thread.getTotalDataTransferred();
                }
                debugStr += "," + totalSize + "," + currentDuration + "," + currentSize + "," + currentSpeed + "\n";
                // An empty CSV means this is the first row, so the header with one column per
                // thread is written first.
                if (mSpeedSamplerCsv.length() == 0) {
                    String header = "Total Elapsed";
                    for (int i=0; i<mDownloadThreads.length; i++) {
                        header += ",Thread " + i + " DL";
                    }
                    header += ",Total DL,Sample Elapsed,Sample DL,Sample Rate\n";
                    mSpeedSamplerCsv += header;
                }
                mSpeedSamplerCsv += debugStr;
            }

            JSONObject sampleJsonObj = new JSONObject();
            MiniTrackerPoint mp = getListener().getLatestMiniTrackerPoint();
            if (mp!=null) {
                mp.setTimestamp(-1);
                sampleJsonObj = mp.toJsonObject();
                sampleJsonObj.put("elapsed", elapsed);
                sampleJsonObj.put("size", totalSize);
                sampleJsonObj.put("rate", currentSpeed);
                mLastSpeedSample = sampleJsonObj;
            } else {
                sampleJsonObj.put("elapsed", elapsed);
                sampleJsonObj.put("size", totalSize);
                sampleJsonObj.put("rate", currentSpeed);
                mLastSpeedSample = sampleJsonObj;
            }
            // Every sample is kept here, including empty intervals that the chunk lists skip.
            mSpeedSamples.add(sampleJsonObj.toString());

            // Calculate the test result
            if (mUseAlternateSpeedCalculation) {

                // Create the timed data chunk
                TimedDataChunk chunk = new TimedDataChunk(elapsed, currentDuration, currentSize, null);

                // Add the chunk data to the list (unless it's an empty one we're ignoring)
                if (!mIgnoreEmptySamples || currentSize > 0) {
                    mAlternateUnsortedChunkTimes.add(chunk);

                    // Add the chunk data to the sorted list
                    if (!mAlternateChunkTimes.isEmpty()) {
                        boolean added = false;
                        for (int i = 0; i < mAlternateChunkTimes.size(); i++) {
                            TimedDataChunk listChunk = mAlternateChunkTimes.get(i);
                            if (listChunk.getSpeed() >= chunk.getSpeed()) {
                                mAlternateChunkTimes.add(i, chunk);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            mAlternateChunkTimes.add(chunk);
                        }
                    } else {
                        mAlternateChunkTimes.add(chunk);
                    }
                }

                // If we have enough samples - calculate avg/min/max speed by taking the averages
                if (mAlternateChunkTimes.size() >= 8) {
                    // With n chunks and count = n/4, min averages indices 0 to 2count-1, avg
                    // averages count to 3count-1, and max averages count+count/2 to
                    // 3count-1+count/2, each over 2count chunks. For n = 8 and count = 2: min uses
                    // 0-3, avg 2-5 and max 3-6. Requiring 8 chunks keeps count at least 2, and the
                    // highest index read stays below n.
                    int count = mAlternateChunkTimes.size() / 4;
                    long totalSpeed_q1 = 0;
                    long totalSpeed_q2 = 0;
                    long totalSpeed_q3 = 0;
                    for (int i = 0; i < (count * 2); i++) {
                        totalSpeed_q1 += mAlternateChunkTimes.get(i).getSpeed();
                        totalSpeed_q2 += mAlternateChunkTimes.get(count + i).getSpeed();
                        totalSpeed_q3 += mAlternateChunkTimes.get(count + i + (count / 2)).getSpeed();
                    }
                    // Divided as doubles, then truncated toward zero by the cast.
                    minSpeed = (long) ((double) totalSpeed_q1 / (count * 2));
                    avgSpeed = (long) ((double) totalSpeed_q2 / (count * 2));
                    maxSpeed = (long) ((double) totalSpeed_q3 / (count * 2));
                }

                // Create the return object
                mTestResult = new DownloadTestResult();
                mTestResult.setDuration(elapsed);
                mTestResult.setSize(totalSize);
                mTestResult.setAvgSpeed(avgSpeed);
                mTestResult.setMaxSpeed(maxSpeed);
                mTestResult.setMinSpeed(minSpeed);
                mTestResult.setUrl(((DownloadTest) getTest()).getUrl());
                mTestResult.setTechnologyType(technologyType);
                mTestResult.setTechnology(technology);
                mTestResult.setJsonSpeedSamples(mSpeedSamples);
                if (mDownloadThreads.length > 1) {
                    mTestResult.setMultithreaded(true);
                }
                if (totalPingTimeThreadCount > 0) {
                    mTestResult.setPingTime(totalPingTime/totalPingTimeThreadCount);
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Calls the sampling method for the current mode, then sleeps the sample time, until
     * cancelled. A sample time of 10 ms or less cancels it before the first sample, so nothing is
     * recorded.
     */
    private class SpeedSamplerThread extends Thread {

        private long mSampleTime = 0;
        /**
         * Set by cancel() and checked once per loop before the next sample.
         */
        public boolean isCancelled = false;

        public SpeedSamplerThread(long sampleTime) {
            mSampleTime = sampleTime;
        }

        @Override
        public void run() {
            try {
                isCancelled = false;
                if (mSampleTime <= 10) {
                    cancel();
                }
                while (!isCancelled) {
                    if (mUseAlternateSpeedCalculation) {
                        takeAlternateSpeedSample();
                    } else {
                        takeSpeedSample();
                    }
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception e) {}
        }

        /**
         * The interrupt wakes the sleep, whose InterruptedException is caught and ends run without
         * waiting out the period.
         */
        public void cancel() {
            isCancelled = true;
            interrupt();
        }
    }

}
