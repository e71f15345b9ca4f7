/*
 * Runs one email test by starting an EmailThread and racing it against a timeout posted on the
 * main looper. doTask arms the timeout, tells the listener the task started, and starts the
 * worker. The worker's emailThreadComplete and the timeout's taskTimedOut both return early if the
 * task is already cancelled. Otherwise they call cancel() before reporting through the listener.
 * cancelTask removes the pending timeout and sets the worker's cancel flag.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class EmailTestTask extends TestTask{

    /**
     * Bound to the main looper in doTask, so the timeout runnable runs on the main thread
     * whichever thread started the task.
     */
    public Handler mTimeoutHandler;
    private EmailThread mEmailThread;

    public EmailTestTask(BaseTest test, TestTaskListener listener) {
        super(test, listener);
    }

    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    /**
     * Exceptions are swallowed, so calling this before doTask has created the handler does
     * nothing.
     */
    public void killTimeout(){
        try{
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }catch(Exception e){}
    }

    /**
     * Builds the timeout result from the test settings rather than from the worker. Only the ping
     * time is taken from the worker, because the rest of the exchange never finished.
     */
    public void taskTimedOut() {
        if (!isCancelled()) {

            cancel();

            String host = ((EmailTest)getTest()).getHostName();
            int port = ((EmailTest)getTest()).getPort();
            int size = ((EmailTest)getTest()).getEmailSize();
            String emailAddressFrom = ((EmailTest)getTest()).getEmailAddressFrom();
            String emailAddressTo = ((EmailTest)getTest()).getEmailAddressTo();
            boolean ssl = ((EmailTest)getTest()).isSecure();

            EmailTestResult result = new EmailTestResult();
            result.setHostName(host);
            result.setPort(port);
            result.setEmailSize(size);
            result.setIsSecure(ssl);
            result.setEmailAddressFrom(emailAddressFrom);
            result.setEmailAddressTo(emailAddressTo);
            // Once run() has begun this is -1 until the first reply line is read, then it holds
            // the measured ping.
            result.setPingTime(mEmailThread.getPingTime());
            result.setTotalTime(0);
            // Code 5 marks a timeout, distinct from codes 0 to 4, which EmailThread sets.
            result.setErrorCode(5);

            getListener().taskTimedOut(this, result);
        }
    }

    @Override
    protected void doTask() {
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        // The timeout is posted before the worker starts, so it also covers socket connection and
        // the TLS handshake, which happen inside run().
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
        try {
            if (getListener() != null) {
                getListener().taskStarted(this);
            }

            mEmailThread = new EmailThread(this);
            mEmailThread.start();

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    protected void cancelTask() {
        // The worker only sees its flag between payload chunks and before reporting, so a blocked
        // read or connect keeps running until it returns.
        killTimeout();
        if (mEmailThread != null){
            mEmailThread.cancel();
        }
    }

    /**
     * Called from the worker thread. Synchronized so that a result cannot be reported after
     * another path has already cancelled the task.
     */
    public synchronized void emailThreadComplete(EmailThread thread, EmailTestResult result){
        try{
            if (!isCancelled()) {
                cancel();
                getListener().taskComplete(this, result);
            }
        }catch(Exception e){
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
