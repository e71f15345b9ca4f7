/*
 * Runs a download, a ping and an upload measurement one after another as a single task and merges
 * their outcomes into one SpeedTestResult. The class is the listener of its three subtasks. Each
 * completion, error or timeout callback stores the subtask's result by its runtime type and relays
 * a matching event to the SpeedTestTaskListener on the main thread. It then calls startNextTest,
 * which picks the next phase from mCurrentTestTask and the ping-first flag. The options are plain
 * fields read at every phase change, so they take effect for whichever transitions happen after
 * they are set.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Acts both as a task run by its own parent and as the TestTaskListener of its subtasks, so the
 * callback methods below receive events from the download, upload and ping tasks rather than from
 * outside.
 */
public class SpeedTestTask extends TestTask implements TestTaskListener {
    
    private Context mContext;

    private SpeedTest mSpeedTest;

    private DownloadTestTask mDownloadTestTask;
    private UploadTestTask mUploadTestTask;
    private PingTestTask mPingTestTask;
    
    /**
     * Identity of the running subtask. It is null before the first phase and after
     * finishSpeedTest. startNextTest, the identity checks in the callbacks and getElapsedProgress
     * all compare against it with ==.
     */
    private TestTask mCurrentTestTask = null;
    
    /**
     * Accumulated results for the current run, replaced in doTask and filled in as each subtask
     * reports, whether it completed, failed or timed out.
     */
    private SpeedTestResult mResults;
    
    /**
     * When true, an error or timeout in any subtask ends the run and is reported upward with the
     * partial results. When false, the next phase starts anyway.
     */
    private boolean mStopOnErrors = false;

    /**
     * True gives the order ping, download, upload. False gives download, ping, upload. Upload is
     * last in both orders.
     */
    private boolean mDoPingFirst = false;

    /**
     * Pause in milliseconds between phases. Only values from 1 to 9999 are honoured; 0, negative
     * values and 10000 or more start the next phase at once.
     */
    private long mTaskDelay = 0;
    
    /**
     * Receives per-phase events on the main thread. This is separate from the base-class listener,
     * which gets only the overall start, completion, error and timeout of the whole speed test.
     */
    private SpeedTestTaskListener mTaskListener = null;

    public SpeedTestTask(BaseTest speedTest, TestTaskListener listener, Context context) {
        super(speedTest,listener);

        mContext = context;

        // The cast fails with ClassCastException if the test passed in is not a SpeedTest.
        mSpeedTest = (SpeedTest)speedTest;
        
        // This instance is passed as the listener to each subtask, so their callbacks come back to
        // the methods below. The ping task is built without a Context.
        mDownloadTestTask = new DownloadTestTask(mSpeedTest.getDownloadTest(),this,mContext);
        mUploadTestTask = new UploadTestTask(mSpeedTest.getUploadTest(),this,mContext);
        mPingTestTask = new PingTestTask(mSpeedTest.getPingTest(),this);
    }
    
    public void setTaskListener(SpeedTestTaskListener listener) {
        mTaskListener = listener;
    }

    public void setStopOnErrors(boolean stopOnErrors) {
        mStopOnErrors = stopOnErrors;
    }

    public void setDoPingFirst(boolean doPingFirst) {
        mDoPingFirst = doPingFirst;
    }

    public void setTaskDelay(long delay) {
        mTaskDelay = delay;
    }

    /**
     * Forwards the flag to all three subtasks so their progress callbacks reach
     * taskProgressUpdated and can be relayed per phase.
     */
    @Override
    public void setPostProgressUpdates(boolean postProgressUpdates) {
        super.setPostProgressUpdates(postProgressUpdates);
        mDownloadTestTask.setPostProgressUpdates(postProgressUpdates);
        mUploadTestTask.setPostProgressUpdates(postProgressUpdates);
        mPingTestTask.setPostProgressUpdates(postProgressUpdates);
    }

    @Override
    protected void doTask() {
        // A fresh result object per run, so values stored by an earlier run are not carried into
        // this one.
        mResults = new SpeedTestResult();
        if (getListener() != null)
            getListener().taskStarted(this);
        
        startNextTest();
    }
    
