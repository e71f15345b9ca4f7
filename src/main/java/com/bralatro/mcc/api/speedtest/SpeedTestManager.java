/*
 * Runs one network speed test made of ping, download and upload phases through a SpeedTestTask,
 * after first choosing the server URLs in one of three ways. With no server list for the device it
 * fetches a config through SetupTestTask. With the "distance_only" criterion it picks the nearest
 * listed server at once. Otherwise FindFastestServerTask picks among the listed servers. Both
 * async paths call back into speedTestSetupFinished or findFastestServerTaskFinished, which start
 * the real test; mIsRunning gates every start and is cleared by stopSpeedTest. Phase callbacks
 * copy results into shared stats fields and forward them to the SpeedTestManagerListener, and
 * SpeedTestManagerListerner2 also receives the raw result on errors.
 */
package com.bralatro.mcc.api.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simplified speed test class that makes use of {@link SpeedTestTask} for
 * testing and uses {@link SetupTestTask} when needed to find the url's to
 * test against.
 */
public class SpeedTestManager implements TestTaskListener, SpeedTestTaskListener, FindFastestServerTaskInterface, SpeedTestTaskInterface {
    /**
     * Each code equals its own index in ERROR_CODES, so NETWORK_TIMEOUT (4) maps to
     * ERROR_CODES[4], "NETWORK_TIMEOUT".
     */
    public static final int NO_ERROR = 0;
    public static final int FILE_NOT_FOUND = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int INTERNAL_ERROR = 3;
    public static final int NETWORK_TIMEOUT = 4;
    public static final int NOT_EXECUTED = 5;

    /**
     * Names are looked up by code value, so a new code must be appended here at the same index as
     * its constant.
     */
    public static final String[] ERROR_CODES = new String[]{
            "NO_ERROR",
            "FILE_NOT_FOUND",
            "NETWORK_ERROR",
            "INTERNAL_ERROR",
            "NETWORK_TIMEOUT",
            "NOT_EXECUTED"
    };

    /**
     * Held weakly so this manager does not keep the collector alive; only the first constructor
     * sets it, and only for a non-null collector.
     */
    private WeakReference<DataCollector> mDataCollector;

    /**
     * Each wifi/mobile pair is filled with the same URL on every path except
     * speedTestSetupFinished, where the fetched config may give them different values.
     */
    private String mWifiPingUrl;
    private String mMobilePingUrl;
    /**
     * Public and filled from ping results rather than from configuration, so it holds the URL the
     * ping phase reported.
     */
    public String mPingUrl;

    private String mWifiDownloadUrl;
    private String mMobileDownloadUrl;

    private String mWifiUploadUrl;
    private String mMobileUploadUrl;

    /**
     * Defaults to true for the first constructor; the MccService constructor reads it from
     * settings instead.
     */
    private boolean mStopOnErrors = true;
    private boolean mDoPingFirst=false;
    /**
     * Zero means no limit is passed into the SpeedTest config, leaving its own default in place.
     */
    private long mMaxUploadSize = 0l;

    /**
     * Set only once a setup path has really been launched, and cleared by stopSpeedTest;
     * startSpeedTest refuses to begin while it is true.
     */
    private boolean mIsRunning = false;
    private Context mContext;
    private SpeedTestTask mSpeedTestTask;
    private SpeedTestManagerListener mListener;
    /**
     * Collects the raw per-phase results, and is replaced with a fresh object on each start.
     */
    private SpeedTestResult mResults;
    /**
     * Public and mutable; update callbacks overwrite it in place and hand the same object to the
     * listener, while final results go out as copies.
     */
    public SpeedTestStats mDownloadStats;
    public SpeedTestStats mUploadStats;
    /**
     * Last ping time and jitter reported, both reset to 0 on each start.
     */
    public long mPingSpeed;
    public long mPingJitter;

