/*
 * Runs a network speed test for a Cordova caller and reports progress and results through one kept
 * callback. startTest checks for a data connection, resets every stored result, keeps the screen
 * on and starts a SpeedTestManager. The manager then calls the listener methods below for setup
 * and for the ping, download and upload phases, and each sends a JSON status to the same callback.
 * Finished phases also store their values in fields, which reportCurrentState writes into a
 * DataCollection snapshot that is queued as an event. A test ends in speedTestFinished or
 * testError, and both go through stopTest, which clears the screen flag and shuts down the system
 * listener and location refresh.
 */
package com.bralatro.cordova.plugin.aptus;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.WindowManager;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.DataCollectorSystemListener;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListerner2;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestPlugin implements SpeedTestManagerListerner2, BralatroLocationManagerListener {

    /**
     * Passed to startSpeedTest on every start, so each test gets the same limit.
     */
    private static final int SPEED_TEST_TIMEOUT_MS = 15000;
    private Context context;
    /**
     * Set only when a test really starts. A rejected start answers its own callback and leaves
     * this one in place, so the running test keeps receiving its statuses.
     */
    private CallbackContext callbackContext = null;
    private SpeedTestManager speedTestManager = null;
    /**
     * Held weakly so the plugin does not keep the Activity alive. Each use reads it again and
     * skips the work when it returns null.
     */
    private WeakReference<Activity> activityRef;

    private DataCollector dataCollector;
    private DataCollectorSystemListener systemListener;

    /**
     * Set by stopTest and cleared on each start. speedTestFinished sends its summary only while
     * this is false, so a test already ended by testError or stopTest does not also report
     * finished.
     */
    private boolean stopped = false;

    /**
     * Results of the last finished download phase. They stay zero until downloadTestFinished fills
     * them, and both the final summary and reportCurrentState read them.
     */
    private long downloadAvgSpeed = 0;
    private long downloadMaxSpeed = 0;
    private long downloadSize = 0;
    private long downloadDuration = 0;
    /**
     * Updated only from download stats. reportCurrentState maps it to the network_type and
     * mobile_data_subtype strings.
     */
    private int technologyType = 0;
    private String downloadUrl;
    private boolean downloadMultithreaded = false;

    /**
     * Results of the last finished upload phase, zero until uploadTestFinished fills them.
     */
    private long uploadAvgSpeed = 0;
    private long uploadMaxSpeed = 0;
    private long uploadSize = 0;
    private long uploadDuration = 0;
    private String uploadUrl;

    /**
     * Whole-number ping results, truncated from the doubles passed to pingTestFinished.
     */
    private long pingTime = 0;
    private long pingJitter = 0;
    private String pingUrl;

    /**
     * Every phase starts at index 5 of ERROR_CODES. A phase that starts switches to index 0, and
     * testError can then replace it with the index taken from the failing result.
     */
    private String downloadErrorCode = SpeedTestManager.ERROR_CODES[5];
    private String uploadErrorCode = SpeedTestManager.ERROR_CODES[5];
    private String pingErrorCode = SpeedTestManager.ERROR_CODES[5];

    /**
     * Stay null until the matching phase finishes. reportCurrentState stores them only when they
     * are non-null.
     */
    private JSONArray downloadSamples = null;
    private JSONArray uploadSamples = null;

    private BralatroLocationManager locationManager;

    /**
     * Builds the collector, a system listener that shares it, and a location manager that reports
     * back to this object. Nothing is measured until startTest.
     */
    public SpeedTestPlugin(Context context) {
        this.context = context;
        dataCollector = new DataCollector(context);
        systemListener = new DataCollectorSystemListener(context, dataCollector);
        locationManager = new BralatroLocationManager(context);
        locationManager.setListener(this);
    }

    /**
     * Has three outcomes: no data connection, a test already running, or a new test started. The
     * two refusals send ERROR results without keepCallback, so Cordova closes that caller's
     * callback. A start first answers with an OK "init" status.
     */
    void startTest(Activity activity, CallbackContext callbackContext) {
        activityRef = new WeakReference<>(activity);
        if (BralatroNetworkTools.hasDataConnection(activity)) {
            // A second start while one is running is rejected without touching the stored results
            // or the callback of the running test.
            if (speedTestManager != null && speedTestManager.isSpeedTestRunning()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("status", "already_running");
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                            json.toString());
                    callbackContext.sendPluginResult(pluginResult);
                } catch (Exception e) {
                    BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
                }
            } else {
                this.callbackContext = callbackContext;
                // Only a test that starts keeps the screen on, as only such a test ends in stopTest.
                // Window flags must be changed on the UI thread. The Activity is read again through
                // the weak reference because it may be gone by the time this runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = activityRef.get();
                        if (activity != null) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                });
                // Paired with the shutdown in stopTest, which runs only when a manager exists.
                systemListener.init();
                startLocationRefresh();
                // Cleared before the manager starts, so its speedTestFinished call is not
                // suppressed by an earlier stop.
                stopped = false;
                // Set defaults again
                downloadErrorCode = SpeedTestManager.ERROR_CODES[5];
                uploadErrorCode = SpeedTestManager.ERROR_CODES[5];
                pingErrorCode = SpeedTestManager.ERROR_CODES[5];

                // Zeroed so a phase that never finishes reports 0 rather than the previous test's
                // value.
                downloadMaxSpeed = 0;
                downloadAvgSpeed = 0;
                uploadMaxSpeed = 0;
                uploadAvgSpeed = 0;
                pingJitter = 0;
                pingTime = 0;
                uploadSize = 0;
                downloadSize = 0;
                uploadDuration = 0;
                downloadDuration = 0;
                downloadSamples = null;
                uploadSamples = null;
                downloadMultithreaded = false;

                // Nulled so reportCurrentState leaves out the URL keys unless setupFinished or a
                // finish callback sets them.
                pingUrl = null;
                downloadUrl = null;
                uploadUrl = null;

                // A new manager is built on every start and replaces the previous one.
                speedTestManager = new SpeedTestManager(activity, this, dataCollector);
                speedTestManager.startSpeedTest(SPEED_TEST_TIMEOUT_MS);
                try {
                    JSONObject json = new JSONObject();
                    json.put("status", "init");
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                            json.toString());
                    // Keeping the callback lets every later status of this test reach the same
                    // JavaScript callback.
                    pluginResult.setKeepCallback(true);
                    this.callbackContext.sendPluginResult(pluginResult);
                } catch (Exception e) {
                    BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
                }
            }
        } else {
            // With no data connection nothing is started and no state is reset.
            try {
                JSONObject json = new JSONObject();
                json.put("status", "no_data_connection");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json.toString());
                callbackContext.sendPluginResult(pluginResult);
            } catch (Exception e) {
                BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
            }
        }
    }

    /**
     * Can run more than once per test: testError calls it and then calls reportCurrentState, which
     * calls it again. The screen flag is cleared on the UI thread, like the add in startTest.
     */
    void stopTest() {
        stopped = true;
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }

        // Without a manager there is nothing to stop, and the system listener and location refresh
        // were never started.
        if (speedTestManager != null) {
            speedTestManager.stopSpeedTest();
            systemListener.shutdown();
            stopLocationRefresh();
        }
    }

    //============================================================================

    /**
     * Starts refreshing the location.
     */
    private void startLocationRefresh() {
        if (locationManager != null) {
            // Arguments go to BralatroLocationManager unchanged; their meaning is defined by that
            // class.
            locationManager.refreshLocation(30000, 3);
        }
    }

    /**
     * Stops refreshing the location.
     */
    private void stopLocationRefresh() {
        if (locationManager != null) {
            locationManager.stopLocationRefresh();
        }
    }

    //============================================================================
    // BralatroLocationManagerListener methods
    //============================================================================

    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
        // Fixes go into the DataCollector, whose snapshot reportCurrentState uses.
        if (dataCollector != null) dataCollector.callbackLocationChanged(location);
    }

    /**
     * A timeout is ignored, and the refresh is not restarted here.
     */
    @Override
    public void locationManagerTimedOut(BralatroLocationManager locationManager) {
    }

    /**
     * Any provider change, enabled or disabled, restarts the refresh with the same arguments as
     * startTest.
     */
    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String s, boolean b) {
        startLocationRefresh();
    }

    //============================================================================
    // SpeedTestManagerListerner2 methods
    //============================================================================

    @Override
    public void setupStarted(String id) {}

    @Override
    public void setupFinished(String id, String serverName, String downloadUrl, String uploadUrl, String pingUrl, String testId) {
        try {
            // We are only interested in a subset of the urls
            this.uploadUrl = uploadUrl;
            this.downloadUrl = downloadUrl;
            this.pingUrl = pingUrl;

            JSONObject json = new JSONObject();
            json.put("status", "started");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            // The "started" status is sent only after the URLs are stored.
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroTools.logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void downloadTestStarted(String url) {
        try {
            // Once the phase has started, the default index 5 gives way to index 0.
            downloadErrorCode = SpeedTestManager.ERROR_CODES[0];

            JSONObject json = new JSONObject();
            json.put("status", "download_started");
            json.put("url", url);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void downloadTestUpdate(SpeedTestStats stats) {
        try {
            technologyType = stats.technologyType;

            long speedAvg;
            long speedMax;
            // For technology types 1 and 2 the speed is computed here from size and duration
            if (stats.technologyType == 2 || stats.technologyType == 1)
            {
                // Speed is size divided by duration/1000.0, and durations below 1000 give 0. For
                // example, size 5,000,000 and duration 2,500 give 5,000,000 / 2.5 = 2,000,000, and
                // duration 800 gives 0. The maximum is set equal to the average.
                speedAvg = stats.duration < 1000L ? 0 : (long) (stats.size / (double) (stats.duration/1000.0));
                speedMax = speedAvg;
            }
            else
            {
                speedAvg = stats.speedAvg;
                speedMax = stats.speedMax;
            }

            // Progress values are only sent to the caller. They are not stored, so reports use
            // only finished values.
            JSONObject json = new JSONObject();
            json.put("status", "download_progress");
            json.put("elapsed", stats.duration);
            json.put("transferred", stats.size);
            json.put("speed", speedAvg);
            json.put("speed_max", speedMax);
            json.put("url", stats.url);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void downloadTestFinished(SpeedTestStats stats) {
        try {
            // For technology types 1 and 2 the speed is computed here from size and duration
            if (stats.technologyType == 2 || stats.technologyType == 1)
            {
                // Same formula as the progress update. The division is done in double and cast to
                // long afterwards, so fractions are dropped.
                downloadAvgSpeed = (long) (stats.duration < 1000 ? 0 : stats.size / (double) (stats.duration/1000.0));
                downloadMaxSpeed = downloadAvgSpeed;
            }
            else
            {
                downloadAvgSpeed = stats.speedAvg;
                downloadMaxSpeed = stats.speedMax;
            }
            // The URL and multithread flag come from the finished stats and replace the URL stored
            // at setup.
            downloadDuration = stats.duration;
            downloadSize = stats.size;
            technologyType = stats.technologyType;
            downloadUrl = stats.url;
            downloadMultithreaded = stats.multithreaded;
            downloadSamples = stats.speedSamples;

            JSONObject json = new JSONObject();
            json.put("status", "download_finished");
            json.put("elapsed", downloadDuration);
            json.put("transferred", downloadSize);
            json.put("speed", downloadAvgSpeed);
            json.put("speed_max", downloadMaxSpeed);
            json.put("url", downloadUrl);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void uploadTestStarted(String url) {
        try {
            // Switches from the default index 5 to index 0 once the upload phase starts.
            uploadErrorCode = SpeedTestManager.ERROR_CODES[0];

            JSONObject json = new JSONObject();
            json.put("status", "upload_started");
            json.put("url", url);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void uploadTestUpdate(SpeedTestStats stats) {
        try {
            long speedAvg;
            long speedMax;

            // For technology types 1 and 2 the speed is computed here from size and duration
            if (stats.technologyType == 2 || stats.technologyType == 1)
            {
                // Upload progress uses the same formula. Unlike the download update, it does not
                // change technologyType.
                speedAvg = (long) (stats.duration < 1000 ? 0 : stats.size / (double) (stats.duration/1000.0));
                speedMax = speedAvg;
            }
            else
            {
                speedAvg = stats.speedAvg;
                speedMax = stats.speedMax;
            }

            JSONObject json = new JSONObject();
            json.put("status", "upload_progress");
            json.put("elapsed", stats.duration);
            json.put("transferred", stats.size);
            json.put("speed", speedAvg);
            json.put("speed_max", speedMax);
            json.put("url", stats.url);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void uploadTestFinished(SpeedTestStats stats) {
        try {
            // For technology types 1 and 2 the speed is computed here from size and duration
            if (stats.technologyType == 2 || stats.technologyType == 1)
            {
                // Stored speed for types 1 and 2 is size per duration/1000.0. For example,
                // 3,000,000 over 1,500 gives 2,000,000, and under 1000 it gives 0.
                uploadAvgSpeed = (long) (stats.duration < 1000 ? 0 : stats.size / (double) (stats.duration/1000.0));
                uploadMaxSpeed = uploadAvgSpeed;
            }
            else
            {
                uploadAvgSpeed = stats.speedAvg;
                uploadMaxSpeed = stats.speedMax;
            }

            uploadSize = stats.size;
            uploadDuration = stats.duration;
            uploadUrl = stats.url;
            uploadSamples = stats.speedSamples;

            JSONObject json = new JSONObject();
            json.put("status", "upload_finished");
            json.put("elapsed", uploadDuration);
            json.put("transferred", uploadSize);
            json.put("speed", uploadAvgSpeed);
            json.put("speed_max", uploadMaxSpeed);
            json.put("url", uploadUrl);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void pingTestStarted(String url) {
        try {
            // Switches from the default index 5 to index 0 once the ping phase starts.
            pingErrorCode = SpeedTestManager.ERROR_CODES[0];

            JSONObject json = new JSONObject();
            json.put("status", "ping_started");
            json.put("url", url);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void pingTestUpdate(double ping) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", "ping_progress");
            // The raw double is sent. Only the finished values are truncated.
            json.put("time", ping);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void pingTestFinished(double ping, double jitter, String url) {
        try {
            // The cast truncates toward zero, so 23.9 becomes 23 and a jitter of 0.7 becomes 0.
            pingTime = (long) ping;
            pingJitter = (long) jitter;
            pingUrl = url;

            JSONObject json = new JSONObject();
            json.put("status", "ping_finished");
            json.put("time", pingTime);
            json.put("jitter", pingJitter);
            json.put("url", pingUrl);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    @Override
    public void testError(String message) {
        // Without a TestResult no error code changes, so each phase keeps index 0 or 5.
        testError(null, message);
    }

    /**
     * Maps the failure to its phase by the result's class, then stops, reports and sends an ERROR
     * "network_error" without keepCallback, which ends the callback. An error code outside
     * ERROR_CODES throws, and the catch then skips the stop, the report and the message.
     */
    @Override
    public void testError(TestResult testResult, String error) {
        try {
            if (testResult != null) {
                if (testResult instanceof UploadTestResult) {
                    uploadErrorCode = SpeedTestManager.ERROR_CODES[testResult.getErrorCode()];
                } else if (testResult instanceof DownloadTestResult) {
                    downloadErrorCode = SpeedTestManager.ERROR_CODES[testResult.getErrorCode()];
                } else if (testResult instanceof PingTestResult) {
                    pingErrorCode = SpeedTestManager.ERROR_CODES[testResult.getErrorCode()];
                }
            }

            // Setting stopped here means a later speedTestFinished sends no second summary.
            stopTest();
            reportCurrentState();

            JSONObject json = new JSONObject();
            json.put("status", "network_error");
            json.put("message", error);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json.toString());
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
        }
    }

    /**
     * All parameters are ignored. The summary is built only from the fields filled by the finish
     * callbacks.
     */
    @Override
    public void speedTestFinished(SpeedTestStats skipped1, SpeedTestStats skipped2, long duration, long transferred, String skipped3) {
        // False only if neither stopTest nor testError has run since the start.
        if (!stopped) {
            reportCurrentState();
            try {
                JSONObject json = new JSONObject();
                json.put("status", "finished");

                JSONObject downloadJson = new JSONObject();
                downloadJson.put("url", downloadUrl);
                downloadJson.put("transferred", downloadSize);
                downloadJson.put("duration", downloadDuration);
                downloadJson.put("speed", downloadAvgSpeed);
                downloadJson.put("speed_max", downloadMaxSpeed);

                JSONObject uploadJson = new JSONObject();
                uploadJson.put("url", uploadUrl);
                uploadJson.put("transferred", uploadSize);
                uploadJson.put("duration", uploadDuration);
                uploadJson.put("speed", uploadAvgSpeed);
                uploadJson.put("speed_max", uploadMaxSpeed);

                JSONObject pingJson = new JSONObject();
                pingJson.put("url", pingUrl);
                pingJson.put("time", pingTime);
                pingJson.put("jitter", pingJitter);

                json.put("download", downloadJson);
                json.put("upload", uploadJson);
                json.put("ping", pingJson);

                // Sent without keepCallback, so this is the last result the callback receives.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
                callbackContext.sendPluginResult(pluginResult);
            } catch (Exception e) {
                BralatroLogger.getInstance().logException("AptusCordovaPlugin", e);
            }
        }
    }

    /**
     * Stores all the measurements taken as an event in the queue.
     */
    private void reportCurrentState() {
        // The snapshot is taken before stopTest shuts down the system listener and location
        // refresh.
        DataCollection dc = dataCollector.getCurrentStateSnapshot();

        // Every report also ends the test, including when it is reached from speedTestFinished.
        stopTest();

        // The (int) casts keep only the low 32 bits, so a value above 2,147,483,647 is stored
        // wrapped.
        dc.putInt("download_avg", (int) downloadAvgSpeed);
        dc.putInt("download_max", (int) downloadMaxSpeed);
        dc.putInt("download_size", (int) downloadSize);
        dc.putInt("download_duration", (int) downloadDuration);
        if (downloadErrorCode != null) {
            dc.putString("download_error_code", downloadErrorCode);
        }

        dc.putInt("upload_avg", (int) uploadAvgSpeed);
        dc.putInt("upload_max", (int) uploadMaxSpeed);
        dc.putInt("upload_size", (int) uploadSize);
        dc.putInt("upload_duration", (int) uploadDuration);
        if (uploadErrorCode != null) {
            dc.putString("upload_error_code", uploadErrorCode);
        }

        dc.putInt("data_ping_time", (int) pingTime);
        dc.putInt("data_ping_jitter", (int) pingJitter);

        // URLs
        if (downloadUrl != null) {
            dc.putString("download_url", downloadUrl);
        }
        if (uploadUrl != null) {
            dc.putString("upload_url", uploadUrl);
        }
        if (pingUrl != null) {
            dc.putString("data_ping_url", pingUrl);
        }
        if (pingErrorCode != null) {
            dc.putString("ping_error_code", pingErrorCode);
        }
        dc.putBoolean("download_multithreaded", downloadMultithreaded);

        if (downloadSamples != null) {
            dc.putString("json_data_download_points", downloadSamples.toString());
        }

        if (uploadSamples != null) {
            dc.putString("json_data_upload_points", uploadSamples.toString());
        }

        // Both keys get the same string, mapped from the last technology type seen in download
        // stats.
        dc.putString("network_type", DataCollectorStrings.getNetworkTypeString(technologyType));
        dc.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(technologyType));

        // set event type
        dc.setEventType(5, 10);

        //Store the dc-object into the queue
        EventQueue queue = EventQueue.getInstance(context);
        // The event is added and then the queue is saved through the same context.
        queue.add(context, dc);
        queue.saveQueue(context);

        // Both services start only after the event has been queued and saved.
        Aptus.startHttpService(context);
        Aptus.startRemoteSettingsService(context);
    }
}
