/*
 * Runs a parsed test script one step at a time, turns each step's result into a queued
 * data-collection event, and starts over or stops when the list runs out. A call to start parses
 * the script into an ordered list, and doNextTask takes the step at mCurrentTestIndex, advances
 * the index and hands the step to a matching task object. The task reports back through the
 * TestTaskListener callbacks, which post the next doNextTask call to the main looper, sometimes
 * after a delay. Once the list is used up, doNextTask queues a group event holding the uids of
 * this run's events and posts restart, which either calls start again or marks the manager
 * stopped. A scheduled instance also stores the script text, the step index and the result uids in
 * the default SharedPreferences, so that a later start with resume set can continue from a stored
 * WaitUntil step. Every listener callback is posted to the main looper rather than called on the
 * reporting thread.
 */
package com.bralatro.mcc.api.scriptprocessor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.parser.ScriptProcessorXmlParser;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitUntil;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiOffTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiRestoreTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitUntilTask;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for every task it starts, so each running task reports back here.
 * mCurrentTestIndex always points at the next step to run, which is why the running step is read
 * everywhere as mCurrentTestIndex - 1.
 */
public class ScriptProcessorManager implements TestTaskListener {

    // Constants
    private final static String CURRENT_TEST_SCRIPT_PREF = "scriptprocessor_test_script";
    /**
     * Holds the list index to resume from. For a WaitUntil step it is written as the WaitUntil's
     * own index, so a resume enters that wait again rather than skipping past it.
     */
    private final static String CURRENT_TEST_INDEX_PREF = "scriptprocessor_test_index";

    /**
     * Values for mSavedWifiState. Only WIFI_STATE_ON causes a WifiRestoreTest step to turn Wi-Fi
     * back on.
     */
    private static final int WIFI_STATE_NOCHANGE = 0;
    private static final int WIFI_STATE_ON = 1;

    /**
     * Preference key for the result uids, stored as one comma-joined string that the constructor
     * splits again.
     */
    private static final String CURRENT_TEST_RESULT_UIDS = "scriptprocessor_test_result_uids";
    /**
     * Action of the broadcast that the WaitUntil alarm sends. mWaitUntilBroadcastReceiver listens
     * for it, and cancelWaitUntilTask builds the same intent so that its cancel matches the
     * pending alarm.
     */
    public static final String WAIT_UNTIL_FINISHED_ACTION = "com.bralatro.mcc.api.scriptprocessor.WAIT_UNTIL_FINISHED_ACTION";
    /**
     * Sent as a local broadcast each time doNextTask creates a task object. Steps that have no
     * task object do not send it.
     */
    public static final String TASK_STARTED_ACTION = "com.bralatro.mcc.api.scriptprocessor.TASK_STARTED_ACTION";

    // Members
    private ArrayList<BaseTest> mCurrentTestList;
    /**
     * Null while the step has no task object, for example a Wi-Fi step or an unknown type. The
     * callbacks compare the reporting task with this field by identity, so a task that is no
     * longer current is logged but does not move the script forward.
     */
    private TestTask mCurrentTestTask;
    private BaseTest mCurrentTest;
    /**
     * One entry per finished step, in order. An entry can be null because a WaitUntil step
     * finishes with a null result.
     */
    private ArrayList<TestResult> mCurrentTestResults;
    /**
     * Uids of the events queued by this run. They are gathered into the group event at the end of
     * the run, and in scheduled mode they are saved after every result.
     */
    private ArrayList<String> mCurrentTestResultUids;
    private boolean mIsRunning = false;
    private MccService mService;
    private String mQuestId;
    private boolean mQuestDebug;
    private boolean mIsScheduledScriptProcessorManager = false;
    private String mCurrentTestXml = null;
    /**
     * Index of the next step, not of the running one. doNextTask reads the step and
     * post-increments this field in one expression.
     */
    private int mCurrentTestIndex = 0;
    /**
     * Set by forceRestart while a step other than a wait is running. The next doNextTask then ends
     * the run instead of taking another step.
     */
    private boolean mForceRestartAfterTaskCompletion = false;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * When true, restart starts the script again from the settings. When false, restart only marks
     * the manager stopped.
     */
    private boolean mAutoRepeat = true;
    private ScriptProcessorManagerListener mListener = null;

    /**
     * Set to WIFI_STATE_ON only when a WifiOffTest step finds Wi-Fi enabled. WifiRestoreTest reads
     * it to decide whether to switch Wi-Fi back on.
     */
    private int mSavedWifiState = WIFI_STATE_NOCHANGE;