    private SetupTestTask mSetupTask;
    private FindFastestServerTask mFindFastestServerTask;

    /**
     * Used both as the duration of each phase and, doubled, as its timeout; it is overwritten by
     * the timeout passed to startSpeedTest.
     */
    private long mTestTimeout = 15000;
    public int mTaskDelay = 0;
    /**
     * Inverted into setUseMultipleThreads, so the default false requests multiple threads.
     */
    public boolean mOnlyUseSingleThread = false;

    /**
     * Built in startActualSpeedTest; the *TaskStarted callbacks read their URLs from it, so they
     * rely on a test having been built.
     */
    private SpeedTest mTestConfig;

    /**
     * Keeps the stop-on-errors default of true; a null collector leaves mDataCollector null so
     * getDataCollector can fall back to an MccService context.
     */
    public SpeedTestManager(Context context, SpeedTestManagerListener listener, DataCollector dataCollector) {
        mContext = context;
        mListener = listener;
        if (dataCollector != null) mDataCollector = new WeakReference<DataCollector>(dataCollector);
    }

    /**
     * Stores no collector reference; getDataCollector later asks the service for it.
     */
    public SpeedTestManager(MccService context, SpeedTestManagerListener listener) {
        mContext = context;
        mListener = listener;

        mStopOnErrors = MccServiceSettings.getSpeedtestShouldStopOnError(mContext);
    }

    /**
     * The weak reference is checked first, and once set, a cleared reference yields null without
     * falling back to the service.
     */
    private DataCollector getDataCollector() {
        if (mDataCollector != null)
            return mDataCollector.get();
        else if (mContext != null && mContext instanceof MccService)
            return ((MccService)mContext).getDataCollector();
        else
            return null;
    }

    /**
     * Read only in startActualSpeedTest, so the change applies to the next test built.
     */
    public void setOnlyUseSingleThread(boolean onlyUseSingleThread) {
        mOnlyUseSingleThread = onlyUseSingleThread;
    }

    /**
     * Zero leaves the config's upload size untouched; any other value is copied into the next
     * SpeedTest config.
     */
    public void setMaxUploadSize(long maxSize) {
        mMaxUploadSize = maxSize;
    }

    /**
     * Starts speedtest with the supplied timeout
     */
    public void startSpeedTest(long timeout) {
        // Runs without ping-first, with no task delay, and with the default URLs from settings.
        startSpeedTest(timeout, false, 0, null, null, null);
    }

    /**
     * Starts speedtest with the supplied timeout and pingFirst setting
     */
    public void startSpeedTest(long timeout, boolean pingFirst, int taskDelay) {
        startSpeedTest(timeout, pingFirst, taskDelay, null, null, null);
    }

