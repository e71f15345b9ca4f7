/*
 * Runs a timed upload speed test: it starts one or more UploadThread workers, samples their
 * combined byte counts on a background SpeedSamplerThread, and reports progress, completion, error
 * or timeout to the TestTaskListener. doTask posts a main-looper timeout, starts the workers, then
 * the sampler, then an optional repeating progress callback, and cancelTask removes the callbacks,
 * cancels the workers and stops the sampler. A setting picks one of two calculations: the default
 * sums the workers' own results, while the alternate one rebuilds mTestResult on every sample from
 * interval rates kept sorted by speed. Each outcome path checks isCancelled and then calls cancel,
 * so once one has reported, later ones do nothing. Every sample is stored as a JSON string in
 * mSpeedSamples, and that list is attached to the final result.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

public class UploadTestTask extends TestTask {

    public static final int CHUNK_SIZE = 1024;

    /**
     * Workers created in doTask, with 1 or 4 entries. The progress, sampling and completion
     * methods all iterate this array, so they rely on doTask having filled it.
     */
    private UploadThread[] mUploadThreads;

    /**
     * Created on the main looper in doTask, and only when progress updates are requested. It stays
     * null otherwise.
     */
    public Handler mProgressHandler;
    /**
     * Created in doTask on the main looper, so taskTimedOut runs on the main thread whichever
     * thread started the task.
     */
    public Handler mTimeoutHandler;
    /**
     * This is both the sampler interval and the smallest elapsed time a sample may report. The
     * constructor always replaces the 250 default.
     */
    private long mMinimumSampleDuration = 250; //ms
    private SpeedSamplerThread mSpeedSamplerThread;
    /**
     * One JSON string per sample, each holding elapsed, size and rate, with tracker fields added
     * when a tracker point exists. startSpeedSampler replaces it with a new list.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();
    /**
     * elapsedRealtime base for every sample's elapsed value. In alternate mode it is set one
     * sample duration in the future.
     */
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample, used to compute the byte and time deltas for the next interval.
     */
    private JSONObject mLastSpeedSample = null;


    // Alternative Upload Speed Calculations
    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    /**
     * When true, the alternate calculation leaves intervals that added no bytes out of both chunk
     * lists.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * CSV text built only in debug mode: one row per alternate sample, then the summary written by
     * stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";
    /**
     * Latest result from the alternate calculation. It is null until the first alternate sample,
     * and startSpeedSampler sets it back to null.
     */
    private UploadTestResult mTestResult = null;
    /**
     * Interval chunks kept in ascending speed order. The min, avg and max windows are read from
     * this list.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    /**
     * The same chunks in arrival order, used only for the debug export.
     */
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;



    private Context mContext;

    /**
     * Posted first from doTask, then reposted by updateProgress every 200 ms until the task is
     * cancelled.
     */
    public Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Posted once in doTask with the test's timeout as its delay.
     */
    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    /**
     * Reads the sample duration from the settings for this Context, unless the alternate
     * calculation overrides it below.
     */
    public UploadTestTask(BaseTest test, TestTaskListener listener, Context context) {
        super(test, listener);
        mContext = context;
        mMinimumSampleDuration = MccServiceSettings.getUploadMinimumSampleDuration(mContext);

        // for alternative upload speed calculation we disregard the setting and use 250ms
        if (mUseAlternateSpeedCalculation) {
            mMinimumSampleDuration = 250;
        }
    }

    /**
     * Removes any pending progress post. The null check is needed because the handler exists only
     * when progress updates were requested.
     */
    public void killProgressUpdates() {
        try {
            if(mProgressHandler != null) {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * mTimeoutHandler is null until doTask runs, and the catch absorbs that case.
     */
    public void killTimeout() {
        try {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {}
    }

    /**
     * Reports a timeout result holding only the timed-out flag, error code and URL, with no size
     * or speed figures. Calling cancel first means any completion or error that arrives later
     * finds the task cancelled and reports nothing.
     */
    public void taskTimedOut() {
        if(!isCancelled()) {
            cancel();
            String url = ((UploadTest)getTest()).getUrl();
            UploadTestResult result = new UploadTestResult();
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
     * Order matters here: the timeout is armed first, the workers start before the sampler because
     * every sample iterates mUploadThreads, and progress polling starts last.
     */
    @Override
    protected void doTask() {
        getListener().taskStarted(this);

        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        try {

            // Multiple threads are only used with the alternate calculation on Wi-Fi or LTE
            int threadCount = 1;
            // Four workers are used only when the alternate calculation is on, the test asks for
            // multiple threads, and the device is on Wi-Fi or LTE mobile data. For example, with
            // the alternate calculation on an HSPA connection the task still uses one thread. With
            // the default calculation it is always one thread.
            if(mUseAlternateSpeedCalculation && ((UploadTest)getTest()).useMultipleThreads()) {
                if(BralatroNetworkTools.isWifiConnected(mContext)) {
                    threadCount = 4;
                } else if(BralatroNetworkTools.getMobileDataConnectionType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                    threadCount = 4;
                } else {
                    threadCount = 1;
                }
            }
            mUploadThreads = new UploadThread[threadCount];

            int i = 0;
            for (i = 0; i < mUploadThreads.length; i++) {
                // Each worker gets a back-reference for its completion and error callbacks, its
                // index, and the sample duration.
                mUploadThreads[i] = new UploadThread(this, i, mMinimumSampleDuration);
                if(mUseAlternateSpeedCalculation) {
                    // Warm-up is requested only with the alternate calculation.
                    mUploadThreads[i].setPerformWarmup(true);
                }
                mUploadThreads[i].start();
            }

            // Start the speed sampler
            startSpeedSampler();

            if(getPostProgressUpdates()) {
                mProgressHandler = new Handler(Looper.getMainLooper());
                // The first progress report comes after 50 ms. updateProgress then reposts every
                // 200 ms.
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Stops the timeout and progress callbacks first so neither fires after cancellation. It then
     * cancels each worker and stops the sampler, which also logs the samples. The loop is inside a
     * try because mUploadThreads is null if doTask never created it.
     */
    @Override
    protected void cancelTask() {
        int i = 0;
        killTimeout();
        killProgressUpdates();
        try {
            for (i = 0; i < mUploadThreads.length; i++) {
                mUploadThreads[i].cancel();
            }
        } catch (Exception e) {

        }

        stopSpeedSampler();
    }


    /**
     * Synchronized with the completion and error callbacks so a progress report cannot interleave
     * with the final report. The alternate calculation reports nothing until the first alternate
     * sample has set mTestResult.
     */
    public synchronized void updateProgress() {

        try {

            if (!isCancelled()) {

                // UPDATE AND POST THE TASK PROGRESS

                if (mUseAlternateSpeedCalculation) {
                    if (mTestResult != null) {
                        getListener().taskProgressUpdated(this, mTestResult);
                    }
                } else {

                    long size = 0;
                    long duration = 0;
                    long avgSpeed = 0;
                    long maxSpeed = 0;
                    long minSpeed = 0;
                    long pingTime = 0;
                    String technology = null;
                    int totalPingTimes = 0;
                    UploadTestResult result = null;

                    // Speeds and sizes are summed across workers, duration is the longest worker
                    // duration, and technology comes from the first worker that reports a non-null
                    // value. With the default calculation there is only one worker, so the sums
                    // equal that worker's figures.
                    for (int i = 0; i < mUploadThreads.length; i++) {

                        result = mUploadThreads[i].getResults();

                        if (result != null) {
                            avgSpeed += result.getAvgSpeed();
                            maxSpeed += result.getMaxSpeed();
                            minSpeed += result.getMinSpeed();
                            size += result.getSize();
                            technology = (technology == null ? result.getTechnology() : technology);
                            if (result.getPingTime() > 0) {
                                pingTime += result.getPingTime();
                                totalPingTimes += 1;
                            }

                            if (result.getDuration() > duration) {
                                duration = result.getDuration();
                            }
                        }
                    }

                    result = new UploadTestResult();
                    result.setDuration(duration);
                    result.setSize(size);
                    result.setAvgSpeed(avgSpeed);
                    result.setMaxSpeed(maxSpeed);
                    result.setMinSpeed(minSpeed);
                    result.setUrl(((UploadTest) getTest()).getUrl());
                    result.setTechnology(technology);

                    // Ping is averaged over workers that reported a positive ping. For example,
                    // pings of 40, 0 and 60 give (40+60)/2 = 50.
                    if (totalPingTimes > 0) {
                        pingTime /= totalPingTimes;
                        result.setPingTime(pingTime);
                    }

                    getListener().taskProgressUpdated(this, result);
                }
                // UPDATE AND POST THE TASK PROGRESS


                if (!isCancelled()) {
                    // Checked again because the listener call above may have cancelled the task.
                    // Reposting after that would keep reporting a finished test.
                    mProgressHandler.postDelayed(mProgressRunnable, 200);
                }

            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }


    /**
     * The first worker to finish ends the whole test: cancel makes later completions, errors and
     * timeouts return without reporting. With the alternate calculation the listener gets the most
     * recent sample's figures, not the worker's own result.
     */
    public synchronized void uploadThreadComplete(UploadThread uploadThread, UploadTestResult upstreamResult) {

        try {

            if (!isCancelled()) {

                cancel();

                BralatroTools.log(getClass().getName(), "Upload Thread " + uploadThread.getThreadNumber() + " finished, ending upload test");


                if (mUseAlternateSpeedCalculation) {

                    // mTestResult holds the figures from the most recent sample. If no sample ran
                    // before completion, the finishing thread's own result is reported instead.
                    getListener().taskComplete(this, mTestResult != null ? mTestResult : upstreamResult);


                } else {

                    // old calculation for average
                    if (mUploadThreads.length == 1) {
                        // If only one thread, then just drop the results to the task listener
                        UploadTestResult ultr = (UploadTestResult) upstreamResult;

                        // Attaches the sampler's JSON list to the single worker's result before
                        // passing it on.
                        ultr.setJsonSpeedSamples(mSpeedSamples);

                        getListener().taskComplete(this, ultr);

                    } else {
                        // If multi threaded, then merge the results from each and call the task listener
                        long size = 0;
                        long duration = 0;
                        long avgSpeed = 0;
                        long maxSpeed = 0;
                        long minSpeed = 0;
                        long pingTime = 0;
                        int totalPingTimes = 0;
                        UploadTestResult result;

                        for (int i = 0; i < mUploadThreads.length; i++) {

                            // Each remaining worker is cancelled before its results are read, so
                            // the merged figures are a snapshot taken at the moment the first
                            // worker finished.
                            mUploadThreads[i].cancel();
                            result = mUploadThreads[i].getResults();

                            BralatroTools.log(getClass().getName(), "UploadThread " + i + ": " + result.toString());

                            avgSpeed += result.getAvgSpeed();
                            maxSpeed += result.getMaxSpeed();
                            minSpeed += result.getMinSpeed();
                            size += result.getSize();

                            if (result.getPingTime() > 0) {
                                pingTime += result.getPingTime();
                                totalPingTimes += 1;
                            }

                            if (result.getDuration() > duration) {
                                duration = result.getDuration();
                            }
                        }

                        // URL and technology come from the finishing worker's result. Size and
                        // speeds are sums, and duration is the longest one.
                        UploadTestResult ultr = new UploadTestResult();
                        ultr.setDuration(duration);
                        ultr.setSize(size);
                        ultr.setAvgSpeed(avgSpeed);
                        ultr.setMaxSpeed(maxSpeed);
                        ultr.setMinSpeed(minSpeed);
                        ultr.setUrl(upstreamResult.getUrl());
                        ultr.setTechnologyType(upstreamResult.getTechnologyType());
                        ultr.setTechnology(upstreamResult.getTechnology());
                        ultr.setJsonSpeedSamples(mSpeedSamples);

                        if (mUploadThreads.length > 1) {
                            ultr.setMultithreaded(true);
                        }

                        if (totalPingTimes > 0) {
                            pingTime /= totalPingTimes;
                            ultr.setPingTime(pingTime);
                        }

                        getListener().taskComplete(this, ultr);

                    }
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * The first error ends the test in the same way as a completion. Both branches report the
     * failing worker's incomplete result, and the multi-thread branch first cancels every worker.
     */
    public synchronized void uploadThreadError(UploadThread uploadThread, Exception exception, UploadTestResult incompleteResult) {

        try {

            if (!isCancelled()) {

                cancel();

                BralatroTools.log(getClass().getName(), "Upload Thread " + uploadThread.getThreadNumber() + " finished with error, ending upload test");

                if (mUploadThreads.length == 1) {

                    getListener().taskError(this, exception, incompleteResult);

                } else {

                    for (int i = 0; i < mUploadThreads.length; i++) {
                        mUploadThreads[i].cancel();
                    }
                    getListener().taskError(this, exception, incompleteResult);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears all per-run sampling state so a restarted sampler does not mix in old samples, and
     * cancels any sampler that is still running.
     */
    public void startSpeedSampler() {
        mSpeedSamples = new ArrayList<String>();
        mLastSpeedSample = null;
        mTestResult = null;
        mAlternateUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
        mAlternateChunkTimes = new ArrayList<TimedDataChunk>();
        mSpeedSamplerCsv = "";

        if(mSpeedSamplerThread != null)
        {
            mSpeedSamplerThread.cancel();
        }

        if(mUseAlternateSpeedCalculation) {
            // Delay the speed sampler by one sample duration so that some data
            // will have been uploaded before the first sample is taken.
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime() + mMinimumSampleDuration;
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, mMinimumSampleDuration);
            mSpeedSamplerThread.start();
        }else {
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
            // Without a delay, the first sample is taken right away and its elapsed is clamped to
            // 0.
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, 0);
            mSpeedSamplerThread.start();
        }
    }

    /**
     * Cancels the sampler and logs every stored sample. A sample that fails to parse logs the
     * exception and ends the method before the debug export.
     */
    public void stopSpeedSampler() {

        if(mSpeedSamplerThread != null)
        {
            mSpeedSamplerThread.cancel();
        }

        try {
            long elapsed = 0;
            long size;
            long speed;
            JSONObject jo;

            for(String jsonString:mSpeedSamples) {
                jo = new JSONObject(jsonString);
                elapsed = jo.getLong("elapsed");
                size = jo.getLong("size");
                // Converts bytes per second to kbps. For example, 125000 × 8 / 1000 = 1000 kbps.
                speed = (jo.getLong("rate") * 8) / 1000; // in kbps

                BralatroTools.logInfo(this.getClass().getName(), "Sample: " + elapsed + " ms   " + size + " bytes   " + speed + " kbps");
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            return;
        }

        // ------- DEBUG ONLY -------
        if(MccServiceSettings.DEBUG_MODE_ENABLED == false) return;

        try {
            if(mUseAlternateSpeedCalculation) {

                // Dump the samples before the averaging has done any processing so we can compare the two
                if(mAlternateUnsortedChunkTimes != null) {

                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Unsorted Samples";
                    if(mIgnoreEmptySamples) {
                        // using this option ignores samples where no data was sent
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                    for(TimedDataChunk chunk:mAlternateUnsortedChunkTimes) {
                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                    }
                }

                if(mAlternateChunkTimes != null) {

                    int i = 0;
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sorted Samples";
                    if(mIgnoreEmptySamples) {
                        // using this option ignores samples where no data was sent
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                    // The markers surround indexes sampleQuarter to 3×sampleQuarter − 1, the same
                    // window the alternate average uses. For example, 10 chunks give a quarter of
                    // 2, with AVG START before index 2 and AVG END before index 6.
                    int sampleQuarter = mAlternateChunkTimes.size() / 4;
                    for(TimedDataChunk chunk:mAlternateChunkTimes) {

                       if(i == sampleQuarter) {
                           mSpeedSamplerCsv += "AVG START\n";
                       }
                        if(i == sampleQuarter*2 + sampleQuarter) {
                            mSpeedSamplerCsv += "AVG END\n";
                        }

                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                        i++;
                    }
                }

                mSpeedSamplerCsv += "\n\n";
                mSpeedSamplerCsv += "Total Upload," + mTestResult.getSize() + "\n";
                mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";
                if(mTestResult.getDuration() > 0) {
                    // Overall bytes per second from the totals, skipped when duration is zero. For
                    // example, 500000 bytes over 2000 ms gives 250000.
                    mSpeedSamplerCsv += "Speed (UL/Time)," + (mTestResult.getSize() * 1000 / mTestResult.getDuration()) + "\n\n";
                }


                mSpeedSamplerCsv += "Wi-Fi Connected, " + BralatroNetworkTools.isWifiConnected(mContext)  + "\n";
                mSpeedSamplerCsv += "Technology," + mTestResult.getTechnology() + "\n";
                mSpeedSamplerCsv += "Manufacturer," + android.os.Build.MANUFACTURER + "\n";
                mSpeedSamplerCsv += "Model," + android.os.Build.MODEL + "\n";
                mSpeedSamplerCsv += "Android OS," + android.os.Build.VERSION.RELEASE + "\n";
                mSpeedSamplerCsv += "Time," + BralatroTools.utcToPrettyTimestamp(System.currentTimeMillis()) + "\n";
                mSpeedSamplerCsv += "IMSI," + BralatroTools.getImsi(mContext) + "\n";
                mSpeedSamplerCsv += "IMEI," + BralatroTools.getImei(mContext) + "\n";
                mSpeedSamplerCsv += "URL," + mTestResult.getUrl() + "\n\n";
                mSpeedSamplerCsv += "App Version," + BralatroTools.getAppName(mContext, "MCC-API") + " " + BralatroTools.getBaseAppVersion(mContext) + " (" + BralatroTools.getBaseAppVersionCode(mContext) + ")\n";
                mSpeedSamplerCsv += "API Version," + "1.0.22" + "(" + "170324" + ")\n";

                // Writes the CSV under a timestamped name through SdCardTools, then registers the
                // returned filename with the Context.
                String filename = SdCardTools.savesBytesToFile("MCC", "speedtest_upload_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                SdCardTools.registerFile(mContext, filename);
            }


        } catch (Exception e) {
        }
    }

    /**
     * Default-mode sample. size is the cumulative byte total across all workers, and rate is the
     * byte rate since the previous sample. For example, a previous sample of {elapsed 500, size
     * 100000} and a current one of {elapsed 750, size 160000} give 60000 × 1000 / 250 = 240000
     * bytes per second.
     */
    public void takeSpeedSample() {

        try {
            long currentTime = SystemClock.elapsedRealtime();
            long elapsed = currentTime - mSpeedSamplerStartTime;
            long size = 0;
            long speed = 0;

            String debugInfo = "Taking Sample: " + elapsed;
            for (UploadThread uploadThread : mUploadThreads) {

                debugInfo += "," + uploadThread.getTotalDataTransferred();

                size += uploadThread.getTotalDataTransferred();
            }
            debugInfo += "," + size;
            BralatroTools.logInfo(getClass().getName(), debugInfo);

            // Create the current sample
            JSONObject sampleObject = new JSONObject();

            // Start from the latest tracker point if one is available
            MiniTrackerPoint mp = getListener().getLatestMiniTrackerPoint();
            if (mp != null) {
                // The tracker point's fields become the base of the sample JSON, with its
                // timestamp set to -1 before it is serialized.
                mp.setTimestamp(-1); // Do not want the point to have an absolute time, samples are relative to the sampler start time
                sampleObject = mp.toJsonObject();
            }

            // Now we add the common fields to the object which can be used
            if ((elapsed < mMinimumSampleDuration)) {
                elapsed = 0;
            }
            sampleObject.put("elapsed", elapsed);
            sampleObject.put("size", size);

            if(mLastSpeedSample != null) {
                long lastSize = mLastSpeedSample.getLong("size");
                long lastElapsed = mLastSpeedSample.getLong("elapsed");
                long diffBytes = 0;
                long diffTime = elapsed - lastElapsed;

                diffBytes = size - lastSize;

                // The rate is 0 when no bytes were added or no time passed, which also covers a
                // clamped elapsed equal to the previous one.
                if(diffTime > 0 && diffBytes > 0) {
                    speed = (diffBytes * 1000) / diffTime;
                    sampleObject.put("rate", speed);
                } else {
                    sampleObject.put("rate", 0);
                }
            } else {
                sampleObject.put("rate", 0);
            }

            mLastSpeedSample = sampleObject;
            String sampleJsonString = sampleObject.toString();

            mSpeedSamples.add(sampleJsonString);

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }


    /**
     * Alternate-mode sample. Besides the JSON sample, it keeps the sorted chunk list up to date
     * and rebuilds mTestResult from it. Ping is averaged over workers with a positive ping, and
     * technology comes from the first worker whose type is nonzero.
     */
    public void takeAlternateSpeedSample() {

        try {
            long currentTime = SystemClock.elapsedRealtime();
            long elapsed = currentTime - mSpeedSamplerStartTime;
            long size = 0;
            long diffTime = 0;
            long diffBytes = 0;
            long speed = 0;
            long averageSpeed = 0;
            String technology = "Unknown";
            int technologyType = 0;
            long pingTime = 0;
            int totalPingTimes = 0;

            // Ensure that that samples aren't taken if the current elapsed is less than the min. sample duration
            if ((elapsed < mMinimumSampleDuration)) {
                elapsed = 0;
            }

            // Collect data from all of the Upload Threads
            for (UploadThread uploadThread : mUploadThreads) {

                size += uploadThread.getTotalDataTransferred();

                if(uploadThread.getPingTime() > 0) {
                    pingTime += uploadThread.getPingTime();
                    totalPingTimes += 1;
                }

                if(technologyType == 0) {
                    technologyType = uploadThread.getTechnologyType();
                    technology = uploadThread.getTechnologyTypeString();
                }
            }

            // With no previous sample, diffBytes stays 0, so the first interval always has speed
            // 0. When empty samples are ignored, that interval is not added to the chunk lists.
            if(mLastSpeedSample != null) {
                long previousSize = mLastSpeedSample.getLong("size");
                diffTime = elapsed - mLastSpeedSample.getLong("elapsed");
                diffBytes = size - previousSize;
            } else {
                diffTime = elapsed;
            }

            speed = (diffBytes > 0 && diffTime > 0) ? (diffBytes * 1000) / diffTime : 0;

            // overall speed since the sampler started
            if(size > 0 && elapsed > 0) {
                // Overall bytes per second since the sampler's base time. For example, 1000000
                // bytes after 4000 ms gives 250000. This figure is reported until enough chunks
                // exist for the windowed averages.
                averageSpeed = (size * 1000) / elapsed;
            }

            if(MccServiceSettings.DEBUG_MODE_ENABLED) {
                String debugInfo = "" + elapsed;
                for (UploadThread uploadThread : mUploadThreads) {

                    debugInfo += "," + uploadThread.getTotalDataTransferred();
                }

                debugInfo += "," + size + "," + diffTime + "," + diffBytes + "," + speed + "\n";

                // The header is written once, when the CSV is still empty, with one column per
                // worker so the rows line up with debugInfo.
                if(mSpeedSamplerCsv.length() == 0 ) {
                    String header = "Total Elapsed";
                    for(int i=0;i<mUploadThreads.length;i++) {
                        header += ",Thread " + i + " UL";
                    }
                    header += ",Total UL,Sample Elapsed,Sample UL,Sample Rate\n";
                    mSpeedSamplerCsv += header;
                }
                mSpeedSamplerCsv += debugInfo;
            }

            // Create the current sample
            JSONObject sampleObject = new JSONObject();
            // Both branches store the same three fields. The only difference is whether tracker
            // fields are included as the base.
            MiniTrackerPoint mp = getListener().getLatestMiniTrackerPoint();
            if (mp != null) {
                mp.setTimestamp(-1); // Do not want the point to have an absolute time, samples are relative to the sampler start time
                sampleObject = mp.toJsonObject();

                sampleObject.put("elapsed", elapsed);
                sampleObject.put("size", size);
                sampleObject.put("rate", speed);

                mLastSpeedSample = sampleObject;
                String sampleJsonString = sampleObject.toString();
                mSpeedSamples.add(sampleJsonString);

            } else {
                sampleObject.put("elapsed", elapsed);
                sampleObject.put("size", size);
                sampleObject.put("rate", speed);

                mLastSpeedSample = sampleObject;
                String sampleJsonString = sampleObject.toString();
                mSpeedSamples.add(sampleJsonString);

            }

            if(mUseAlternateSpeedCalculation) {

                /**
                 * ALTERNATE SPEED CALCULATION - START
                 */

                // build a chunk of data from which we can base our calcs
                TimedDataChunk chunkData = new TimedDataChunk(elapsed, diffTime, diffBytes, null);

                // Each kept chunk goes into both lists, so the unsorted and sorted lists always
                // hold the same entries.
                if(!mIgnoreEmptySamples || diffBytes > 0) {
                    // keep the samples in their original order for the debug export
                    mAlternateUnsortedChunkTimes.add(chunkData);

                    // also insert the sample into the list sorted by speed, used for the averages below
                    if(!mAlternateChunkTimes.isEmpty()) {
                        boolean added = false;
                        for(int i=0;i<mAlternateChunkTimes.size();i++) {

                            TimedDataChunk tempChunk = mAlternateChunkTimes.get(i);
                            if(tempChunk.getSpeed() >= chunkData.getSpeed()) {
                                mAlternateChunkTimes.add(i, chunkData);
                                added = true;
                                break;
                            }
                        }

                        if(!added) {
                            mAlternateChunkTimes.add(chunkData);
                        }
                    }else {
                        mAlternateChunkTimes.add(chunkData);
                    }
                }

                // now we can calculate some averages based on the samples we have
                long max = averageSpeed;
                long min = averageSpeed;
                long avg = averageSpeed;

                int chunkTimesSize = mAlternateChunkTimes.size();

                if(chunkTimesSize >= 8) {

                    long totalMin = 0;
                    long totalMax = 0;
                    long totalAvg = 0;

                    // Each window spans 2 × quarter chunks: min takes the slowest half, avg the
                    // middle half starting at the quarter, and max the half starting at 1.5
                    // quarters. For example, 10 chunks give a quarter of 2, so min uses indexes
                    // 0–3, avg 2–5 and max 3–6, each divided by 4. The last index read, 3.5
                    // quarters minus 1, stays below the list size because the size is at least 4
                    // quarters.
                    int sampleQuarter = chunkTimesSize / 4;

                    for(int c=0;c<sampleQuarter*2;c++) {
                        totalMin += mAlternateChunkTimes.get(c).getSpeed();
                        totalAvg += mAlternateChunkTimes.get(sampleQuarter + c).getSpeed();
                        totalMax += mAlternateChunkTimes.get(sampleQuarter + c + sampleQuarter/2).getSpeed();
                    }

                    // Dividing as a double and then casting to long truncates toward zero.
                    min = (long)((double)totalMin / (sampleQuarter*2) );
                    avg = (long)((double)totalAvg / (sampleQuarter*2) );
                    max = (long)((double)totalMax / (sampleQuarter*2) );
                }

                // A fresh result is built on every sample, so updateProgress and
                // uploadThreadComplete always see the latest one. Duration is measured from the
                // delayed base time, not from when the task started.
                mTestResult = new UploadTestResult();
                mTestResult.setDuration(elapsed);
                mTestResult.setSize(size);
                mTestResult.setAvgSpeed(avg);
                mTestResult.setMaxSpeed(max);
                mTestResult.setMinSpeed(min);
                mTestResult.setUrl(((UploadTest)getTest()).getUrl());
                mTestResult.setTechnologyType(technologyType);
                mTestResult.setTechnology(technology);
                mTestResult.setJsonSpeedSamples(mSpeedSamples);

                if(mUploadThreads.length > 1) {
                    mTestResult.setMultithreaded(true);
                }

                if(totalPingTimes > 0) {
                    pingTime /= totalPingTimes;
                    mTestResult.setPingTime(pingTime);
                }

                /**
                 * ALTERNATE SPEED CALCULATION - END
                 */
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Calls the sampling method for the current mode in a loop, sleeping the sample time after
     * each call. cancel sets the flag and interrupts the thread, so a pending sleep throws, the
     * outer catch ends run, and no further samples are taken.
     */
    private class SpeedSamplerThread extends Thread {

        public boolean isCancelled = false;
        private long mSampleTime = 0;
        private long mStartupDelay = 0;

        public SpeedSamplerThread(long sampleTime, long startupDelay)
        {
            mSampleTime = sampleTime;
            mStartupDelay = startupDelay;
        }

        @Override
        public void run() {

            try {
                isCancelled = false;

                // A sample time of 10 ms or less cancels the thread before its first sample, so
                // the loop never runs.
                if(mSampleTime <= 10) {
                    cancel();
                }

                // we should delay the sampler from running if necessary to allow some data to upload
                // on the first run.
                if(mStartupDelay > 0) {
                    try{
                        Thread.sleep(mStartupDelay);
                    }catch (Exception e){}
                }

                while (!isCancelled) {

                    if(mUseAlternateSpeedCalculation) {

                        takeAlternateSpeedSample();

                    } else {
                        takeSpeedSample();
                    }
                    // The real spacing between samples is the sample time plus the time the
                    // sampling call itself takes.
                    Thread.sleep(mSampleTime);
                }
            }catch(Exception e){}
        }

        public void cancel() {
            isCancelled = true;
            this.interrupt();
        }
    }
}