    /**
     * Receives the alarm broadcast that marks the end of a WaitUntil wait. The taskComplete call
     * is posted to the main looper, and there mCurrentTestTask is passed as the task, so the
     * identity check in taskComplete passes. The result is null, so the step adds a null entry to
     * the results and queues no event.
     */
    private BroadcastReceiver mWaitUntilBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    taskComplete(mCurrentTestTask, null);
                }
            });
        }
    };

    /**
     * scheduledScriptProcessor selects scheduled mode. That mode turns on the roaming checks, the
     * stored resume index, the WaitUntil requirement and the uid persistence.
     */
    public ScriptProcessorManager(MccService service, boolean autoRepeat, boolean scheduledScriptProcessor) {
        mService = service;
        mAutoRepeat = autoRepeat;
        mIsScheduledScriptProcessorManager = scheduledScriptProcessor;

        mCurrentTestResultUids = new ArrayList<String>();

        // Only a scheduled instance reloads uids saved by an earlier process, so a run interrupted
        // part-way can still put all of its events in one group. For example, a stored "a,b" gives
        // the list [a, b].
        if (mIsScheduledScriptProcessorManager) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);
            String currentJsonUidQueue = pref.getString(CURRENT_TEST_RESULT_UIDS, "");
            // An empty stored string is skipped, because splitting "" would produce one empty uid.
            if (currentJsonUidQueue.length() > 0) {
                String[] uids = currentJsonUidQueue.split(",");
                for (String uid : uids) {
                    mCurrentTestResultUids.add(uid);
                }
            }
        }
    }

    /**
     * The listener is always called from a Runnable posted to the main looper, never directly.
     */
    public void setListener(ScriptProcessorManagerListener listener) {
        mListener = listener;
    }

    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Called when a run ends or is ended early. The listener receives the results of the run that
     * just finished; the reference is captured before start replaces mCurrentTestResults, so the
     * posted Runnable holds the old list and not the new empty one.
     */
    public synchronized void restart() {
        // scriptComplete is only sent if the manager thinks a run was in progress, so a restart
        // that follows a stopped state does not report an empty run.
        if (mListener != null && mIsRunning) {
            final ArrayList<TestResult> finishedResults = mCurrentTestResults;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.scriptComplete(finishedResults);
                }
            });
        }

        if (mAutoRepeat) {
            BralatroTools.log(this.getClass().getName(), "Script complete, restarting ...");
            // resume is false and testXml is null, so the script is read again from the settings
            // and runs from its first step. The mCurrentTestIndex == 0 check in start then begins
            // a new uid list.
            start(false, null);
        } else {
            mIsRunning = false;
            BralatroTools.log(this.getClass().getName(), "Script complete, stopping.");
        }

    }

    /**
     * With a null testXml the scheduled script is read from MccServiceSettings and becomes
     * mCurrentTestXml. A script passed in is run without replacing mCurrentTestXml. resume only
     * has an effect in scheduled mode, and only when the stored script text is exactly the same as
     * this one.
     */
    public synchronized void start(boolean resume, String testXml) {
        try {
            // Only a script loaded from the settings replaces the current script
            if (testXml == null) {
                testXml = MccServiceSettings.getScheduledTestScript(mService);
                mCurrentTestXml = testXml;
            }

            // Should we run any tests?
            if (mIsScheduledScriptProcessorManager && MccServiceSettings.isUserRoaming(mService)) {
                BralatroTools.log(this.getClass().getName(), "User is roaming, not starting background script");

                // Reset for next attempt (hopefully at home)
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);
                SharedPreferences.Editor editor = pref.edit();
                // Both keys are cleared, so the next start with resume set finds no stored script
                // and begins at step 0.
                editor.remove(CURRENT_TEST_SCRIPT_PREF);
                editor.remove(CURRENT_TEST_INDEX_PREF);
                editor.commit();

                // Stop the processor
                mCurrentTestList = null;
                mIsRunning = false;
            } else if (testXml == null || testXml.length() <= 0) {
                // A null or empty script is the normal way for the manager to stop. The wake lock
                // is released here because no step will release it later.
                mIsRunning = false;

                releaseWakeLock();

                if (mIsScheduledScriptProcessorManager) {
                    // Reset for next attempt
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove(CURRENT_TEST_SCRIPT_PREF);
                    editor.remove(CURRENT_TEST_INDEX_PREF);
                    editor.commit();
                }

            } else {

                // Load the xml into a series of test objects
                BralatroTools.log(this.getClass().getName(), "Parsing test script ...");
                // Logs the whole script text, which can be long.
                BralatroTools.log(this.getClass().getName(), testXml);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);

                ScriptProcessorXmlParser parser = new ScriptProcessorXmlParser();
                // Because the parser returns a TreeSet, the steps come out in the set's sort order
                // rather than in text order, and steps that compare as equal are kept only once.
                TreeSet<BaseTest> tests = parser.parse(testXml);

                // Do we have any tests?
                boolean hasWaitUntilTest = false;
                // The loop stops at the first WaitUntil found. Only the scheduled-mode check below
                // uses the flag.
                for (BaseTest t : tests) {
                    if (t instanceof WaitUntil) {
                        hasWaitUntilTest = true;
                        break;
                    }
                }

                // An empty parse result stops the manager without starting a run, and in scheduled
                // mode it also clears the stored resume state.
                if (tests.size() == 0) {
                    BralatroTools.log(this.getClass().getName(), "Script contains no tests!");
                    mCurrentTestList = null;
                    mIsRunning = false;

                    if (mIsScheduledScriptProcessorManager) {
                        // Reset for next attempt (hopefully at home)
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove(CURRENT_TEST_SCRIPT_PREF);
                        editor.remove(CURRENT_TEST_INDEX_PREF);
                        editor.commit();
                    }

                } else if (mIsScheduledScriptProcessorManager && !hasWaitUntilTest) {
                    // A scheduled script with no WaitUntil step is rejected as a whole, not run
                    // without one.
                    BralatroTools.log(this.getClass().getName(), "Scheduled test script contains no WaitUntil task, aborting!");
                    mCurrentTestList = null;
                    mIsRunning = false;

                    if (mIsScheduledScriptProcessorManager) {
                        // Reset for next attempt (hopefully at home)
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove(CURRENT_TEST_SCRIPT_PREF);
                        editor.remove(CURRENT_TEST_INDEX_PREF);
                        editor.commit();
                    }

                } else {
                    // The set is copied into a list so that doNextTask can read steps by index.
                    mCurrentTestList = new ArrayList<BaseTest>(tests);
                    // Each run gets a new results list. restart has already handed the previous
                    // list to the listener.
                    mCurrentTestResults = new ArrayList<TestResult>();
                    mCurrentTestIndex = 0;

                    if (mIsScheduledScriptProcessorManager) {

                        // If we are required to resume previous tests, check for any pending tests
                        // to carry out
                        if (resume) {
                            try {
                                // Defaults to 0 when nothing is stored. A stored index that is
                                // past the end of the list is not clamped here; doNextTask then
                                // treats the run as finished and restarts.
                                int testIndex = pref.getInt(CURRENT_TEST_INDEX_PREF, 0);
                                // We can only resume previously scheduled tests if the test script is the same
                                String lastScheduledTestScript = pref.getString(CURRENT_TEST_SCRIPT_PREF, "");
                                // Any change to the script text, even in whitespace, makes the
                                // stored index void, and the run starts at step 0.
                                if (lastScheduledTestScript.equals(testXml)) {
                                    BralatroTools.log(this.getClass().getName(), "Jumping to test index " + testIndex);
                                    mCurrentTestIndex = testIndex;
                                } else {
                                    BralatroTools.log(this.getClass().getName(), "Test script modified, starting from beginning.");
                                }
                            } catch (Exception ex) {
                                // Make sure we always continue
                            }
                        }

                        // Also, start this new script
                        SharedPreferences.Editor editor = pref.edit();
                        // Saved every time a scheduled script starts, so the next resume has a
                        // script to compare against and an index to continue from.
                        editor.putString(CURRENT_TEST_SCRIPT_PREF, testXml);
                        editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex);
                        editor.commit();
                    }

                    if (mListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted, so the listener may run after doNextTask below has
                                // already taken the first step.
                                mListener.scriptStarted(mCurrentTestList);
                            }
                        });
                    }

                    // Start a fresh uid list unless resuming part-way through a script
                    if (mCurrentTestIndex == 0) {
                        // On a resume with a non-zero index, the uids restored in the constructor
                        // are kept, so events from before and after the interruption end up in one
                        // group event.
                        mCurrentTestResultUids = new ArrayList<String>();
                    }

                    // Takes the first step at once, inside this synchronized call. Later steps
                    // come from callbacks posted to the main looper.
                    doNextTask();

                }
            }

        } catch (Exception ex) {
            // Any failure, such as a parse exception, leaves the manager stopped with no script
            // and no cached script text. Nothing is posted to try again.
            BralatroTools.logException(this.getClass().getName(), ex);

            mCurrentTestList = null;
            mCurrentTestXml = null;
            mIsRunning = false;

            releaseWakeLock();
        }
    }

    /**
     * Cancels the running task, the WaitUntil alarm and its receiver. The stored preferences and
     * mCurrentTestIndex are left as they are, so a later start with resume set can still pick up a
     * stored WaitUntil index.
     */
    public synchronized void shutdown() {
        try {
            mIsRunning = false;
            if (mCurrentTestTask != null) {
                mCurrentTestTask.cancel();
            }
            cancelWaitUntilTask();
            mCurrentTestXml = null;
            mCurrentTestList = null;
            releaseWakeLock();
        } catch (Exception ex) {
            // Fail gracefully
        }
    }

    /**
     * Only set when the script was read from the settings. It becomes null after shutdown or after
     * a failure in start.
     */
    public String getCurrentTestXml() {
        return mCurrentTestXml;
    }

    /**
     * Advances the script by one step. It ends the run when the list is used up, when forceRestart
     * asked for it, or, in scheduled mode, while roaming. Otherwise it chooses a task by the
     * step's runtime type and starts it. Steps that have no task object are done inline here and
     * move on after a fixed delay.
     */
    public synchronized void doNextTask() {
        try {

            // Should we run any tests?
            if (mIsScheduledScriptProcessorManager && MccServiceSettings.isUserRoaming(mService)) {
                // The force flag is cleared along with the roaming stop, so it cannot end a later
                // run. restart then calls start, which sees roaming again and stops the manager
                // when auto-repeat is on.
                mForceRestartAfterTaskCompletion = false;
                BralatroTools.log(this.getClass().getName(), "User is roaming, stopping background script");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                        restart();
                    }
                });
            } else {

                // Are we finished?
                if (mCurrentTestList == null || mCurrentTestList.size() <= mCurrentTestIndex || mForceRestartAfterTaskCompletion) {
                    // The run ends when there is no list, when the index has reached the size, or
                    // when forceRestart was requested. For example, a three-step list ends once
                    // the index reaches 3.
                    mForceRestartAfterTaskCompletion = false;
                    if (mIsRunning) {
                        // The group event is only queued while the manager is marked running.
                        // addCurrentTestResultUidsToQueue also does nothing unless this run
                        // recorded at least one result.
                        addCurrentTestResultUidsToQueue();
                    }
                    // restart is posted rather than called, because calling it directly would go
                    // back through start into doNextTask on the same stack. Posting lets this
                    // synchronized call return first.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            releaseWakeLock();
                            restart();
                        }
                    });
                } else {
                    mIsRunning = true;

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);

                    // The post-increment reads the step at the old index. With an index of 0, step
                    // 0 runs and the field becomes 1, which is why the log, the callbacks and
                    // getCurrentTestIndex all subtract one.
                    mCurrentTest = mCurrentTestList.get(mCurrentTestIndex++);
                    BralatroTools.log(this.getClass().getName(), "Starting " + (mCurrentTestIndex - 1) + ": " + mCurrentTest.toString());

                    if (mCurrentTest instanceof WaitTest) {
                        // Most step types take the wake lock before their task starts. The lock
                        // stays held until a later release, for example when the run ends or a
                        // step without a task runs.
                        obtainWakeLock();
                        mCurrentTestTask = new WaitTestTask(mCurrentTest, this);
                        mCurrentTestTask.start();

                    } else if (mCurrentTest instanceof WaitUntil) {
                        obtainWakeLock();
                        // The WaitUntilTask is never started and gets no listener. The alarm
                        // broadcast completes it through mWaitUntilBroadcastReceiver.
                        mCurrentTestTask = new WaitUntilTask(mCurrentTest);

                        if (mIsScheduledScriptProcessorManager) {
                            // Track the fact we are now waiting for something (in case the application
                            // is killed or restarted, so it does not start over)
                            SharedPreferences.Editor editor = pref.edit();
                            // Stores this WaitUntil's own index, one less than the advanced field.
                            // If the process is restarted during the wait, a resume runs this
                            // WaitUntil again, and its remaining duration is worked out afresh.
                            editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex - 1);
                            editor.commit();
                        }

                        // Given in milliseconds, as the log line below shows. A negative value
                        // means the target time has already passed.
                        long waitDuration = ((WaitUntil) mCurrentTest).getWaitUntilDuration();
                        Log.d(getClass().getName(), ((WaitUntil) mCurrentTest).getWaitUntilString());

                        if (waitDuration < 0) {
                            // Occurs if we are waiting until a time in the past, so end the script
                            mCurrentTestTask = null;
                            releaseWakeLock();
                            // shutdown ends the script without posting restart, so no further run
                            // starts until start is called again.
                            shutdown();
                            return;
                        } else {
                            BralatroTools.log(this.getClass().getName(), "Waiting for " + waitDuration + " ms (" + BralatroTools.ageToDigitString(waitDuration) + ")");

                            // Unregister the waitUntilBroadcastReceiver first in case we catch the
                            // intent whilst running the app in foreground
                            try {
                                // Unregisters first so that the receiver is never registered
                                // twice. The exception that comes when it was not registered is
                                // ignored.
                                mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
                            } catch (Exception ex) {
                                // Don't care
                            }
                            mService.registerReceiver(mWaitUntilBroadcastReceiver, new IntentFilter(WAIT_UNTIL_FINISHED_ACTION));

                            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                            Intent alarmIntent = new Intent(WAIT_UNTIL_FINISHED_ACTION);

                            // Request code 0 together with the same action gives the same
                            // PendingIntent identity that cancelWaitUntilTask builds, so both
                            // cancels reach this alarm.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(mService, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Clears any alarm from an earlier wait, so only one WaitUntil alarm
                            // is pending at a time.
                            am.cancel(pendingIntent);
                            // The alarm call is chosen by API level: setExactAndAllowWhileIdle
                            // from M on, so it can fire in Doze; setExact from KitKat on; plain
                            // set before that. The trigger is elapsed realtime plus the wait, so a
                            // 60000 ms wait fires one minute from now.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, waitDuration + SystemClock.elapsedRealtime(), pendingIntent);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, waitDuration + SystemClock.elapsedRealtime(), pendingIntent);
                            } else {
                                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, waitDuration + SystemClock.elapsedRealtime(), pendingIntent);
                            }

                            // The wake lock is not kept during the wait. The alarm type wakes the
                            // device when the wait ends.
                            releaseWakeLock();
                        }

                    } else if (mCurrentTest instanceof DownloadTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new DownloadTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();

                    } else if (mCurrentTest instanceof UploadTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new UploadTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();

                    } else if (mCurrentTest instanceof PingTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new PingTestTask(mCurrentTest, this);
                        mCurrentTestTask.start();

                    } else if (mCurrentTest instanceof SpeedTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new SpeedTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();

                    } else if (mCurrentTest instanceof SmsTest) {
                        // This branch does not take the wake lock, unlike the other task-starting
                        // branches.
                        mCurrentTestTask = new SmsTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();
                    } else if (mCurrentTest instanceof VideoDownloadTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new VideoDownloadTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();
                    } else if (mCurrentTest instanceof EmailTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new EmailTestTask(mCurrentTest, this);
                        mCurrentTestTask.start();
                    } else if (mCurrentTest instanceof WifiOffTest) {
                        obtainWakeLock();
                        // A Wi-Fi step has no task object, so it falls through to the five-second
                        // delayed advance below.
                        mCurrentTestTask = null;
                        // Both Wi-Fi permissions are required. Without them the step does nothing,
                        // but the script still moves on.
                        if ((BralatroTools.checkSelfPermission(mService, Manifest.permission.CHANGE_WIFI_STATE)
                                == PackageManager.PERMISSION_GRANTED) &&
                                (BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_WIFI_STATE)
                                        == PackageManager.PERMISSION_GRANTED)) {
                            WifiManager wifiManager = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
                            // The state is only recorded as on when Wi-Fi really was on, so a
                            // later restore does not switch on Wi-Fi that was already off before
                            // the script began.
                            if (wifiManager.isWifiEnabled()) {
                                // Remember that WiFi was on so it can be restored later
                                mSavedWifiState = WIFI_STATE_ON;
                                try {
                                    BralatroTools.log(this.getClass().getName(), "Turning WIFI OFF");
                                    wifiManager.setWifiEnabled(false);
                                } catch (Exception ex2) {
                                    // Don't care
                                }
                            }
                        }
                        releaseWakeLock();
                    } else if (mCurrentTest instanceof WifiRestoreTest) {
                        obtainWakeLock();
                        mCurrentTestTask = null;
                        if ((BralatroTools.checkSelfPermission(mService, Manifest.permission.CHANGE_WIFI_STATE)
                                == PackageManager.PERMISSION_GRANTED) &&
                                (BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_WIFI_STATE)
                                        == PackageManager.PERMISSION_GRANTED)) {
                            WifiManager wifiManager = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled()) {
                                // Wi-Fi is switched on only if it is off now and a WifiOffTest
                                // recorded it as on. In every other case the step changes nothing.
                                if (mSavedWifiState == WIFI_STATE_ON) {
                                    try {
                                        BralatroTools.log(this.getClass().getName(), "Restoring WIFI, turning back ON");
                                        wifiManager.setWifiEnabled(true);
                                    } catch (Exception ex2) {
                                        // Don't care
                                    }
                                }
                            }
                        }
                        releaseWakeLock();
                    } else if (mCurrentTest instanceof BrowserGroupTest) {
                        // This check comes before the BrowserTest check, so if either type extends
                        // the other, the group branch handles it.
                        obtainWakeLock();
                        mCurrentTestTask = new BrowserGroupTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();
                    } else if (mCurrentTest instanceof BrowserTest) {
                        obtainWakeLock();
                        mCurrentTestTask = new BrowserTestTask(mCurrentTest, this, mService);
                        mCurrentTestTask.start();
                    } else if( mCurrentTest instanceof CallTest ) {
                        obtainWakeLock();
                        mCurrentTestTask = new CallTestTask(mCurrentTest, this, mService );
                        mCurrentTestTask.start();
                    } else {
                        // A step type with no branch here is skipped, after the same five-second
                        // delay.
                        mCurrentTestTask = null;
                        releaseWakeLock();
                    }

                    if (mCurrentTestTask != null) {
                        // Only sent when a task object exists.
                        BralatroTools.sendLocalBroadcast(mService, new Intent(TASK_STARTED_ACTION));
                    } else {
                        // If the current test could not be started, we should wait a few seconds,
                        // then move onto the next
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Steps without a task still take five seconds before the next step. There
                        // is no test duration to pace them by.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doNextTask();
                            }
                        }, 5000);
                    }
                }
            }
        } catch (Exception ex) {
            // An exception here stops the manager, and no further step or restart is scheduled.
            BralatroTools.logException(this.getClass().getName(), ex);
            mIsRunning = false;
        }
    }

    /**
     * Returns -1 before the first step has run. While step 2 runs, the field is 3 and this returns
     * 2.
     */
    public synchronized int getCurrentTestIndex() {
        return mCurrentTestIndex - 1;
    }

    /**
     * Returns the manager's own list, so the caller sees any later replacement only by calling
     * again.
     */
    public synchronized ArrayList<BaseTest> getTests() {
        return mCurrentTestList;
    }

    public synchronized TestTask getCurrentTestTask() {
        return mCurrentTestTask;
    }

    public synchronized BaseTest getCurrentTest() {
        return mCurrentTest;
    }

    public synchronized ArrayList<TestResult> getTestResults() {
        return mCurrentTestResults;
    }

    /**
     * Test points reported by tasks are ignored.
     */
    @Override
    public void registerTestPoint(String testPoint) {
    }

    /**
     * The index is read when the posted Runnable runs, not when the task reported the start.
     */
    @Override
    public void taskStarted(final TestTask task) {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskStarted((mCurrentTestIndex - 1), task);
                }
            });
        }
    }

    /**
     * completedIndex is captured before anything else, so the listener gets the index of the step
     * that finished even if the step moves on first. A task that is no longer current only
     * releases the wake lock and is logged. The current task has its result recorded and queued,
     * and the next step is scheduled.
     */
    @Override
    public void taskComplete(final TestTask task, final TestResult result) {
        final int completedIndex = mCurrentTestIndex - 1;
        if (task != mCurrentTestTask) {
            releaseWakeLock();
            BralatroTools.logError(this.getClass().getName(),
                    "taskComplete: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "taskComplete: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            if (result != null) {
                BralatroTools.log(this.getClass().getName(), "results: " + (mCurrentTestIndex - 1) + ": " + result.toString());
            }
            mCurrentTestResults.add(result);

            queueTestResult(result);

            long taskDuration = task.getDuration();
            long taskRemainingTime = 0;
            // A step with a planned duration is padded out to that duration. A test duration of
            // 60000 with a task that took 15000 waits 45000 ms before the next step. A duration of
            // 0, or a task that took longer than planned, gives no wait.
            if ((task.getTest().getDuration() > 0) && taskDuration < task.getTest().getDuration()) {
                taskRemainingTime = task.getTest().getDuration() - taskDuration;
            }

            // Only preserve timings for a scheduled script
            if (!mIsScheduledScriptProcessorManager) {
                // Outside scheduled mode the next step is posted with no delay.
                taskRemainingTime = 0;
            }

            BralatroTools.log(this.getClass().getName(), "Starting next task in " + taskRemainingTime + " ms ...");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, taskRemainingTime);

        }
        // The listener hears about stale completions as well, using the captured index.
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskComplete(completedIndex, task, result);
                }
            });
        }
    }

    @Override
    public void taskError(final TestTask task, final Exception e, final TestResult taskResult) {
        final int failedIndex = mCurrentTestIndex - 1;
        if (task != mCurrentTestTask) {
            releaseWakeLock();
            BralatroTools.logError(this.getClass().getName(),
                    "taskError: Unexpected task error: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "taskError: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            // taskResult may be null, in which case a null entry is added and queueTestResult does
            // nothing.
            mCurrentTestResults.add(taskResult);

            queueTestResult(taskResult);

            long taskDuration = task.getDuration();
            long taskRemainingTime = 0;
            if ((task.getTest().getDuration() > 0) && taskDuration < task.getTest().getDuration()) {
                taskRemainingTime = task.getTest().getDuration() - taskDuration;
            }

            // Only preserve timings for a scheduled script
            if (!mIsScheduledScriptProcessorManager) {
                taskRemainingTime = 0;
            }

            BralatroTools.log(this.getClass().getName(), "Starting next task in " + taskRemainingTime + " ms ...");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, taskRemainingTime);

        }
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskError(failedIndex, task, e, taskResult);
                }
            });
        }
    }

    /**
     * Unlike completion and error, a timeout moves on straight away, with no padding to the test
     * duration.
     */
    @Override
    public void taskTimedOut(final TestTask task, final TestResult taskResult) {
        final int timedOutIndex = mCurrentTestIndex - 1;
        if (task != mCurrentTestTask) {
            releaseWakeLock();
            BralatroTools.logError(this.getClass().getName(), "taskTimedOut: Unexpected task timeout: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "taskTimedOut: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            mCurrentTestResults.add(taskResult);

            queueTestResult(taskResult);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            });
        }
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskTimedOut(timedOutIndex, task, taskResult);
                }
            });
        }
    }

    /**
     * Only forwards the preliminary result to the listener. Nothing is recorded or queued.
     */
    @Override
    public void taskProgressUpdated(final TestTask task, final TestResult preliminaryResult) {
        BralatroTools.log(this.getClass().getName(), "taskProgressUpdated");
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskProgressUpdated((mCurrentTestIndex - 1), task, preliminaryResult);
                }
            });
        }
    }

    /**
     * Turns a finished step's result into a snapshot DataCollection with its type's fields, adds
     * it to the EventQueue, saves the queue and records the event's uid. A null result, or a type
     * with no branch, queues nothing. Any exception is swallowed, so a faulty result is dropped
     * without stopping the script.
     */
    public synchronized void queueTestResult(TestResult taskResult) {
        if (taskResult != null) {

            try {
                // Convert the results into a DataCollection object
                if (taskResult instanceof SmsTestResult) {

                    SmsTestResult result = (SmsTestResult) taskResult;

                    long timestampSent = result.getSendTime();
                    long timeSmscDelivered = result.getSmscDeliveryTime();

                    // Every event starts from the service's current state snapshot, and the test's
                    // own fields are then written on top of it.
                    DataCollection sms_test = mService.getCurrentStateSnapshot();
                    sms_test.setEventType(11, 0);
                    sms_test.putString("json_sms_test_message", result.getMessage());
                    sms_test.putString("json_sms_test_originating_number", result.getNumber());
                    // A failure value above 0 selects a failure status. 3, 4 and 6 have their own
                    // status strings, and every other positive value gives "failed_sent". For
                    // example, a failure of 4 is stored as "failed_sent_radio_off".
                    if (result.getFailure() > 0) {
                        if (result.getFailure() == 3) {
                            sms_test.putString("json_sms_test_status", "failed_sent_no_service");
                        } else if (result.getFailure() == 4) {
                            sms_test.putString("json_sms_test_status", "failed_sent_radio_off");
                        } else if (result.getFailure() == 6) {
                            sms_test.putString("json_sms_test_status", "failed_test_timed_out");
                        } else {
                            sms_test.putString("json_sms_test_status", "failed_sent");
                        }
                    } else {
                        // Send and SMSC delivery times are only written when they are positive, so
                        // a missing time leaves the field out rather than storing 0.
                        if (timestampSent > 0) {
                            sms_test.putLong("json_sms_test_send_time", timestampSent);
                        }
                        if (timeSmscDelivered > 0) {
                            sms_test.putLong("json_sms_test_smsc_delivery_time", timeSmscDelivered);
                        }
                        sms_test.putString("json_sms_test_status", "success_sent");
                    }

                    EventQueue eventQueue = EventQueue.getInstance(mService);

                    eventQueue.add(mService, sms_test);
                    // The queue is saved right after each add, so the event is kept even if the
                    // process ends before the run finishes.
                    eventQueue.saveQueue(mService);

                    //Add UUID to list
                    addTestResultUid(sms_test.getUid());

                    // In scheduled mode the uid list is written after every result, so a restarted
                    // process can still build the group event.
                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }

                } else if (taskResult instanceof SpeedTestResult) {

                    SpeedTestResult result = (SpeedTestResult) taskResult;

                    // Any of the three sub-results may be null. Each section below writes zeros
                    // and a fallback error code for a null, failed or timed-out part.
                    DownloadTestResult dResult = result.getDownloadTestResult();
                    UploadTestResult uResult = result.getUploadTestResult();
                    PingTestResult pResult = result.getPingTestResult();

                    DataCollection dataCollection = mService.getCurrentStateSnapshot();

                    // Only capture download stats if we succeeded
                    if ((dResult != null) && (!dResult.isError()) && (!dResult.hasTimedOut())) {
                        // Stats
                        dataCollection.putInt("download_avg", (int) dResult.getAvgSpeed());
                        // Each value is narrowed to int by the cast before it is stored.
                        dataCollection.putInt("download_max", (int) dResult.getMaxSpeed());
                        dataCollection.putInt("download_size", (int) dResult.getSize());
                        dataCollection.putInt("download_duration", (int) dResult.getDuration());
                        if (dResult.hasSpeedSamples()) {
                            dataCollection.putString("json_data_download_points", dResult.getJsonSpeedSamples().toString());
                        }
                        // The error code is looked up in ERROR_CODES by the result's code, even on
                        // this success path.
                        dataCollection.putString("download_error_code", SpeedTestManager.ERROR_CODES[dResult.getErrorCode()]);

                        if (dResult.getTechnology() != null && dResult.getTechnology().length() > 0) {
                            // A non-empty technology reported by the download replaces the network
                            // type and mobile data subtype taken from the snapshot.
                            dataCollection.putString("network_type", dResult.getTechnology());
                            dataCollection.putString("mobile_data_subtype", dResult.getTechnology());
                        }

                    } else {
                        // Stats
                        dataCollection.putInt("download_avg", 0);
                        // A failed or missing download still writes every download field as 0, so
                        // the event always has the same keys.
                        dataCollection.putInt("download_max", 0);
                        dataCollection.putInt("download_size", 0);
                        dataCollection.putInt("download_duration", 0);
                        if (dResult != null) {
                            dataCollection.putString("download_error_code", SpeedTestManager.ERROR_CODES[dResult.getErrorCode()]);
                        } else {
                            // A missing download result falls back to entry 2 of ERROR_CODES.
                            dataCollection.putString("download_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    // Only capture upload stats if we succeeded
                    if ((uResult != null) && (!uResult.isError()) && (!uResult.hasTimedOut())) {
                        // Stats
                        dataCollection.putInt("upload_avg", (int) uResult.getAvgSpeed());
                        dataCollection.putInt("upload_max", (int) uResult.getMaxSpeed());
                        dataCollection.putInt("upload_size", (int) uResult.getSize());
                        dataCollection.putInt("upload_duration", (int) uResult.getDuration());
                        if (uResult.hasSpeedSamples()) {
                            dataCollection.putString("json_data_upload_points", uResult.getJsonSpeedSamples().toString());
                        }
                        dataCollection.putString("upload_error_code", SpeedTestManager.ERROR_CODES[uResult.getErrorCode()]);

                    } else {
                        // Stats
                        dataCollection.putInt("upload_avg", 0);
                        dataCollection.putInt("upload_max", 0);
                        dataCollection.putInt("upload_size", 0);
                        dataCollection.putInt("upload_duration", 0);
                        if (uResult != null) {
                            // The error code of a failed upload still comes from its own result
                            // when one exists.
                            dataCollection.putString("upload_error_code", SpeedTestManager.ERROR_CODES[uResult.getErrorCode()]);
                        } else {
                            dataCollection.putString("upload_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    // Only capture ping stats if we succeeded
                    if ((pResult != null) && (!pResult.isError()) && (!pResult.hasTimedOut())) {
                        // The ping time and jitter are narrowed to int, like the download and
                        // upload values.
                        dataCollection.putInt("data_ping_time", (int) pResult.getPingTime());
                        dataCollection.putInt("data_ping_jitter", (int) pResult.getJitter());
                        dataCollection.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pResult.getErrorCode()]);
                    } else {
                        dataCollection.putInt("data_ping_time", 0);
                        dataCollection.putInt("data_ping_jitter", 0);
                        if (pResult != null) {
                            dataCollection.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pResult.getErrorCode()]);
                        } else {
                            dataCollection.putString("ping_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    if (uResult != null) {
                        // The URLs are recorded whenever the sub-result exists, whether or not
                        // that part succeeded.
                        dataCollection.putString("upload_url", uResult.getUrl());
                    }

                    if (dResult != null) {
                        dataCollection.putString("download_url", dResult.getUrl());
                        dataCollection.putBoolean("download_multithreaded", dResult.getMultithreaded());
                    }

                    if (pResult != null) {
                        dataCollection.putString("data_ping_url", pResult.getUrl());
                    }

                    // The event type is set after the fields, just before the event is queued.
                    dataCollection.setEventType(5, 10);

                    EventQueue eventQueue = EventQueue.getInstance(mService);

                    eventQueue.add(mService, dataCollection);
                    eventQueue.saveQueue(mService);

                    addTestResultUid(dataCollection.getUid());

                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }

                } else if (taskResult instanceof VideoDownloadTestResult) {

                    VideoDownloadTestResult result = (VideoDownloadTestResult) taskResult;
                    DataCollection collection = mService.getCurrentStateSnapshot();
                    // The event type is set before the null check, but the event is only queued
                    // inside it.
                    collection.setEventType(14, 0);

                    //add video test results to DataCollection
                    if (result != null) {
                        // result cannot be null here, because the instanceof test above was true,
                        // so this block always runs.
                        collection.putString("json_video_test_error_code", SpeedTestManager.ERROR_CODES[result.getErrorCode()]);
                        collection.putString("json_video_test_url", result.getUrl());

                        // Only an error code of 0 stores the full measurements. Any other code
                        // stores a one-entry json_video_test_tests array with zeroed timings, so
                        // the field is present in both cases.
                        if (result.getErrorCode() == 0) {
                            // As in the download case, a non-empty technology replaces the network
                            // type and subtype taken from the snapshot.
                            if (result.getTechnology() != null && result.getTechnology().length() > 0) {
                                collection.putString("network_type", result.getTechnology());
                                collection.putString("mobile_data_subtype", result.getTechnology());
                            }
                            //set attributes
                            collection.putLong("json_video_test_setup_time", result.getPingTime());
                            collection.putLong("json_video_test_download_speed_min", result.getMinSpeed());
                            collection.putLong("json_video_test_download_speed_max", result.getMaxSpeed());
                            collection.putLong("json_video_test_download_speed_avg", result.getAvgSpeed());
                            collection.putLong("json_video_test_total_downloaded", result.getSize());
                            collection.putLong("json_video_test_total_download_duration", result.getDuration());
                            collection.putString("json_video_test_tests", result.getTestResultsAsJsonArray().toString());
                            // Track download points for upload and display
                            if (result.hasSpeedSamples()) {
                                collection.putString("json_video_test_download_points", result.getJsonSpeedSamples().toString());
                            }
                        } else {
                            // The placeholder entry uses a resolution of 240 and 0 for every
                            // timing and count.
                            JSONArray tests = new JSONArray();
                            JSONObject objTest = new JSONObject();
                            //dummy DL result
                            objTest.put("resolution", 240);
                            objTest.put("play_time", 0);
                            objTest.put("buffer_time", 0);
                            objTest.put("rebuffer_count", 0);
                            objTest.put("rebuffer_time", 0);
                            tests.put(objTest);
                            collection.putString("json_video_test_tests", tests.toString());
                        }

                        //Queue collection to save and upload
                        EventQueue eventQueue = EventQueue.getInstance(mService);

                        eventQueue.add(mService, collection);
                        eventQueue.saveQueue(mService);

                        //Save collection to ensure we track this UID
                        addTestResultUid(collection.getUid());

                        if (mIsScheduledScriptProcessorManager) {
                            saveTestResultUids();
                        }

                    }

                } else if (taskResult instanceof EmailTestResult) {

                    // Every email field is copied whatever the error code is. The code is stored
                    // as a number, not looked up in ERROR_CODES.
                    EmailTestResult result = (EmailTestResult) taskResult;
                    DataCollection collection = mService.getCurrentStateSnapshot();
                    collection.setEventType(12, 0);

                    collection.putString("json_email_test_host_name", result.getHostName());
                    collection.putInt("json_email_test_host_port", result.getPort());
                    collection.putBoolean("json_email_test_is_secure", result.isSecure());
                    collection.putInt("json_email_test_email_size", result.getEmailSize());
                    collection.putString("json_email_test_email_from", result.getEmailAddressFrom());
                    collection.putString("json_email_test_email_to", result.getEmailAddressTo());
                    collection.putLong("json_email_test_ping_time", result.getPingTime());
                    collection.putLong("json_email_test_total_send_time", result.getTotalTime());
                    collection.putInt("json_email_test_error_code", result.getErrorCode());

                    //Queue email data collection
                    EventQueue eventQueue = EventQueue.getInstance(mService);

                    eventQueue.add(mService, collection);
                    eventQueue.saveQueue(mService);

                    //Save collection's Uid
                    addTestResultUid(collection.getUid());

                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }

                } else if (taskResult instanceof BrowserGroupTestResult) {
                    BrowserGroupTestResult result = (BrowserGroupTestResult) taskResult;

                    DataCollection collection = mService.getCurrentStateSnapshot();
                    collection.setEventType(5, 18);

                    // The whole group result is stored as a single JSON array string.
                    collection.putString("json_browser_test_results", result.toJsonArray().toString());

                    //Queue browser test data collection
                    EventQueue eventQueue = EventQueue.getInstance(mService);

                    eventQueue.add(mService, collection);
                    eventQueue.saveQueue(mService);

                    addTestResultUid(collection.getUid());

                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }

                } else if (taskResult instanceof UploadTestResult) { // Standalone upload results are not queued
                } else if (taskResult instanceof DownloadTestResult) { // Standalone download results are not queued
                } else if (taskResult instanceof PingTestResult) { // Standalone ping results are not queued
                }
            } catch (Exception ex) {
                // Don't care!
            }
        }
    }

    /**
     * Returns true when the running step is a wait or a WaitUntil. Such a step is cancelled and a
     * restart is posted at once. For any other step it only sets a flag and returns false; when
     * that step finishes, doNextTask ends the run and restarts instead of moving on. Not
     * synchronized.
     */
    public boolean forceRestart() {
        // Only WaitTest and WaitUntil tests can be
        // cancelled and restarted - this will happen
        // automatically
        // To ensure all test intervals are honoured
        // (for the most part), other tasks will not
        // be cancelled mid-test
        if ((mCurrentTest instanceof WaitTest) || (mCurrentTest instanceof WaitUntil)) {

            if (mCurrentTestTask != null) {
                // For a WaitUntil step this cancels a task that was never started. The real wait
                // is ended by cancelWaitUntilTask below.
                mCurrentTestTask.cancel();
            }
            // Removing the alarm and the receiver stops a pending WaitUntil broadcast from
            // completing a step after the restart.
            cancelWaitUntilTask();

            // After all that, request an async restart.
            Handler handler = new Handler(Looper.getMainLooper());
            // restart reports the partial results to the listener if a run was in progress. With
            // auto-repeat it reloads the script from the settings and begins at step 0.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    restart();
                }
            });

            return true;
        } else {
            mForceRestartAfterTaskCompletion = true;
            return false;
        }
    }

    /**
     * Each half has its own try block, so an unregister that fails, because the receiver was not
     * registered, does not stop the alarm from being cancelled.
     */
    private void cancelWaitUntilTask() {
        try {
            mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
        } catch (Exception ex) {
            // Don't care
        }

        try {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(WAIT_UNTIL_FINISHED_ACTION);
            // Built with the same context, request code, action and flag as in doNextTask, so it
            // matches the scheduled alarm and cancel removes it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mService, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);
        } catch (Exception ex) {
            // Don't care
        }
    }

    /**
     * Returns null if any object in the chain down to the mini tracker is missing or throws.
     */
    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        MiniTrackerPoint point = null;
        try {
            point = mService.getDataCollector().getMiniTracker().getLatestPoint();
        } catch (Exception ex) {
            // Don't care
        }
        return point;
    }

    /**
     * A new partial wake lock is made only when none is held, so repeated calls do not stack
     * locks. It is acquired with no timeout and stays held until releaseWakeLock. Without the
     * WAKE_LOCK permission this does nothing.
     */
    public synchronized void obtainWakeLock() {
        try {
            if ((BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED)) {
                if ((mWakeLock == null) || (!mWakeLock.isHeld())) {
                    PowerManager mgr = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "script_processor");
                    mWakeLock.acquire();
                    BralatroTools.log(this.getClass().getName(), "Obtaining wake lock ...");
                }
            }
        } catch (Exception ex) {
            // Fail gracefully
        }
    }

    /**
     * Releases and forgets the lock only if it is held. Without the permission, or with no lock,
     * nothing happens. Throwable is caught as well as Exception, so a failed release never reaches
     * the caller.
     */
    public synchronized void releaseWakeLock() {
        try {
            if ((BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED) && (mWakeLock != null)) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                    // Clearing the field lets the next obtainWakeLock create a new lock.
                    mWakeLock = null;
                    BralatroTools.log(this.getClass().getName(), "Releasing wake lock ...");
                }
            }
        } catch (Exception ex) {
            // Fail gracefully
        } catch (Throwable ex) {
            // Fail gracefully
        }
    }

    /**
     * Builds a numbered, one-line-per-step text of the current script, marking the running step
     * with "* ". Steps with no branch here, such as download, upload, ping, browser and call
     * steps, print nothing but still use up a number, so the numbers can skip.
     */
    public String currentTestScriptToString() {
        String result = "";
        try {
            if (mCurrentTestList != null) {
                Iterator<BaseTest> testIt = mCurrentTestList.iterator();
                BaseTest test = null;
                int index = 1;
                while (testIt.hasNext()) {
                    test = testIt.next();

                    // The 1-based counter matches the 0-based next index exactly at the running
                    // step. With mCurrentTestIndex at 2, the step printed as "2." is list entry 1,
                    // which is the step that is running.
                    if (isRunning() && (index == mCurrentTestIndex)) {
                        result += "* ";
                    }

                    if (test instanceof WaitTest) {
                        // Integer division by 1000: a duration of 30000 prints "30 seconds" and
                        // 1500 prints "1 seconds".
                        result += (index + ". Wait for " + (test.getDuration() / 1000) + " seconds\n");

                    } else if (test instanceof WaitUntil) {
                        result += (index + ". Wait until " + ((WaitUntil) test).getWaitUntilString() + "\n");

                    } else if (test instanceof SpeedTest) {
                        result += (index + ". Speed Test\n");

                    } else if (test instanceof WifiOffTest) {
                        result += (index + ". Turn Wi-Fi off\n");

                    } else if (test instanceof WifiRestoreTest) {
                        result += (index + ". Restore Wi-Fi\n");

                    } else if (test instanceof BrowserGroupTest) {
                        int numUrls = ((BrowserGroupTest) test).getNumUrls();
                        // Only the word url is made plural: 1 gives "1 url" and 3 gives "3 urls".
                        if (numUrls == 1) {
                            result += (index + ". Browser Test (" + numUrls + " url)\n");
                        } else {
                            result += (index + ". Browser Test (" + numUrls + " urls)\n");
                        }

                    } else if (test instanceof VideoDownloadTest) {
                        result += (index + ". Video Test\n");

                    } else if (test instanceof EmailTest) {
                        result += (index + ". Email Test\n");

                    } else if (test instanceof SmsTest) {
                        result += (index + ". SMS Test (" + ((SmsTest) test).getPhoneNumber() + ")\n");
                    }
                    ++index;
                }
            } else {
                // Returned when there is no list, and shown instead of an empty string.
                result = "No scheduled tests.";
            }
        } catch (Exception ex) {
            // Fail gracefully
        }
        return result;
    }

    /**
     * Duplicates are not checked. The same uid added twice appears twice in the group event.
     */
    public void addTestResultUid(String uid) {
        mCurrentTestResultUids.add(uid);
    }

    /**
     * Stores the comma-joined form that the constructor splits back into a list.
     */
    public void saveTestResultUids() {
        try {
            String jsonString = testResultUidsToString();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(ScriptProcessorManager.CURRENT_TEST_RESULT_UIDS, jsonString);
            editor.commit();
        } catch (Exception ex) {
            // Fail gracefully
        }
    }

    /**
     * The JSON form goes into the group events, while the comma form is only used for storing in
     * preferences.
     */
    public String testResultUidsToJsonString() {
        JSONArray jUids = new JSONArray();
        for (String uid : mCurrentTestResultUids) {
            jUids.put(uid);
        }
        return jUids.toString();
    }

    /**
     * ["a", "b"] becomes "a,b", and an empty list becomes "".
     */
    public String testResultUidsToString() {
        String uids = "";
        for (String uid : mCurrentTestResultUids) {
            if (uids.length() > 0) {
                uids += ("," + uid);
            } else {
                uids += uid;
            }
        }
        return uids;
    }

    /**
     * Queues one event that groups the uids of this run. If a quest id is set, it also queues a
     * second event that carries the same uids and the quest id.
     */
    public void addCurrentTestResultUidsToQueue() {
        try {
            // The check is on results, not uids. A run whose only results were null, such as a
            // WaitUntil completion, still queues a group event, possibly with an empty uid array.
            if (mCurrentTestResults != null && mCurrentTestResults.size() > 0) {

                DataCollection dc = mService.getCurrentStateSnapshot();

                // The subtype value differs between scheduled and interactive runs, so the two
                // kinds of group can be told apart.
                if (mIsScheduledScriptProcessorManager) {
                    dc.setEventType(13, 27);
                } else {
                    dc.setEventType(13, 26);
                }

                // The uid array is stored as its JSON text through putObject.
                dc.putObject("json_test_group_uids", testResultUidsToJsonString());

                EventQueue eventQueue = EventQueue.getInstance(mService);
                eventQueue.add(mService, dc);
                eventQueue.saveQueue(mService);

                if (mQuestId != null) {
                    DataCollection questDataCollection = mService.getCurrentStateSnapshot();
                    questDataCollection.setEventType(15, 29);
                    questDataCollection.putObject("json_quest_test_group_uids", testResultUidsToJsonString());
                    questDataCollection.putObject("json_quest_test_group_quest_id", mQuestId);
                    // The debug flag is only written when true, so a non-debug quest event has no
                    // debug key.
                    if (mQuestDebug) {
                        questDataCollection.putBoolean("json_quest_test_group_debug", true);
                    }
                    eventQueue.add(mService, questDataCollection);
                    eventQueue.saveQueue(mService);
                }
            }
        } catch (Exception ex) {
            // Continue regardless
        }
    }

    /**
     * The quest id and debug flag apply to every later group event until they are set again. A
     * null id turns the quest event off.
     */
    public void setQuestId(String questId, boolean questDebug) {
        mQuestId = questId;
        mQuestDebug = questDebug;
    }

    /**
     * Adds up the planned time of every step in the list. A browser group step uses its timeout
     * first and falls back to its duration. Every other step uses its duration and falls back to
     * its timeout. For example, a wait with duration 60000 and a speed test with duration 0 and
     * timeout 30000 give 90000.
     */
    public synchronized long getTotalScriptTime() {
        long result = 0;

        if (mCurrentTestList != null) {
            for (BaseTest test : mCurrentTestList) {
                long duration = test.getTotalDuration();
                long timeout = test.getTotalTimeout();
                if (test instanceof BrowserGroupTest) {
                    result += (timeout != 0) ? timeout : duration;
                } else {
                    result += (duration != 0) ? duration : timeout;
                }
            }
        }

        return result;
    }

    /**
     * Adds the planned time of every step before the running one, plus the running step's
     * progress. Only speed test and browser group tasks report progress; any other running step
     * adds 0.
     */
    public synchronized long getScriptElapsedTime() {
        long result = 0;

        if (mCurrentTestList != null) {
            for (int i = 0; i < mCurrentTestList.size(); i++) {
                // With mCurrentTestIndex at 3, steps 0 and 1 count in full, step 2 is the running
                // step, and the loop stops there.
                if (i < (mCurrentTestIndex - 1)) {
                    BaseTest test = mCurrentTestList.get(i);
                    long duration = test.getTotalDuration();
                    long timeout = test.getTotalTimeout();
                    // Every finished step, browser groups included, uses its duration first and
                    // falls back to its timeout here.
                    result += (duration != 0) ? duration : timeout;
                } else if (i == (mCurrentTestIndex - 1)) {
                    if (mCurrentTestTask instanceof SpeedTestTask) {
                        result += ((SpeedTestTask) mCurrentTestTask).getElapsedProgress();
                    } else if (mCurrentTestTask instanceof BrowserGroupTestTask) {
                        result += ((BrowserGroupTestTask) mCurrentTestTask).getElapsedProgress();
                    }
                    break;
                } else {
                    break;
                }
            }
        }

        return result;
    }
}