    /**
     * Starts SpeedTest with the option to override the download, upload
     * and ping urls
     */
    public void startSpeedTest(long timeout, boolean doPingFirst, int taskDelay, String customMobileDownloadUrl, String customMobileUploadUrl, String customMobilePingUrl) {
        // A call made while a test is running is ignored without any callback.
        if (!isSpeedTestRunning()) {
            mDoPingFirst = doPingFirst;
            mTaskDelay = taskDelay;
            mTestTimeout = timeout;

            // New result and stats objects, so values from an earlier run cannot leak into this
            // run's callbacks.
            mResults = new SpeedTestResult();

            mDownloadStats = new SpeedTestStats();
            mUploadStats = new SpeedTestStats();
            mPingSpeed = 0;
            mPingJitter = 0;

            // A null override falls back to the settings default; wifi and mobile then share the
            // same URL until a setup path replaces them.
            if (customMobileDownloadUrl == null) {
                customMobileDownloadUrl = MccServiceSettings.speedtestDefaultDownloadUrl();
            }

            mMobileDownloadUrl = customMobileDownloadUrl;
            mWifiDownloadUrl = customMobileDownloadUrl;

            if (customMobileUploadUrl == null) {
                customMobileUploadUrl = MccServiceSettings.speedtestDefaultUploadUrl();
            }

            mMobileUploadUrl = customMobileUploadUrl;
            mWifiUploadUrl = customMobileUploadUrl;

            if (customMobilePingUrl == null) {
                customMobilePingUrl = MccServiceSettings.speedtestDefaultPingUrl();
            }

            mMobilePingUrl = customMobilePingUrl;
            mWifiPingUrl = customMobilePingUrl;

            // When there is no last known location, 0.0/0.0 is passed to the server lookup.
            double lat = 0.0;
            double lon = 0.0;
            Location lastLocation = BralatroLocationManager.getLastKnownLocation(mContext);
            if (lastLocation != null) {
                lat = lastLocation.getLatitude();
                lon = lastLocation.getLongitude();
            }

            JSONArray speedTestServers = MccServiceSettings.getSpeedtestServers(mContext, lat, lon);
            // A null or empty server list selects the remote setup path; any non-empty list
            // selects server choice on the device.
            if (speedTestServers == null || speedTestServers.length() == 0) {
                // No speed test servers provided for choice on device
                // So fall back to the configured speed test setup url
                String strSpeedtestUrl = MccServiceSettings.speedtestConfigUrl();
                mSetupTask = new SetupTestTask(this, mContext, strSpeedtestUrl);
                // A newly built AsyncTask is PENDING, so mIsRunning is set just before it runs;
                // setupStarted is sent either way.
                if (mSetupTask.getStatus() == AsyncTask.Status.PENDING) {
                    mIsRunning = true;
                    mSetupTask.execute();
                }

                if (mListener != null) mListener.setupStarted(strSpeedtestUrl);

            } else {
                // Have a list of servers and selection criteria
                // so start that test
                String speedtestCriteria = MccServiceSettings.getSpeedtestServerSelectionCriteria(mContext);

                // Compared case-insensitively; this path is synchronous and neither setupStarted
                // nor setupFinished is sent on it.
                if (speedtestCriteria != null && speedtestCriteria.equalsIgnoreCase("distance_only")) {
                    mIsRunning = true;
                    findNearestServer(speedTestServers);
                    startActualSpeedTest();
                } else {
                    // setupStarted receives an empty string here because this path has no config
                    // URL.
                    mFindFastestServerTask = new FindFastestServerTask(this, speedTestServers, 5);
                    if (mFindFastestServerTask.getStatus() == AsyncTask.Status.PENDING) {
                        mIsRunning = true;
                        mFindFastestServerTask.execute();
                    }

                    if (mListener != null) mListener.setupStarted("");
                }
            }
        }
    }

