/*
 * Runs one background worker thread per service instance that repeatedly pulls the next stored
 * record from the subclass, sends it, and deletes it on success or on a permanent record error.
 * Subclasses supply the record source, payload text, request call and removal through the abstract
 * methods, while this class handles retries, backoff and shutdown. The worker ends, and the
 * service stops itself, when no record remains, no user is logged in, or the account fails
 * permanently. Transient failures park the worker on retryLock for up to an hour, and a
 * connectivity broadcast that finds the device online wakes it early. onCreate builds the
 * collaborators before starting the thread, and onDestroy unregisters the receiver and then
 * interrupts the thread.
 */
package com.callator.mobile.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Base class of background services that submit stored records to the server
 */
public abstract class AbstractSubmissionService extends Service {

    /**
     * Upper bound on how long stopWorkerThread waits for the worker after interrupting it;
     * onDestroy continues even if the thread has not finished by then.
     */
    private static final long JOIN_TIMEOUT_MS = 1000L;

    /**
     * Created in onCreate; subclasses may use these in their abstract-method implementations, so
     * they are only valid after onCreate has run.
     */
    protected Transport mTransport;
    protected SubscriberSettingsDao mSettingsDao;
    protected AdDeliveryHelper mAdDeliveryHelper;
    protected PersistanceService mPersistanceService;

    /**
     * Monitor the worker sleeps on after a transient failure; onConnectivityChanged notifies it to
     * cut the wait short.
     */
    private final Object retryLock = new Object();
    /**
     * Guards workerThread so that startWorkerThread, stopWorkerThread and the worker's own cleanup
     * read and reset the reference under one lock.
     */
    private final Object threadLock = new Object();
    private Thread workerThread = null;
    /**
     * Loop flag read by the worker and by sendToServer2; volatile so that clearing it from
     * stopWorkerThread on another thread is seen by the worker without locking.
     */
    private volatile boolean running = false;

    private ConnectivityManager connectivityManager = null;
    private BroadcastReceiver connectivityReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before the worker starts, since sendToServer2 calls isOnline2, which uses it.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mTransport = new Transport(this);
        mSettingsDao = new SubscriberSettingsDao(this);
        mAdDeliveryHelper = new AdDeliveryHelper(getApplicationContext());
        mPersistanceService = new PersistanceService(getApplicationContext());