    /**
     * Picks the phase after mCurrentTestTask in the configured order. Example with mDoPingFirst
     * false: null leads to download, download to ping, ping to upload, and upload to
     * finishSpeedTest. With mDoPingFirst true: null leads to ping, then download, then upload,
     * then finish.
     */
    private void startNextTest() {
        if (mCurrentTestTask == null) {
            if (mDoPingFirst) {
                startPingTest();
            } else {
                startDownloadTest();
            }
        } else {
            if (mDoPingFirst) {
                if (mCurrentTestTask == mPingTestTask) {
                    startDownloadTest();
                } else if (mCurrentTestTask == mDownloadTestTask) {
                    startUploadTest();
                } else if (mCurrentTestTask == mUploadTestTask) {
                    finishSpeedTest();
                }
            } else {
                if (mCurrentTestTask == mDownloadTestTask) {
                    startPingTest();
                } else if (mCurrentTestTask == mPingTestTask) {
                    startUploadTest();
                } else if (mCurrentTestTask == mUploadTestTask) {
                    finishSpeedTest();
                }
            }
        }
    }
    
    private void startDownloadTest() {
        // The current task is set before start(), so any callback the subtask makes, even one made
        // during start(), already passes the identity check in taskComplete, taskError and
        // taskTimedOut. The same order is kept in the other two start methods.
        mCurrentTestTask = mDownloadTestTask;
        mCurrentTestTask.start();

        if (mTaskListener != null) {
            // Listener events are posted to the main looper, so SpeedTestTaskListener methods run
            // on the UI thread no matter which thread reached this point.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.downloadTaskStarted(); } });
        }
    }
    