    /**
     * Linear scan for the smallest great-circle distance from Location.distanceBetween, in meters.
     * Example: distances 1200, 800 and 800 pick index 1, since the strict "<" keeps the earlier of
     * equal values. With no location it takes entry 0. Any exception is swallowed, such as an
     * empty array, a non-object entry or a missing key. The URLs then keep whatever was assigned
     * before the failure, so a missing "upload_url" leaves the new download URL next to the
     * default upload URL.
     */
    private void findNearestServer(JSONArray testServers) {
        try {
            int nearestIndex = 0;
            Location lastKnownLocation = BralatroLocationManager.getLastKnownLocation(mContext);
            if (lastKnownLocation != null) {
                double lastLat = lastKnownLocation.getLatitude();
                double lastLon = lastKnownLocation.getLongitude();

                float nearestDistance = 0;
                for (int i = 0; i < testServers.length(); i++) {

                    JSONObject jsonObject = (JSONObject) testServers.get(i);
                    double testLat = jsonObject.getDouble("latitude");
                    double testLon = jsonObject.getDouble("longitude");

                    float[] distance = new float[1];
                    Location.distanceBetween(lastLat, lastLon, testLat, testLon, distance);

                    // The i == 0 test seeds nearestDistance from the first server, since its
                    // starting 0 would otherwise never be beaten.
                    if (i == 0 || distance[0] < nearestDistance) {
                        nearestIndex = i;
                        nearestDistance = distance[0];
                    }
                }

                JSONObject jsonObject = (JSONObject) testServers.get(nearestIndex);

                String downloadUrl = jsonObject.getString("download_url");
                mMobileDownloadUrl = downloadUrl;
                mWifiDownloadUrl = downloadUrl;

                String uploadUrl = jsonObject.getString("upload_url");
                mMobileUploadUrl = uploadUrl;
                mWifiUploadUrl = uploadUrl;

                String pingUrl = jsonObject.getString("ping_url");
                mMobilePingUrl = pingUrl;
                mWifiPingUrl = pingUrl;
            } else {
                JSONObject jsonObject = (JSONObject) testServers.get(0);

                String downloadUrl = jsonObject.getString("download_url");
                mMobileDownloadUrl = downloadUrl;
                mWifiDownloadUrl = downloadUrl;

                String uploadUrl = jsonObject.getString("upload_url");
                mMobileUploadUrl = uploadUrl;
                mWifiUploadUrl = uploadUrl;

                String pingUrl = jsonObject.getString("ping_url");
                mMobilePingUrl = pingUrl;
                mWifiPingUrl = pingUrl;
            }

        } catch(Exception e) {

        }
    }

    @SuppressLint("InlinedApi")
    private void startActualSpeedTest() {
        // If stopSpeedTest ran while setup was in progress, a late setup callback lands here and
        // starts nothing.
        if (mIsRunning) {
            String strDownloadUrl = mWifiDownloadUrl;
            String strUploadUrl = mWifiUploadUrl;
            String strPingUrl = mWifiPingUrl;

            // When both connections are up, the mobile URLs win because they are applied after the
            // wifi defaults.
            boolean hasWifi = BralatroNetworkTools.isWifiConnected(mContext);

            boolean hasMobile = BralatroNetworkTools.isMobileDataConnected(mContext);

            if (hasMobile) {
                strDownloadUrl = mMobileDownloadUrl;
                strUploadUrl = mMobileUploadUrl;
                strPingUrl = mMobilePingUrl;
            }

            // With no connection a log line is written and the test is reported as an error, which
            // also clears mIsRunning.
            if (hasWifi || hasMobile) {
                // Example with the default 15000: each phase gets duration 15000 and timeout
                // 30000.
                mTestConfig = new SpeedTest();
                mTestConfig.setDownloadDuration(mTestTimeout);
                mTestConfig.setUploadDuration(mTestTimeout);
                mTestConfig.setPingDuration(mTestTimeout);

                mTestConfig.setDownloadTimeout(mTestTimeout * 2);
                mTestConfig.setUploadTimeout(mTestTimeout * 2);
                mTestConfig.setPingTimeout(mTestTimeout * 2);

                mTestConfig.setDownloadUrl(strDownloadUrl);
                mTestConfig.setUploadUrl(strUploadUrl);
                mTestConfig.setPingUrl(strPingUrl);

                mTestConfig.setUseMultipleThreads(!mOnlyUseSingleThread);

                if (mMaxUploadSize != 0) {
                    mTestConfig.setMaxUploadSize(mMaxUploadSize);
                }

                // The manager is passed both as the SpeedTestTaskInterface and as the
                // TestTaskListener; its TestTaskListener methods are empty.
                mSpeedTestTask = new SpeedTestTask(mTestConfig, this, mContext);
                mSpeedTestTask.setTaskListener(this);
                mSpeedTestTask.setDoPingFirst(mDoPingFirst);
                mSpeedTestTask.setStopOnErrors(mStopOnErrors);
                mSpeedTestTask.setTaskDelay(mTaskDelay);
                mSpeedTestTask.setPostProgressUpdates(true);

                mSpeedTestTask.start();
            } else {

                BralatroTools.log(this.getClass().getName(),
                        "No data connections available");
                // testError stops the test, which clears mIsRunning, and reports "Network Error"
                // to the listener.
                testError("Network Error");
            }
        }
    }