        // Registered before the thread starts, so a connectivity change during the first retry
        // wait can already wake the worker.
        registerConnectivityReceiver();
        // start worker thread
        startWorkerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the worker is
        // started only in onCreate, so repeated start commands do not start another thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no further broadcast notifies retryLock while the worker is
        // being stopped.
        unregisterConnectivityReceiver();
        stopWorkerThread();
        super.onDestroy();
    }

    /**
     * Start new worker thread if one has not yet explicitly been started
     */
    private void startWorkerThread() {
        synchronized (threadLock) {
            if (workerThread == null) {
                Logger2.debug(getTag(), "Starting new thread");
                workerThread = new Thread(createWorkerRunnable());
                workerThread.start();
            } else {
                Logger2.debug(getTag(), "Thread is already running, not starting a new one");
            }
        }
    }

    /**
     * Create a runnable for processing queue records
     * @return the runnable
     */
    private Runnable createWorkerRunnable() {
        Logger2.debug(getTag(), "createProcessingRunnable");

        return new Runnable() {
            @Override
            public void run() {
                Logger2.debug(getTag(), "run(): begin");

                // Set only when the loop ends for a terminal reason; an exit caused by
                // stopWorkerThread clearing running leaves it false, so the service does not stop
                // itself a second time.
                boolean stopSelf = false;
                Context context = getApplicationContext();
                AdStorageHelper helper = AdStorageHelper.getInstance();

                try {
                    running = true;
                    while (running) {

                        // Get next record to process
                        Bundle bundle = getNextSubmissionRecord(helper, context);

                        // A missing record and a logged-out user both end the run; stopSelf then
                        // destroys the service, and the next start creates a new instance with a
                        // fresh worker.
                        if (bundle == null || !isUserLoggedIn()) {

                            // There isn't anything more for us to do, exit the loop
                            running = false;
                            stopSelf = true;

                        } else {
                            try {
                                // Send record to server
                                sendToServer2(bundle);

                                Logger2.debug(getTag(), "Item successfully processed");

                                // Remove record from storage once successfully sent to server
                                removeSubmissionRecord(context, helper, bundle, false);

                            } catch (Transport.PermanentRequestException e) {

                                // Permanent error with the entity, remove from local storage
                                Logger2.debug(getTag(), "Permanent error with the item");

                                // Remove the invalid record from storage
                                removeSubmissionRecord(context, helper, bundle, false);

                            } catch (Transport.PermanentAccountException e) {

                                // Permanent error with the account, we have to stop trying
                                Logger2.debug(getTag(), "Permanent error with the account");

                                // Both account failures report to the delivery helper and end the
                                // run without removing the record, so it stays stored for a later
                                // run.
                                mAdDeliveryHelper.onPermanentAccountError2();

                                // Exit the loop
                                running = false;
                                stopSelf = true;

                            } catch (Transport.KillSwitchException e) {

                                // Permanent error with the account, we have to stop trying
                                Logger2.debug(getTag(), "Permanent error with the account");

                                mAdDeliveryHelper.onPermanentAccountError2();

                                // Exit the loop
                                running = false;
                                stopSelf = true;

                                // Trigger kill switch
                                KillSwitchHelper.kill();

                            } catch (Transport.PermanentParentException e) {

                                // Permanent error with the submission parent entity
                                Logger2.debug(getTag(), "Permanent error with the submission parent entity");

                                // Remove submission record from local storage
                                removeSubmissionRecord(context, helper, bundle, true);

                            } catch (Transport.RequestException e) {

                                // Any other request failure, including the
                                // TransientRequestException that sendToServer2 throws when offline
                                // or out of retries, keeps the record; the wait is skipped when a
                                // stop was requested so shutdown is not delayed.
                                if (running) {
                                    // Wait for some time / until connectivity changes before we try again
                                    Logger2.debug(getTag(), "Transient submission error. Waiting to retry...");

                                    synchronized (retryLock) {
                                        try {
                                            // Waits up to 60 * 60 * 1000 = 3,600,000 ms; a
                                            // notifyAll from onConnectivityChanged or an interrupt
                                            // from stopWorkerThread ends it sooner, after which
                                            // the loop fetches the next record again.
                                            retryLock.wait(60 * 60 * 1000);    // 1 hour wait
                                            Logger2.debug(getTag(), "Retry wait is over, let's retry...");
                                        } catch (InterruptedException e1) {
                                            Logger2.debug(getTag(), "Retry wait got interrupted");
                                            Logger2.printStackTraceIfDebuggable(e1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {

                    Logger2.debug(getTag(), "run(): end");

                    // Clearing workerThread lets a later startWorkerThread create a fresh worker;
                    // doing it under threadLock keeps it from interleaving with stopWorkerThread's
                    // join and reset.
                    synchronized (threadLock) {
                        // This thread is no longer running/executing
                        running = false;
                        workerThread = null;
                    }
                }

                if (stopSelf) {
                    // Called after workerThread has been cleared, so the stopWorkerThread run by
                    // onDestroy finds no thread to join.
                    stopSelf();
                }
            }
        };
    }

    /**
     * Is some user logged in when this method is called?
     * @return boolean
     */
    protected boolean isUserLoggedIn() {
        // Checked before every record, so logging out ends the run at the next iteration.
        return this.mPersistanceService.isUserLogged();
    }

    /**
     * Returns normally only after a successful request; every other outcome throws, so the caller
     * can drop the record, keep it, or stop.
     */
    private void sendToServer2(Bundle bundle) throws Transport.RequestException {
        Logger2.debug(getTag(), "sendToServer()");

        boolean again = false;
        boolean success = false;

        // Being offline is reported as transient before any work is done, so the caller's one-hour
        // wait, which a connectivity change can end, takes over.
        if (!isOnline2()) {
            throw new Transport.TransientRequestException();
        }

        // Set the backoff time to the default
        int backoff = 5000;
        do {
            again = false;

            // A stop request leaves the loop with success false, which surfaces as a transient
            // exception that the caller ignores because running is false.
            if (!running) {
                break;
            }

            // Re-checked on every attempt, so an account deactivated during retries becomes a
            // permanent account error instead of causing further retries.
            if (!isAccountActivatedAndNotKilled()) { // check if account is activated
                Logger2.debug(getTag(), "Account is inactive or apk is blocked");
                throw new Transport.PermanentAccountException();
            }

            // One timestamp is passed to both getDataString and executeSubmissionRequest for this
            // attempt; each retry gets a new one.
            Date date = new Date();

            String jsonString = getDataString(bundle, date);

            byte[] jsonStringBytes = null;
            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    jsonStringBytes = jsonString.getBytes("UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                Logger2.printStackTraceIfDebuggable(e);
                Logger2.debug(getTag(), "Can't decode JSON string, invalid item");
                throw new Transport.PermanentRequestException();
            }

            // Reached when getDataString returns null or an empty string; such a record can never
            // be sent, so it is reported as permanent and the caller deletes it.
            if (jsonStringBytes == null) {
                Logger2.debug(getTag(), "Empty JSON string, invalid item");
                throw new Transport.PermanentRequestException();
            }

            try {
                Logger2.debug(getTag(), "Executing request...");

                executeSubmissionRequest(bundle, jsonStringBytes, date);

                // success
                success = true;

                mAdDeliveryHelper.resetAuthFailures();

                Logger2.debug(getTag(), "Request successfully executed.");

            } catch (Transport.TransientRequestException e) {

                if (!running) {
                    break;
                }

                // For example, starting from 5000 ms, a result of -1 leaves again false, so the
                // loop exits with success false and the record waits for the caller's retry.
                backoff = mTransport.backoffDelay(backoff);

                // Check whether we should give up (in which case backoff will be -1).
                if (backoff != -1) {
                    again = true;
                }
            } catch (Transport.TransientRetryLaterRequestException e) {

                // Retry-later and re-register errors end the attempt without an in-process retry
                // and fall through to the transient exception below.
                Logger2.debug(getTag(), "Transient, retry later exception");

                Logger2.printStackTraceIfDebuggable(e);

            } catch (Transport.ReregisterWithCounterException e) {

                Logger2.debug(getTag(), "Re-register with counter exception");

                Logger2.printStackTraceIfDebuggable(e);

                mAdDeliveryHelper.handleAuthFailure();
            }

        } while (again);

        // Every path that leaves the loop without success ends here, turning the outcome into a
        // transient error so the record is kept.
        if (!success) {
            Logger2.debug(getTag(), "No success, throwing transient exception");
            throw new Transport.TransientRequestException();
        }
    }

    protected boolean isAccountActivatedAndNotKilled() {
        return mSettingsDao.isActivatedAndNotKilled();
    }

    private void stopWorkerThread() {
        // running is cleared before the interrupt, so the loop does not begin another iteration
        // once the interrupted wait returns.
        synchronized (threadLock) {
            if (workerThread != null) {
                running = false;
                workerThread.interrupt();
                try {
                    // Waits at most JOIN_TIMEOUT_MS; the reference is cleared in finally whether
                    // or not the thread has ended.
                    workerThread.join(JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Logger2.printStackTraceIfDebuggable(e);
                } finally {
                    workerThread = null;
                }
            }
        }
    }

    private boolean isOnline2() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        boolean result = netInfo != null && netInfo.isConnected();

        Logger2.debug(getTag(), "isOnline(): " + result);

        return result;
    }

    private void registerConnectivityReceiver() {
        // Guarded so that a second call does not register another receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Registered on the application context, so unregisterConnectivityReceiver must use
            // that same context.
            getApplicationContext().registerReceiver(connectivityReceiver, filter);
        }
    }

    private void onConnectivityChanged(Intent intent) {
        String action = intent.getAction();
        // Only going online matters, because it wakes a worker parked in the retry wait; going
        // offline needs no action since sendToServer2 checks connectivity itself.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            if (isOnline2()) {

                Logger2.debug(getTag(), "Received connectivity change, phone is online");

                // kick the sleeping processing thread if there is one
                synchronized (retryLock) {
                    // Has no effect when no worker is waiting; it only shortens a wait already in
                    // progress.
                    retryLock.notifyAll();
                }

            } else {

                Logger2.debug(getTag(), "Received connectivity change, phone is offline");
            }
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            try {
                // Failures such as unregistering a receiver that is not registered are logged and
                // swallowed, so onDestroy still stops the worker.
                getApplicationContext().unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                Logger2.printStackTraceIfDebuggable(e);
            } finally {
                connectivityReceiver = null;
            }
        }
    }

    protected abstract String getTag();
    /**
     * Returns the next record to send, or null when nothing is left, which ends the run.
     */
    protected abstract Bundle getNextSubmissionRecord(AdStorageHelper helper, Context context);
    /**
     * A null or empty result marks the record as permanently invalid, and the record is removed.
     */
    protected abstract String getDataString(Bundle bundle, Date date);
    /**
     * The thrown Transport.RequestException subtype decides how the record is handled: removed,
     * kept with the run stopped, removed as a parent failure, or retried with backoff.
     */
    protected abstract void executeSubmissionRequest(Bundle bundle, byte[] jsonStringBytes, Date date) throws Transport.RequestException;
    /**
     * parentFailure is true only after a PermanentParentException and false for successful sends
     * and permanent request errors.
     */
    protected abstract void removeSubmissionRecord(Context context, AdStorageHelper helper, Bundle bundle, boolean parentFailure);

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and does only brief work under retryLock.
            onConnectivityChanged(intent);
        }
    }
}