    private void startUploadTest() {
        mCurrentTestTask = mUploadTestTask;
        mCurrentTestTask.start();
        
        if (mTaskListener != null) {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.uploadTaskStarted(); } });
        }
    }

    private void startPingTest() {
        mCurrentTestTask = mPingTestTask;
        mCurrentTestTask.start();

        if (mTaskListener != null) {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.pingTaskStarted(); } });
        }
    }

    private void finishSpeedTest() {
        // Clearing the current task makes a later run begin again from the first phase and makes
        // getElapsedProgress return 0.
        mCurrentTestTask = null;

        // The parent listener is called directly on the current thread, while the per-phase
        // listener receives its finish event through the main looper.
        if (getListener() != null)
            getListener().taskComplete(this,mResults);
        
        if (mTaskListener != null) {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.speedTestTaskFinished(); } });
        }
    }

    @Override
    protected void cancelTask() {
        try {
            // When no subtask is running, mCurrentTestTask is null and the resulting exception is
            // absorbed by the empty catch, so cancelling then has no effect.
            mCurrentTestTask.cancel();
            mCurrentTestTask = null;
        } catch (Exception e) {}

    }
    
    // call backs from speed test tasks


    @Override
    public void taskStarted(TestTask task) {
        //dont' propagate this upwards as the downloadTaskStarted etc will do that
    }

    @Override
    public void taskProgressUpdated(TestTask task, TestResult results) {
        // Dispatch is by task identity rather than by result type, so each cast below expects the
        // subtask to report its own result class; any other class throws ClassCastException. The
        // result is captured by the posted Runnable and delivered on the main thread.
        if (task == mDownloadTestTask) {
            if (mTaskListener != null) {
                DownloadTestResult result = (DownloadTestResult)results;
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.downloadTaskProgressUpdated(result); } });
            }
        } else if (task == mUploadTestTask) {
            if (mTaskListener != null) {
                UploadTestResult result = (UploadTestResult)results;
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.uploadTaskProgressUpdated(result); } });
            }
        } else if (task == mPingTestTask) {
        if (mTaskListener != null) {
            PingTestResult result = (PingTestResult)results;
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.pingTaskProgressUpdated(result); } });
        }
    }
    }

    @Override
    public void taskComplete(TestTask task, TestResult results) {
        // A callback from any subtask other than the current one is only logged and does not
        // advance the sequence. This keeps a late or duplicate completion from starting a phase a
        // second time.
        if (task != mCurrentTestTask) {
            BralatroTools.logError(getClass().getName(),"taskComplete: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(),"taskComplete: " + task.getTest().toString());
            // A null result is neither stored nor announced to the per-phase listener, but the
            // sequence still advances below.
            if (results != null) {
                BralatroTools.log(getClass().getName(),"results: " + results.toString());
                // Results are routed by runtime type into the matching slot of mResults. A final
                // local copy is captured by the posted Runnable.
                if (results instanceof UploadTestResult) {
                    mResults.setUploadTestResult((UploadTestResult) results);
                    if (mTaskListener != null) {
                        final UploadTestResult r = (UploadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.uploadTaskComplete(r); } });
                    }
                } else if (results instanceof DownloadTestResult) {
                    mResults.setDownloadTestResult((DownloadTestResult) results);
                    if (mTaskListener != null) {
                        final DownloadTestResult r = (DownloadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.downloadTaskComplete(r); } });
                    }
                } else if (results instanceof PingTestResult) {
                    mResults.setPingTestResult((PingTestResult) results);
                    if (mTaskListener != null) {
                        final PingTestResult r = (PingTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.pingTaskComplete(r); } });
                    }
                }
            }

            // wait for the tasks delay and then start the next task, or go directly to the next task
            if (mTaskDelay > 0 && mTaskDelay < 10000) {
                // On the delay path, startNextTest later runs on the main thread. On the direct
                // path it runs synchronously on the thread that delivered this callback. Example:
                // mTaskDelay 500 waits half a second before the next phase, while 0 or 10000 goes
                // straight on.
                BralatroTools.log(getClass().getName(),"Starting next task in " + mTaskDelay + " ms");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startNextTest();
                    }
                }, mTaskDelay);
            } else {
                startNextTest();
            }
        }
    }
    
    @Override
    public void taskError(TestTask task, final Exception e, TestResult results) {
        // Uses the same identity check as taskComplete: an error from a task that is not current
        // is logged and otherwise ignored.
        if (task != mCurrentTestTask) {
            BralatroTools.logError(getClass().getName(),"taskError: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(),"taskError: " + task.getTest().toString());
            // Partial results from the failed phase are still stored, so mResults holds whatever
            // the subtask measured before the error.
            if (results != null) {
                BralatroTools.log(getClass().getName(),"results: " + results.toString());
                if (results instanceof UploadTestResult) {
                    mResults.setUploadTestResult((UploadTestResult) results);
                    if (mTaskListener != null) {
                        final UploadTestResult result = (UploadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.uploadTaskError(e,result); } });
                    }
                } else if (results instanceof DownloadTestResult) {
                    mResults.setDownloadTestResult((DownloadTestResult) results);
                    if (mTaskListener != null) {
                        final DownloadTestResult result = (DownloadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.downloadTaskError(e,result); } });
                    }
                } else if (results instanceof PingTestResult) {
                    mResults.setPingTestResult((PingTestResult) results);
                    if (mTaskListener != null) {
                        final PingTestResult result = (PingTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.pingTaskError(e,result); } });
                    }
                }
            }
            // With stop-on-errors, the sequence ends here. The subtask's exception and the partial
            // mResults go to the parent listener, no further phase starts, mCurrentTestTask stays
            // set, and speedTestTaskFinished is not posted.
            if (mStopOnErrors) {
                if (getListener() != null)
                    getListener().taskError(this, e, mResults);
            } else {
                // wait for the tasks delay and then start the next task, or go directly to the next task
                if (mTaskDelay > 0 && mTaskDelay < 10000) {
                    BralatroTools.log(getClass().getName(),"Starting next task in " + mTaskDelay + " ms");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startNextTest();
                        }
                    }, mTaskDelay);
                } else {
                    startNextTest();
                }
            }
        }
    }

    @Override
    public void taskTimedOut(final TestTask task, TestResult results) {
        // Mirrors taskError, except that no exception is involved and the parent is told of a
        // timeout. With mStopOnErrors false, a timed-out phase is moved past just like a failed
        // one.
        if (task != mCurrentTestTask) {
            BralatroTools.logError(getClass().getName(),"taskTimedOut: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(),"taskTimedOut: " + task.getTest().toString());
            if (results != null) {
                BralatroTools.log(getClass().getName(),"results: " + results.toString());
                if (results instanceof UploadTestResult) {
                    mResults.setUploadTestResult((UploadTestResult) results);
                    if (mTaskListener != null) {
                        final UploadTestResult result = (UploadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.uploadTaskTimedOut(result); } });
                    }
                } else if (results instanceof DownloadTestResult) {
                    mResults.setDownloadTestResult((DownloadTestResult) results);
                    if (mTaskListener != null) {
                        final DownloadTestResult result = (DownloadTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.downloadTaskTimedOut(result); } });
                    }
                } else if (results instanceof PingTestResult) {
                    mResults.setPingTestResult((PingTestResult) results);
                    if (mTaskListener != null) {
                        final PingTestResult result = (PingTestResult)results;
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() { @Override public void run() { mTaskListener.pingTaskTimedOut(result); } });
                    }
                }
            }

            // Stopping here leaves the run unfinished in the same way as in taskError: no later
            // phase and no finish event.
            if (mStopOnErrors) {
                if (getListener() != null)
                    getListener().taskTimedOut(this, mResults);
            } else {
                // wait for the tasks delay and then start the next task, or go directly to the next task
                if (mTaskDelay > 0 && mTaskDelay < 10000) {
                    BralatroTools.log(getClass().getName(),"Starting next task in " + mTaskDelay + " ms");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startNextTest();
                        }
                    }, mTaskDelay);
                } else {
                    startNextTest();
                }
            }
        }
    }

    @Override
    public void registerTestPoint(String command) {
        // do nothing here
    }
    
    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        // Subtasks ask for the latest location point through this class, since it is their
        // listener, and the request is forwarded to the parent listener. That listener must be
        // set, or the call throws.
        MiniTrackerPoint point = getListener().getLatestMiniTrackerPoint();
        return point;
    }
    
	@Override
	public long getElapsedProgress() {
        // Adds the configured durations of the phases already passed, in the active order, to the
        // real time spent so far in the current phase. Example with ping first: ping duration 5000
        // and download duration 10000, with upload begun 2000 ms ago, gives 17000. Returns 0 when
        // no phase is current, which includes before the run and after it finishes.
        long elapsedTime = 0;
        if (mDoPingFirst) {
            if (mCurrentTestTask == mPingTestTask) {
                long pingTaskStartTime = mPingTestTask.getTaskStartTime();
                // A start time of 0 or less means the subtask has not recorded its start yet, so
                // only the earlier phases are counted.
                if (pingTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - pingTaskStartTime;
            } else if (mCurrentTestTask == mDownloadTestTask) {
                // Earlier phases count at their configured duration, not their actual running
                // time, so the total can jump when a phase ended earlier or later than configured.
                elapsedTime += mPingTestTask.getTest().getDuration();
                long downloadTaskStartTime = mDownloadTestTask.getTaskStartTime();
                if (downloadTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - downloadTaskStartTime;
            } else if (mCurrentTestTask == mUploadTestTask) {
                elapsedTime += mPingTestTask.getTest().getDuration();
                elapsedTime += mDownloadTestTask.getTest().getDuration();
                long uploadTaskStartTime = mUploadTestTask.getTaskStartTime();
                if (uploadTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - uploadTaskStartTime;
            }
        } else {
            if (mCurrentTestTask == mDownloadTestTask) {
                long downloadTaskStartTime = mDownloadTestTask.getTaskStartTime();
                if (downloadTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - downloadTaskStartTime;
            } else if (mCurrentTestTask == mPingTestTask) {
                // In the default order download comes first, so it is the only finished phase
                // while ping runs.
                elapsedTime += mDownloadTestTask.getTest().getDuration();
                long pingTaskStartTime = mPingTestTask.getTaskStartTime();
                if (pingTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - pingTaskStartTime;
            } else if (mCurrentTestTask == mUploadTestTask) {
                // Upload is last in both orders, so both other phases are counted before it.
                elapsedTime += mDownloadTestTask.getTest().getDuration();
                elapsedTime += mPingTestTask.getTest().getDuration();
                long uploadTaskStartTime = mUploadTestTask.getTaskStartTime();
                if (uploadTaskStartTime > 0) elapsedTime += SystemClock.elapsedRealtime() - uploadTaskStartTime;
            }
        }
        return elapsedTime;

	}
}