    /**
     * Test if the speed-test is currently running
     */
    public boolean isSpeedTestRunning() {
        return mIsRunning;
    }

    /**
     * Stop the currently running speed-test
     */
    public void stopSpeedTest() {
        // Cleared first, so a setup callback arriving after this point finds mIsRunning false and
        // does not start a test.
        mIsRunning = false;

        // Setup tasks are cancelled only while RUNNING; the speed test task is cancelled whenever
        // one exists, even one left over from an earlier run.
        if (mSetupTask != null && mSetupTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSetupTask.cancel(true);
        }

        if (mFindFastestServerTask != null && mFindFastestServerTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFindFastestServerTask.cancel(true);
        }

        if (mSpeedTestTask != null) {
            mSpeedTestTask.cancel();
        }
    }

    /**
     * Called by the SetupTestTask once it's finished and returns the ping
     * and transfer urls that should be used, then starts the speed test.
     */
    @Override
    public void speedTestSetupFinished(String wifiDownloadUrl,
                                       String wifiUploadUrl, String mobileDownloadUrl,
                                       String mobileUploadUrl, String sid,
                                       String mobilePingUrl, String wifiPingUrl) {
        // Download and upload URLs are adopted only when all four and sid are non-null, otherwise
        // the defaults from startSpeedTest stay; sid is checked but not stored.
        if (wifiDownloadUrl != null && wifiUploadUrl != null
                && mobileDownloadUrl != null && mobileUploadUrl != null
                && sid != null) {

            mWifiDownloadUrl = wifiDownloadUrl;
            mWifiUploadUrl = wifiUploadUrl;
            mMobileDownloadUrl = mobileDownloadUrl;
            mMobileUploadUrl = mobileUploadUrl;

        }

        // Ping URLs are taken independently, so a config may replace them without replacing the
        // transfer URLs.
        if (wifiPingUrl != null && mobilePingUrl != null) {
            mMobilePingUrl = mobilePingUrl;
            mWifiPingUrl = wifiPingUrl;
        }

        // The listener sees the URLs actually kept, which may still be the defaults.
        if (mListener != null) {
            mListener.setupFinished(mWifiDownloadUrl, mWifiUploadUrl,
                    mMobileDownloadUrl, mMobileUploadUrl, mMobilePingUrl, mWifiPingUrl);
        }

        // Called after the listener is notified; if the test was stopped meanwhile, it does
        // nothing.
        startActualSpeedTest();
    }

