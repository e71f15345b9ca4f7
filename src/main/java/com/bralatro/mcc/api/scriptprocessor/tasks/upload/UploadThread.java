/*
 * Runs one upload worker that opens a raw socket to the test URL's host, writes a hand-built HTTP
 * POST header and then streams random 1024-byte chunks until the byte target is reached or the
 * thread is cancelled. Every window of at least 100 ms becomes a timed chunk. Each chunk goes into
 * an arrival-order list and a speed-sorted list, and calculateTransferProgress derives min,
 * average and max from the sorted list. A main-looper Handler fires durationExpired after the test
 * duration. Both that path and the end of run check isCancelled, call the synchronized cancel,
 * then report to the task. cancel closes the stream and socket, which ends a blocked write in run.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class UploadThread extends Thread {

    /**
     * Size of each write and of the random payload buffer, in bytes.
     */
    public static final int CHUNK_SIZE = 1024;

    /**
     * Kept in ascending speed order by insertion in run; calculateTransferProgress depends on this
     * order for its quarter slices.
     */
    private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * Same chunks in the order they were measured; this list, not the sorted one, is handed to
     * setSpeedSamples.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
    private HttpURLConnection mUrlConnection = null;
    private OutputStream mOutputStream = null;
    private Socket mSocket = null;
    private UploadTestTask mTestTask = null;

    /**
     * Milliseconds from just before the DNS lookup until the connection is confirmed, so it covers
     * name lookup, TCP connect, socket options and header building.
     */
    private long mPingTime = 0;
    private long mSpeedAvg = 0;
    private long mSpeedMax = 0;
    private long mSpeedMin = 0;
    private long mTotalDataTransferred = 0;
    private long mTotalTransferDuration = 0;
    private int mTechnology = 0;
    private String mTechnologyString = null;
    private boolean mIsCancelled = false;
    private int mThreadNumber = 0;
    private UploadTestResult mResults = null;
    /**
     * Replaced by the constructor argument. It caps the warmup time and is passed with the samples
     * to setSpeedSamples.
     */
    private long mMinimumSampleDuration = 250;
    private boolean mPerformWarmup = false;

    /**
     * Created in run only after the socket connects, so it is null until then; killDurationHandler
     * relies on its catch for that case.
     */
    public Handler mDurationHandler;

    public UploadThread(UploadTestTask testTask, int threadNumber, long minimumSampleDuration) {
        mTestTask = testTask;
        mThreadNumber = threadNumber;
        mMinimumSampleDuration = minimumSampleDuration;
    }

    /**
     * Read only inside run, so it must be set before the thread is started to have any effect.
     */
    public void setPerformWarmup(boolean performWarmup) {
        mPerformWarmup = performWarmup;
    }

    public int getThreadNumber() {
        return mThreadNumber;
    }

    public UploadTestResult getResults() {
        return mResults;
    }

    /**
     * Any exception, including the one from a handler that was never created because no connection
     * was made, is ignored so cancel can always proceed.
     */
    public void killDurationHandler() {
        try {
            mDurationHandler.removeCallbacks(mDurationRunnable);
        } catch (Exception exception) {
        }
    }

    /**
     * Posted on the main looper, so durationExpired runs on the main thread while run keeps
     * writing on this one.
     */
    public Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            durationExpired();
        }
    };

    /**
     * The isCancelled check keeps this from reporting after run has already finished and
     * cancelled. cancel builds a result, but this method recomputes the figures and builds a new
     * result with the speed samples before handing it to the task.
     */
    public void durationExpired() {
        if (!isCancelled()) {
            cancel();

            BralatroTools.log(getClass().getName(), "Upload Thread " + mThreadNumber + " duration expired");

            calculateTransferProgress();

            String url = ((UploadTest) mTestTask.getTest()).getUrl();

            mResults = new UploadTestResult();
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

            mTestTask.uploadThreadComplete(this, mResults);
        }
    }

    @Override
    public void run() {
        // isComplete stops retries; errorCode and isError hold the outcome of the last attempt and
        // decide which report is sent at the end.
        boolean isComplete = false;
        boolean isError = false;
        int errorCode = 0;
        int numTries = 0;

        long totalBytesToUpload;

        Context context = mTestTask.getContext();

        // Alternate buffering is used only when not on Wi-Fi and getNetworkType returns 1 or 2;
        // with no context the normal settings apply.
        boolean useAltBufferSettings = false;
        if (context != null) {
            boolean isWifi = BralatroNetworkTools.isWifiConnected(context);
            if (!isWifi) {
                TelephonyManager manager = BralatroNetworkTools.getTelephonyManager(context);
                int connectivity = BralatroNetworkTools.getNetworkType(context, manager);

                if (connectivity == 2) {
                    useAltBufferSettings = true;
                } else if (connectivity == 1) {
                    useAltBufferSettings = true;
                }
            }
        }

        String url = ((UploadTest) mTestTask.getTest()).getUrl();

        // Total bytes to upload
        totalBytesToUpload = ((UploadTest) mTestTask.getTest()).getMaxUploadSize();
        // A nonzero value from the service settings overrides the test's own maximum upload size.
        if (MccServiceSettings.getSpeedtestMaxUpload(context) != 0) {
            totalBytesToUpload = MccServiceSettings.getSpeedtestMaxUpload(context);
        }

        // Up to five attempts; an attempt that connects sets isComplete, so a failure after
        // connecting is not retried.
        while (!isCancelled() && !isComplete && numTries < 5) {
            numTries++;

            try {
                // Fresh lists per attempt, so samples from a failed attempt never reach the
                // result.
                mChunkTimes = new ArrayList<TimedDataChunk>();
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
                System.setProperty("http.keepAlive", "false");

                BralatroTools.log(getClass().getName(), "Starting upload test (attempt " + numTries + ", max " + totalBytesToUpload + " bytes) ...");

                URL urlObject = new URL((url));
                String host = urlObject.getHost();
                String path = urlObject.getPath();

                // Detect port to connect to
                int port = urlObject.getPort();
                // getPort returns -1 when the URL names no port, and 80 is used then.
                if (port == -1) {
                    port = 80;
                }

                // Time the connection setup
                long connectStartTime = SystemClock.elapsedRealtime();

                InetAddress hostAddress = InetAddress.getByName(host);
                mSocket = new Socket();
                // Connect waits at most 5000 ms, while later blocking reads use the test's
                // timeout, narrowed to int.
                mSocket.connect(new InetSocketAddress(hostAddress, port), 5000);
                mSocket.setSoTimeout((int) mTestTask.getTest().getTimeout());

                // Set buffering
                if (useAltBufferSettings) {
                    // Fixed send buffer with Nagle's algorithm disabled
                    BralatroTools.log(getClass().getName(), "Using alternate buffering settings");
                    mSocket.setSendBufferSize(128000);
                    mSocket.setTcpNoDelay(true);
                } else {
                    BralatroTools.log(getClass().getName(), "Using normal buffering settings");
                    // Doubles the default send buffer but caps it; for example, a default of
                    // 262144 would become 524288 and be capped at 409600.
                    int newSize = Math.min(409600, (mSocket.getSendBufferSize() * 2));
                    mSocket.setSendBufferSize(newSize);
                }

                mOutputStream = mSocket.getOutputStream();

                // Write the HTTP headers for the post
                StringBuilder headerBuilder = new StringBuilder();
                headerBuilder.append("POST " + path + " HTTP/1.1" + "\r\n");
                headerBuilder.append("Host: " + host + ":" + port + "\r\n");
                headerBuilder.append("User-Agent: " + "MyCoverageChecker" + "\r\n");
                // The body starts with the data= prefix written here together with the headers,
                // followed by the random payload.
                headerBuilder.append("Content-Length: " + totalBytesToUpload + "\r\n");
                headerBuilder.append("Content-Type: " + "application/x-www-form-urlencoded" + "\r\n");
                headerBuilder.append("\r\n");
                headerBuilder.append("data=");
                byte[] heads = headerBuilder.toString().getBytes();

                // Setting isComplete before the transfer means an exception thrown while writing
                // ends the retry loop instead of starting a new attempt.
                if (mSocket.isConnected()) {
                    BralatroTools.log(getClass().getName(), "connected!");
                    // Once connected, no further attempts are made
                    isComplete = true;
                    long connectStopTime = SystemClock.elapsedRealtime();

                    mPingTime = connectStopTime - connectStartTime;

                    mOutputStream.write(heads);
                    mOutputStream.flush();

                    // Start timer
                    mDurationHandler = new Handler(Looper.getMainLooper());
                    // When this fires, durationExpired cancels the thread, so the test duration
                    // bounds the upload even if the byte target is not reached.
                    mDurationHandler.postDelayed(mDurationRunnable, mTestTask.getTest().getDuration());

                    mTotalDataTransferred = 0;
                    mTotalTransferDuration = 0;

                    long dataTransfered = 0;
                    // The first sample window is measured from the connect time, so it includes
                    // the header write and any warmup time.
                    long startTime = connectStopTime;
                    long stopTime = 0;

                    // Data buffer
                    byte[] buffer = new byte[CHUNK_SIZE];
                    Random random = new Random(); // Random payload generator

                    // Warmup bytes are never added to mTotalDataTransferred or to any sample, but
                    // they count against the byte target in the main loop.
                    int totalWarmupUpload = 0;

                    if (mPerformWarmup) {
                        BralatroTools.log(getClass().getName(), "Thread " + mThreadNumber + " warmup starting ...");

                        long warmupStartTime = SystemClock.elapsedRealtime();
                        // For example, a 10,000,000-byte target gives 20,000 bytes, reached after
                        // 20 chunks (20480 bytes). Warmup stops at that target, when
                        // mMinimumSampleDuration has elapsed, or on cancel, whichever comes first.
                        long warmupDataTarget = totalBytesToUpload / 500;

                        // Time is checked before each write and the byte target after it, so a
                        // warmup that is not cancelled writes at least one chunk while the minimum
                        // duration is positive.
                        while (!isCancelled() && SystemClock.elapsedRealtime() - warmupStartTime < mMinimumSampleDuration) {

                            random.nextBytes(buffer);
                            mOutputStream.write(buffer);
                            mOutputStream.flush();
                            totalWarmupUpload += buffer.length;

                            if (totalWarmupUpload >= warmupDataTarget) {
                                break;
                            }
                        }

                        BralatroTools.log(getClass().getName(), "Thread " + mThreadNumber + " warmup complete (" + totalWarmupUpload + " bytes, " + (SystemClock.elapsedRealtime() - warmupStartTime) + " ms) ...");
                    }

                    startTime = connectStopTime;

                    // As long as we have some data to upload
                    while (!isCancelled() && mTotalDataTransferred + totalWarmupUpload < totalBytesToUpload) {
                        random.nextBytes(buffer); // Randomize array content each time

                        // Write next chunk to output stream
                        int bytesToUpload = buffer.length;
                        long newTotal = mTotalDataTransferred + totalWarmupUpload;
                        long remainingBytes = totalBytesToUpload - newTotal;
                        long dataRemaining = remainingBytes;

                        // The last write is trimmed to the bytes still owed; for example, with a
                        // 5000-byte target and no warmup, after 4096 bytes only 904 are written
                        // and counted.
                        if (dataRemaining < buffer.length) {
                            mOutputStream.write(buffer, 0, (int) dataRemaining);
                            bytesToUpload = (int) (totalBytesToUpload - mTotalDataTransferred);
                        } else {
                            mOutputStream.write(buffer);
                        }

                        mOutputStream.flush();
                        stopTime = SystemClock.elapsedRealtime();

                        mTotalDataTransferred += bytesToUpload;
                        dataTransfered += bytesToUpload;

                        // If we have uploaded for longer than a minimum of 100ms, then mark time and reset counter
                        long duration = (stopTime - startTime);
                        // A window closes only after at least 100 ms, so each sample covers enough
                        // time for a usable rate; shorter bursts keep accumulating in
                        // dataTransfered.
                        if (duration >= 100) {
                            if (dataTransfered > 0) {
                                String mtJson = null;
                                try {
                                    // Attaches the latest tracker position to the sample when one
                                    // exists; any failure leaves the sample without it.
                                    MiniTrackerPoint miniTrackerPoint = mTestTask.getListener().getLatestMiniTrackerPoint();
                                    if (miniTrackerPoint != null) {
                                        mtJson = miniTrackerPoint.toJsonObject().toString();
                                    }
                                } catch (Exception exception) {}

                                TimedDataChunk chunk = new TimedDataChunk((stopTime - connectStopTime), (stopTime - startTime), dataTransfered, mtJson);
                                // Holds the same monitor as cancel, so a sample cannot be added
                                // while cancel computes the final figures; the recheck drops
                                // samples that arrive after cancellation.
                                synchronized (this) {
                                if (!isCancelled()) {
                                mUnsortedChunkTimes.add(chunk);

                                // Store the results
                                if (!mChunkTimes.isEmpty()) {
                                    // Linear insertion before the first chunk at least as fast;
                                    // for example, speeds [10, 20, 30] plus a new 20 gives [10, 20
                                    // (new), 20, 30].
                                    boolean isInserted = false;
                                    for (int j = 0; j < mChunkTimes.size(); j++) {
                                        // Insert before the first item at least as fast, keeping ascending speed order
                                        if (mChunkTimes.get(j).getSpeed() >= chunk.getSpeed()) {
                                            mChunkTimes.add(j, chunk);
                                            isInserted = true;
                                            break;
                                        }
                                    }
                                    if (!isInserted) {
                                        mChunkTimes.add(chunk);
                                    }
                                } else {
                                    mChunkTimes.add(chunk);
                                }

                                // Recomputed after every sample so the statistics and mResults
                                // stay current if cancel or the duration timer fires mid-transfer.
                                calculateTransferProgress();
                                }
                                }
                            }
                            dataTransfered = 0;
                            // The next window starts now, not at stopTime, so the time spent on
                            // the tracker lookup and sorting is left out of the next sample.
                            startTime = SystemClock.elapsedRealtime();
                        }
                        // Total duration counts from the connect time, so it includes header and
                        // warmup time.
                        mTotalTransferDuration = (SystemClock.elapsedRealtime() - connectStopTime);
                    }

                    // Record remaining transferred data
                    if (dataTransfered > 0) {
                        TimedDataChunk chunk = new TimedDataChunk(((stopTime - connectStopTime)), (stopTime - startTime), dataTransfered, null);
                        synchronized (this) {
                        if (!isCancelled()) {
                        mUnsortedChunkTimes.add(chunk);

                        // Store the results
                        if (!mChunkTimes.isEmpty()) {
                            boolean isInserted = false;
                            for (int j = 0; j < mChunkTimes.size(); j++) {
                                // Insert before the first item at least as fast, keeping ascending speed order
                                if (mChunkTimes.get(j).getSpeed() >= chunk.getSpeed()) {
                                    mChunkTimes.add(j, chunk);
                                    isInserted = true;
                                    break;
                                }
                            }
                            if (!isInserted) {
                                mChunkTimes.add(chunk);
                            }
                        } else {
                            mChunkTimes.add(chunk);
                        }
                        }
                        }
                    }

                    isError = false;
                    errorCode = 0;
                    isComplete = true;
                    break;
                } else {
                    // Not connected without an exception: nothing is recorded as an error and the
                    // loop tries again.
                    isError = false;
                    errorCode = 0;
                }
            } catch (SocketTimeoutException e1) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e1);
                    errorCode = 4;
                    isError = true;
                } else {
                    errorCode = 0;
                    isError = false;
                }
            } catch (FileNotFoundException e2) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e2);
                    errorCode = 1;
                    isError = true;
                } else {
                    errorCode = 0;
                    isError = false;
                }
            } catch (IOException e3) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e3);
                    errorCode = 2;
                    isError = true;
                } else {
                    errorCode = 0;
                    isError = false;
                }
            } catch (Exception e4) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e4);
                    errorCode = 3;
                    isError = true;
                } else {
                    errorCode = 0;
                    isError = false;
                }
            } finally {
                // Each attempt closes its own stream and socket, so a retry starts from a new
                // connection.
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (IOException e) {
                } // Do nothing

                try {
                    if (mSocket != null && !mSocket.isClosed()) {
                        mSocket.close();
                    }
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        }

        // Skipped when durationExpired already cancelled and reported. An error gives a result
        // holding only the error code and URL; otherwise the full figures are reported as
        // complete.
        if (!isCancelled()) {
            cancel();

            if (isError) {
                mResults = new UploadTestResult();
                mResults.setErrorCode(errorCode);
                mResults.setUrl(url);
                mTestTask.uploadThreadError(this, null, mResults);
            } else {
                calculateTransferProgress();

                mResults = new UploadTestResult();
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

                mTestTask.uploadThreadComplete(this, mResults);
            }
        }
    }

    /**
     * Expects mChunkTimes sorted by ascending speed. Any exception, such as the list still being
     * null because cancel ran before run allocated it, is swallowed and leaves the speeds at zero.
     */
    private void calculateTransferProgress() {
        try {
            checkTestTechnology();
            mSpeedMin = 0;
            mSpeedMax = 0;
            mSpeedAvg = 0;

            int size = mChunkTimes.size();

            if (size != 0) {

                // With fewer than 8 samples the average is the plain mean and max is the fastest
                // sample, while min stays 0.
                if (size < 8) {

                    long average = 0;
                    long total = 0;
                    long max = 0;

                    for (int i = 0; i < size; i++) {
                        TimedDataChunk ch = mChunkTimes.get(i);

                        total += ch.getSpeed();
                        if (ch.getSpeed() > max) {
                            max = ch.getSpeed();
                        }
                    }

                    average = (long) ((double) total / size);
                    mSpeedAvg = average;
                    mSpeedMax = max;

                } else {

                    long average = 0;
                    long max = 0;
                    long min = 0;

                    long total = 0;
                    long totalMax = 0;
                    long totalMin = 0;

                    // For 8 samples, quarter is 2: min is the mean of indices 0-3, average is the
                    // mean of indices 2-5, and max is the mean of indices 3-6. The highest index
                    // read is below 4 * quarter, so it stays inside the list.
                    int quarter = size / 4;

                    for (int i = 0; i < quarter * 2; i++) {
                        totalMin += mChunkTimes.get(i).getSpeed();
                        total += mChunkTimes.get(quarter + i).getSpeed();
                        totalMax += mChunkTimes.get((quarter + i) + (quarter / 2)).getSpeed();
                    }

                    // Division is done in double, then truncated to whole units by the cast.
                    min = (long) (totalMin / (quarter * 2.0000));
                    average = (long) (total / (quarter * 2.0000));
                    max = (long) (totalMax / (quarter * 2.0000));

                    mSpeedMin = min;
                    mSpeedAvg = average;
                    mSpeedMax = max;
                }

                String url = ((UploadTest) mTestTask.getTest()).getUrl();

                // This result carries no speed samples; durationExpired, cancel and run add them
                // when building the result they report.
                mResults = new UploadTestResult();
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
        } catch (Exception e) {
        }

    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Synchronized and guarded by the flag, so a second call does nothing. The flag is set first,
     * so the exceptions that closing the socket causes in run are treated as normal. The result is
     * built before the streams are closed.
     */
    public synchronized void cancel() {
        if (!isCancelled()) {
            mIsCancelled = true;
            killDurationHandler();
            calculateTransferProgress();

            // Chunks are logged in sorted speed order, not in the order they were sent.
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                try {
                    ArrayList<String> log = new ArrayList<String>();
                    log.add("---- Uploaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                    int count = 0;
                    for (TimedDataChunk chunk : mChunkTimes) {
                        log.add("Chunk #" + count + " - " + chunk.toString());
                        count++;
                    }
                    BralatroTools.log(getClass().getName(), log);
                } catch (Exception exception) {

                }
            }

            String url = ((UploadTest) mTestTask.getTest()).getUrl();

            mResults = new UploadTestResult();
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

            // Closing happens on a separate thread after the result is built. It makes a write
            // that is blocked in run fail, which ends the transfer loop.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (mOutputStream != null) {
                            mOutputStream.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (mUrlConnection != null) {
                            mUrlConnection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (mSocket != null && !mSocket.isClosed()) {
                            mSocket.close();
                        }
                    } catch (Exception e) {
                        BralatroTools.logException(getClass().getName(), e);
                    }
                }
            }.start();
        }
    }

    /**
     * Keeps the first nonzero network type seen, then replaces it only with a numerically higher
     * one. Because it runs on every statistics update, it ends up with the highest type number
     * observed during the test.
     */
    public void checkTestTechnology() {
        try {
            TelephonyManager telManager = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
            int connectivity = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), telManager);
            if (mTechnologyString == null) {
                if (connectivity != 0) {
                    mTechnology = connectivity;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(connectivity);
                }
            } else {
                if (mTechnology < connectivity) {
                    mTechnology = connectivity;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(connectivity);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public String getTechnologyTypeString() {
        return mTechnologyString;
    }

    public int getTechnologyType() {
        return mTechnology;
    }

    public long getPingTime() {
        return mPingTime;
    }

    public long getTotalDataTransferred() {
        return mTotalDataTransferred;
    }

    public long getAverageTransferRate() {
        return mSpeedAvg;
    }
}