    /**
     * Called by the {@link FindFastestServerTask} when it has finished finding the fastest server from
     * the items in memory
     */
    @Override
    public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl) {
        // All three URLs must be present; otherwise the defaults set by startSpeedTest are kept
        // for both interfaces.
        if (downloadUrl != null && uploadUrl != null && pingUrl != null) {

            mWifiDownloadUrl = downloadUrl;
            mWifiUploadUrl = uploadUrl;

            mMobileDownloadUrl = downloadUrl;
            mMobileUploadUrl = uploadUrl;

            mMobilePingUrl = pingUrl;
            mWifiPingUrl = pingUrl;
        }

        if (mListener != null) {
            mListener.setupFinished(mWifiDownloadUrl, mWifiUploadUrl, mMobileDownloadUrl, mMobileUploadUrl, mMobilePingUrl, mWifiPingUrl);
        }

        // Starts the test after setupFinished, unless stopSpeedTest cleared mIsRunning meanwhile.
        startActualSpeedTest();
    }

    // ========================================================================
    // SpeedTestTaskInterface
    // ========================================================================

    /**
     * Called by the {@link SpeedTestTask} when it 'thinks' something
     * has gone wrong.  The test is stopped and the error reported.
     */
    public void testError(String errorValue) {

        // Stop the current speed-test then post an error
        // on the error listener.
        stopSpeedTest();
        // The stop happens before this notification, so isSpeedTestRunning() already returns false
        // inside the listener's testError.
        if (mListener != null) {
            mListener.testError(errorValue);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's about to run
     * the download portion of the test.
     */
    public void downloadTaskStarted() {
        if (mListener != null) {
            // Reports the URL chosen after the wifi/mobile decision rather than any of the stored
            // URL fields.
            mListener.downloadTestStarted(mTestConfig.getDownloadUrl());
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's updated with the latest
     * download stats, which are passed on to the listener.
     */
    public void downloadTaskProgressUpdated(DownloadTestResult partialDownloadResult) {
        // Speed samples are not copied on progress updates, only on completion; the listener
        // receives the same mutable object every time.
        if (partialDownloadResult != null && partialDownloadResult instanceof DownloadTestResult) {
            mDownloadStats.technologyTypeString = partialDownloadResult.getTechnology();
            mDownloadStats.technologyType = partialDownloadResult.getTechnologyType();
            mDownloadStats.speedAvg = partialDownloadResult.getAvgSpeed();
            mDownloadStats.speedMax = partialDownloadResult.getMaxSpeed();
            mDownloadStats.size = partialDownloadResult.getSize();
            mDownloadStats.duration = partialDownloadResult.getDuration();
            mDownloadStats.url = partialDownloadResult.getUrl();
            mDownloadStats.multithreaded = partialDownloadResult.getMultithreaded();

            if (mListener != null) {
                mListener.downloadTestUpdate(mDownloadStats);
            }
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's finished calculating
     * the download results.
     */
    public void downloadTaskComplete(DownloadTestResult downloadResult) {
        // Unlike the upload phase, the listener here gets mDownloadStats itself, not a copy, so
        // later writes to it are visible through that reference.
        mResults.setDownloadTestResult(downloadResult);

        mDownloadStats.technologyTypeString = downloadResult.getTechnology();
        mDownloadStats.technologyType = downloadResult.getTechnologyType();
        mDownloadStats.speedAvg = downloadResult.getAvgSpeed();
        mDownloadStats.speedMax = downloadResult.getMaxSpeed();
        mDownloadStats.size = downloadResult.getSize();
        mDownloadStats.duration = downloadResult.getDuration();
        mDownloadStats.url = downloadResult.getUrl();
        mDownloadStats.multithreaded = downloadResult.getMultithreaded();
        mDownloadStats.speedSamples = downloadResult.getJsonSpeedSamples();

        if (mListener != null) {
            mListener.downloadTestFinished(mDownloadStats);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when an error is detected
     * by the download portion of the test.
     */
    public void downloadTaskError(Exception e, DownloadTestResult downloadResult) {
        // The result is stored even if null. With mStopOnErrors false, mIsRunning stays true and
        // the SpeedTestTask, which received that setting too, is not cancelled.
        mResults.setDownloadTestResult(downloadResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if (mListener != null) {
            String errorString = "Network Error";

            // Error codes map to text only when greater than 0 and inside the table. Example: code
            // 3 with a table of at least 4 entries gives ERROR_DESCRIPTIONS[3]. Code 0 or an
            // out-of-range code keeps "Network Error".
            if (downloadResult != null
                    && downloadResult.getErrorCode() > 0
                    && downloadResult.getErrorCode() < DownloadTestTask.ERROR_DESCRIPTIONS.length) {
                errorString = DownloadTestTask.ERROR_DESCRIPTIONS[downloadResult
                        .getErrorCode()];
            }

            // A SpeedTestManagerListerner2 gets the raw result in place of the plain string
            // callback, not in addition to it.
            if (mListener instanceof SpeedTestManagerListerner2) {
                ((SpeedTestManagerListerner2) mListener).testError(downloadResult, errorString);
            } else {
                mListener.testError(errorString);
            }
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when the download
     * portion of the test timed out.
     */
    public void downloadTaskTimedOut(DownloadTestResult downloadResult) {
        mResults.setDownloadTestResult(downloadResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        // The same fixed text is used whatever the result holds.
        String errorString = "Network Timeout";

        if (mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2) mListener).testError(downloadResult, errorString);
        } else {
            mListener.testError(errorString);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's about to start
     * the upload portion of the test.
     */
    public void uploadTaskStarted() {
        if (mListener != null) {
            mListener.uploadTestStarted(mTestConfig.getUploadUrl());
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it has updated upload results
     * to share, which are passed on to the listener.
     */
    public void uploadTaskProgressUpdated(UploadTestResult partialUploadResult) {
        // Same field-by-field copy as the download progress, again without speed samples.
        if (partialUploadResult != null && partialUploadResult instanceof UploadTestResult) {
            mUploadStats.technologyTypeString = partialUploadResult.getTechnology();
            mUploadStats.technologyType = partialUploadResult.getTechnologyType();
            mUploadStats.speedAvg = partialUploadResult.getAvgSpeed();
            mUploadStats.speedMax = partialUploadResult.getMaxSpeed();
            mUploadStats.size = partialUploadResult.getSize();
            mUploadStats.duration = partialUploadResult.getDuration();
            mUploadStats.url = partialUploadResult.getUrl();
            mUploadStats.multithreaded = partialUploadResult.getMultithreaded();

            if (mListener != null) {
                mListener.uploadTestUpdate(mUploadStats);
            }
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's finished calculating
     * the upload test results.
     */
    public void uploadTaskComplete(UploadTestResult uploadResult) {
        mResults.setUploadTestResult(uploadResult);

        mUploadStats.technologyTypeString = uploadResult.getTechnology();
        mUploadStats.technologyType = uploadResult.getTechnologyType();
        mUploadStats.speedAvg = uploadResult.getAvgSpeed();
        mUploadStats.speedMax = uploadResult.getMaxSpeed();
        mUploadStats.size = uploadResult.getSize();
        mUploadStats.duration = uploadResult.getDuration();
        mUploadStats.url = uploadResult.getUrl();
        mUploadStats.multithreaded = uploadResult.getMultithreaded();
        mUploadStats.speedSamples = uploadResult.getJsonSpeedSamples();

        if (mListener != null) {
            // A copy is passed so later changes to mUploadStats do not reach the listener's
            // object.
            mListener.uploadTestFinished(new SpeedTestStats(mUploadStats));
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when an error occurs trying
     * to run the upload part of the test.  This is when we should
     * report an error to the listener.
     */
    public void uploadTaskError(Exception e, UploadTestResult uploadResult) {
        mResults.setUploadTestResult(uploadResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if (mListener != null) {
            String errorString = "Network Error";

            // Same mapping as the download error: only a code above 0 and inside the upload
            // table's length replaces "Network Error".
            if (uploadResult != null
                    && uploadResult.getErrorCode() > 0
                    && uploadResult.getErrorCode() < UploadTestTask.ERROR_DESCRIPTIONS.length) {
                errorString = DownloadTestTask.ERROR_DESCRIPTIONS[uploadResult
                        .getErrorCode()];
            }

            if (mListener instanceof SpeedTestManagerListerner2) {
                ((SpeedTestManagerListerner2) mListener).testError(uploadResult, errorString);
            } else {
                mListener.testError(errorString);
            }
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when the upload test
     * times out.
     */
    public void uploadTaskTimedOut(UploadTestResult uploadResult) {
        mResults.setUploadTestResult(uploadResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        String errorString = "Network Timeout";

        if (mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2) mListener).testError(uploadResult, errorString);
        } else {
            mListener.testError(errorString);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's about to start
     * running the ping test
     */
    public void pingTaskStarted() {
        if (mListener != null) {
            mListener.pingTestStarted(mTestConfig.getPingUrl());
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it has updated ping results,
     * which are passed on to the listener.
     */
    public void pingTaskProgressUpdated(PingTestResult partialPingResult) {
        // The listener is notified even when the partial result is null, with the last stored ping
        // time (0 at the start of a run).
        if (partialPingResult != null && partialPingResult instanceof PingTestResult) {
            mPingSpeed = partialPingResult.getPingTime();
            mPingJitter = partialPingResult.getJitter();
            mPingUrl = partialPingResult.getUrl();
        }

        if (mListener != null) {
            mListener.pingTestUpdate(mPingSpeed);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when it's finished calculating
     * test results for the ping portion of the test.
     */
    public void pingTaskComplete(PingTestResult pingResult) {
        // Stores the final ping time, jitter and reported URL, which speedTestTaskFinished later
        // passes on.
        mResults.setPingTestResult(pingResult);

        mPingSpeed = pingResult.getPingTime();
        mPingJitter = pingResult.getJitter();
        mPingUrl = pingResult.getUrl();

        if (mListener != null) {
            mListener.pingTestFinished(mPingSpeed, mPingJitter, mPingUrl);
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when an error occurs
     * during the ping test.
     * This means we have to report an error to the listener.
     */
    public void pingTaskError(Exception e, PingTestResult pingResult) {
        // Always reports the fixed "Network Error" text; the result's own error code is not
        // consulted here.
        mResults.setPingTestResult(pingResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if (mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2) mListener).testError(pingResult, "Network Error");
        } else {
            mListener.testError("Network Error");
        }
    }

    /**
     * Called by the {@link SpeedTestTask} when the ping
     * test times out.
     */
    public void pingTaskTimedOut(PingTestResult pingResult) {
        // Ping timeouts follow the same stop-then-report path as ping errors, with "Network
        // Timeout" as the text.
        mResults.setPingTestResult(pingResult);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if (mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2) mListener).testError(pingResult, "Network Timeout");
        } else {
            mListener.testError("Network Timeout");
        }
    }

    /**
     * Callback by the {@link SpeedTestTask} when it's reported
     * the full results of the speed test.
     */
    @Override
    public void speedTestTaskFinished() {
        // Stops first so the listener sees isSpeedTestRunning() false; the stats are copied so the
        // listener's objects are detached from the manager's fields.
        stopSpeedTest();

        if (mListener != null) {
            // Ensure we use a new object here
            mListener.speedTestFinished(new SpeedTestStats(mDownloadStats),
                    new SpeedTestStats(mUploadStats), mPingSpeed, mPingJitter,
                    mPingUrl);
        }
    }

    /**
     * Not used here
     */
    @Override
    public void taskStarted(TestTask task) {
    }

    /**
     * Not used here
     */
    @Override
    public void taskProgressUpdated(TestTask task, TestResult update) {
    }

    /**
     * Not used here
     */
    @Override
    public void taskComplete(TestTask task, TestResult results) {
    }

    /**
     * Not used here
     */
    @Override
    public void taskError(TestTask task, Exception e, TestResult result) {
    }

    /**
     * Not used here
     */
    @Override
    public void taskTimedOut(TestTask task, TestResult result) {
    }

    /**
     * Not used here
     */
    @Override
    public void registerTestPoint(String checkPointName) {
    }

    /**
     * Returns null when there is no collector, for example a cleared weak reference, or when the
     * collector has no MiniTracker.
     */
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        DataCollector dataCollector = getDataCollector();
        if (dataCollector != null) {
            MiniTracker miniTracker = dataCollector.getMiniTracker();
            if (miniTracker != null) {
                return miniTracker.getLatestPoint();
            }
        }

        return null;
    }
}
