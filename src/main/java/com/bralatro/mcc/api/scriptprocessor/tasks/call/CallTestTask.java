/*
 * Runs a timed voice-call test and reports its outcome to the task listener. doTask checks the
 * number, the call state and the service state, registers a phone state listener and broadcasts a
 * call-logger start, then places the call 3 s later on a main-looper handler. endCall runs when
 * the test duration plus 500 ms has passed or when the line goes back to idle; it measures the
 * duration and hangs up. 12 s later finishActualTest classifies the run and reports it. The
 * listener callbacks and the handler runnables read and write the same timing and flag fields, and
 * each stage reports an exception under its own error code unless the task is already cancelled.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.reflect.Method;

public class CallTestTask extends TestTask {
	
	/**
	 * Outcome codes passed to CallTestResult.setFailure; they also index the first three entries
	 * of ERROR_DESCRIPTIONS.
	 */
	public static final int SUCCESSFUL_CALL = 0;
	public static final int DROPPED_CALL = 1;
	public static final int CALL_SETUP_FAILURE = 2;

	/**
	 * Failure subtypes set next to a failure code: invalid number, phone not idle and out of
	 * service are set in doTask, and CSFB failure and out of service are set in finishActualTest.
	 */
	public static final String FAILURE_TYPE_INVALID_NUMBER = "invalid_number";
	public static final String FAILURE_TYPE_PHONE_NOT_IDLE = "phone_not_idle";
    public static final String FAILURE_TYPE_OUT_OF_SERVICE = "out_of_service";
    public static final String FAILURE_TYPE_CSFB_FAILURE = "csfb_failure";

	/**
	 * Error codes for exceptions in doTask, startActualTest, endCall and finishActualTest, in that
	 * order; values 7 to 10 match the "Internal Error 1" to "Internal Error 4" entries of
	 * ERROR_DESCRIPTIONS.
	 */
	public static final int ERROR_CODE_1 = 7;
	public static final int ERROR_CODE_2 = 8;
	public static final int ERROR_CODE_3 = 9;
	public static final int ERROR_CODE_4 = 10;
	
	/**
	 * Indexed by code: 0 to 2 are the outcome codes, 3 to 6 describe the failure types, and 7 to
	 * 10 the internal error codes.
	 */
	public static final String[] ERROR_DESCRIPTIONS = { "No Error", "Dropped Call", "Call Setup Failure",
														"Invalid Number", "Phone in use",
														"Out of service",
                                                        "Circuit Switch Fallback Failure",
														"Internal Error 1", "Internal Error 2", "Internal Error 3", "Internal Error 4" };
	
	private Context mContext;
	
	private Handler mHandler;
	
	/**
	 * Elapsed-realtime stamps where zero means not yet set, which the IDLE handler and endCall
	 * test before using them.
	 */
	private long mCallStartTime = 0;
	private long mCallEndTime = 0;
	private long mCallDuration = 0;
	/**
	 * Set on the first OFFHOOK state; finishActualTest uses it to tell a dropped call from a setup
	 * failure.
	 */
	private boolean mCallStarted = false;
	/**
	 * Any value above zero counts as a failure in finishActualTest.
	 */
	private int mCallFailure = 0;
	private String mCallFailureType = null;

    /**
     * Records whether the network was LTE at setup; together with mCallCSFBTime it detects
     * circuit-switch fallback.
     */
    private boolean mCallStartedOnLte = false;
    /**
     * Milliseconds from call start to the first cell change off LTE; -1 means no fallback was
     * seen.
     */
    private long mCallCSFBTime = -1;

	/**
	 * Snapshot of mIsOutOfService taken in endCall, so a later service change cannot alter the
	 * result.
	 */
	private boolean mCallEndedOutOfService = false;
    private boolean mIsOutOfService = false;

	/**
	 * Posted 10 s after the call goes off-hook and removed in cancelTask; its body is empty.
	 */
	private Runnable mForceBeaconToForegroundRunnable = new Runnable() {
		public void run() {
			// Intentionally does nothing
		}
	};
	
	public CallTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		
		mContext = context;
	}
	
	protected void doTask() {
		try {				
			if (getListener() != null) {
				getListener().taskStarted(this);
			}

			// Main-looper handler, so every delayed stage runs on the main thread whatever thread
			// doTask runs on.
			mHandler = new Handler(Looper.getMainLooper());		
			
			String number = ((CallTest)getTest()).getNumber();
			
			TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			
			boolean phoneIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
			
			boolean invalidNumber = (number == null || number.length() == 0);
			
			// If the line is busy, one hang-up attempt is made and the state is read again at
			// once; if it is still busy the run is reported as phone not idle.
			if (!phoneIdle) {
				BralatroTools.logWarning(getClass().getName(), "Phone not idle, attempting to hang up current call");
				
				hangUpCall();
				
				phoneIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
			}
			
			// mIsOutOfService holds the last service state the listener saw, and the listener is
			// only registered inside this branch.
			if (!invalidNumber && !mIsOutOfService && phoneIdle) {
				// Resets per-run state so values from an earlier run cannot leak into the timing
				// or CSFB checks.
				mCallStartTime = 0;
				mCallEndTime = 0;
				mCallStarted = false;
                mCallCSFBTime = -1;

				mCallEndedOutOfService = false;

                mCallStartedOnLte = (BralatroNetworkTools.getNetworkType(mContext, telephonyManager) == TelephonyManager.NETWORK_TYPE_LTE);

				// The listener records the off-hook and idle changes, service loss and cell
				// changes; endCall and cancelTask unregister it.
				telephonyManager.listen(mPhoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_CELL_LOCATION);

				// Start call logger with a timeout of the test duration plus 60 seconds
				Intent i = new Intent("com.bralatro.mcc.beaconhelper.ACTION_START_CALL_LOGGER");
				// Example: a 30000 ms test gives the logger a 90000 ms timeout.
				i.putExtra("timeout", getTest().getDuration() + 60000);
				mContext.sendBroadcast(i);
								
				// The call is placed 3 s later by mStartActualTestRunnable; cancelTask removes it
				// if it is still pending.
				mHandler.postDelayed(mStartActualTestRunnable, 3000);
				
			} else {
				// Rejected runs report duration 0 and CALL_SETUP_FAILURE; an invalid number is
				// checked first, then a busy phone, then no service.
				CallTestResult result = new CallTestResult();
				result.setNumber(number);
				result.setDuration(0);						
			
				if (invalidNumber) {
					BralatroTools.logWarning(getClass().getName(), "Invalid number, call test aborted!");					
					result.setFailure(CallTestTask.CALL_SETUP_FAILURE);									
					result.setFailureType(CallTestTask.FAILURE_TYPE_INVALID_NUMBER);
				} else if (!phoneIdle) {
					BralatroTools.logWarning(getClass().getName(), "Phone not idle, call test aborted!");
					result.setFailure(CallTestTask.CALL_SETUP_FAILURE);					
					result.setFailureType(CallTestTask.FAILURE_TYPE_PHONE_NOT_IDLE);
				} else if (mIsOutOfService) {
                    BralatroTools.logWarning(getClass().getName(), "Phone out of service, call test aborted!");
                    result.setFailure(CallTestTask.CALL_SETUP_FAILURE);
                    result.setFailureType(CallTestTask.FAILURE_TYPE_OUT_OF_SERVICE);
                }
				
				getListener().taskComplete(this, result);	
			}
			
		} catch (Exception e) {
			// Errors after cancellation are dropped; otherwise the task cancels itself and reports
			// ERROR_CODE_1 with an otherwise empty result.
			if (!this.isCancelled()) {
				cancel();
				
				BralatroTools.logException(getClass().getName(), e);
				
				CallTestResult result = new CallTestResult();
				result.setErrorCode(CallTestTask.ERROR_CODE_1);
				
				getListener().taskError(this, e, result);
			}
		}
	}
	

	
	private Runnable mStartActualTestRunnable = new Runnable() {
		public void run() {
			startActualTest();
		}
	};
	
	/**
	 * Starts the clock and schedules endCall before dialing, so the measured window includes call
	 * setup; it is skipped if the task was cancelled during the 3 s delay.
	 */
	private synchronized void startActualTest() {
		try {
			
			if (!this.isCancelled()) {
								
				String number = ((CallTest)getTest()).getNumber();
		
				long current = SystemClock.elapsedRealtime();
				
				BralatroTools.logInfo(getClass().getName(), "Starting call test on " + number + " for " + (getTest().getDuration() + 500) + "ms");
				
				mCallStartTime = current;
				BralatroTools.logInfo(getClass().getName(), "mCallStartTime: " + mCallStartTime);
				
				/*
				 * Scheduled to stop the call after duration has elapsed.
				 */
				mHandler.removeCallbacks(mEndCallRunnable);
				// Example: a 30000 ms test ends 30500 ms after start, and endCall then caps the
				// measured duration at 30000.
				mHandler.postDelayed(mEndCallRunnable, getTest().getDuration() + 500);
				
				// Without CALL_PHONE permission nothing is dialed, but the timer still fires; with
				// no off-hook state seen, the run ends as a setup failure, or as a CSFB failure if
				// it began on LTE.
				placeCall(number);
			}
			
		} catch (Exception e) {
			if (!this.isCancelled()) {
				cancel();
				
				BralatroTools.logException(getClass().getName(), e);
				
				CallTestResult result = new CallTestResult();
				result.setErrorCode(CallTestTask.ERROR_CODE_2);				
				
				getListener().taskError(this, e, result);
			}
		}	
	}

	private Runnable mEndCallRunnable = new Runnable() { public void run() { endCall(); }	};
	
	/**
	 * Reached from the timer or from the IDLE callback; removing the pending timer stops it from
	 * running endCall a second time after the idle path.
	 */
	public synchronized void endCall() {
		try {
			// Remove runnable from the handler incase it was called from elsewhere
			mHandler.removeCallbacks(mEndCallRunnable);
			
			if (!this.isCancelled()) {
				
				mCallEndedOutOfService = mIsOutOfService;

                TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);

                // Listening stops before the hang-up below, so the resulting IDLE change cannot
                // re-enter endCall.
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
				
				mCallFailure = DROPPED_CALL;
				mCallFailureType = null;
				mCallDuration = 0;
				
				/*
				 * Check phone state again to determine ACTUAL call duration by reason 
				 * of being in the OFF-HOOK state. 
				 */
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {						
					// Still off-hook when the timer fires, so the call lasted the whole window;
					// duration is measured from the start and capped at the test duration.
					mCallDuration = SystemClock.elapsedRealtime() - mCallStartTime;
					mCallFailure = SUCCESSFUL_CALL;		
					if (mCallDuration > getTest().getDuration()) {
						mCallDuration = getTest().getDuration();
					}
				} else {
					// The call already ended: duration is end minus start when both stamps exist,
					// otherwise 0.
					if (mCallEndTime > 0 && mCallStartTime > 0) {
						mCallDuration = mCallEndTime - mCallStartTime;
					}
					
					if (mCallDuration > getTest().getDuration()) {
						mCallDuration = getTest().getDuration();
					}
					
					// A shortfall under 1 s counts as success. Example: in a 30000 ms test, a
					// 29500 ms call misses 500 and is SUCCESSFUL_CALL, while a 20000 ms call
					// misses 10000 and is DROPPED_CALL.
					long missedCallDuration = getTest().getDuration() - mCallDuration; 
					if (missedCallDuration < 1000) { 
						mCallFailure = SUCCESSFUL_CALL;
					} else {
						mCallFailure = DROPPED_CALL;
					}
					
				}

						
				BralatroTools.logInfo(getClass().getName(), "Call test finished, call duration " + mCallDuration + "ms, success=" + mCallFailure);
				
				// After the hang-up, finishActualTest is posted 12 s later.
				hangUpCall();									
				
				/*
				 * Finish the actual test 12 seconds after hanging up.
				 */				
				mHandler.postDelayed(mFinishActualTestRunnable, 12000);
			} 
			
		} catch (Exception e) {

            // This runs before the cancellation check, so the logger is told to stop even if the
            // task was already cancelled.
            if (mContext != null) {
                // Stop call logger
                Intent i = new Intent("com.bralatro.mcc.beaconhelper.ACTION_STOP_CALL_LOGGER");
                mContext.sendBroadcast(i);
            }
            if (!this.isCancelled()) {
				cancel();
				
				BralatroTools.logException(getClass().getName(), e);
				
				CallTestResult result = new CallTestResult();
				result.setErrorCode(CallTestTask.ERROR_CODE_3);					
				
				getListener().taskError(this, e, result);
			}

		}
	}
	
	private Runnable mFinishActualTestRunnable = new Runnable() { public void run() { finishActualTest(); }	};
	
	/**
	 * Turns endCall's failure code into the reported outcome and always reports through
	 * taskComplete unless an exception occurs.
	 */
	private synchronized void finishActualTest() {
		try {
			String number = ((CallTest)getTest()).getNumber();
			
			CallTestResult result = new CallTestResult();
			result.setNumber(number);
			result.setDuration(mCallDuration);

            // -1 is passed when no fallback was seen.
            result.setCircuitSwitchFallbackTime(mCallCSFBTime);

			// A failed call that started and lasted at least 5000 ms stays DROPPED_CALL, typed out
			// of service if service was lost at the end. Otherwise, an LTE-started call with no
			// fallback becomes a CSFB failure, and anything else is a plain setup failure.
			// Example: a started call that lasted 3000 ms falls through to the setup-failure
			// branches.
			if (mCallFailure > 0) {

				if (mCallStarted && mCallDuration >= 5000) {
					if (mCallEndedOutOfService) {
						mCallFailure = CallTestTask.DROPPED_CALL;
						mCallFailureType = CallTestTask.FAILURE_TYPE_OUT_OF_SERVICE;
					}
				} else if (mCallStartedOnLte && mCallCSFBTime <= 0) {
					mCallFailure = CallTestTask.CALL_SETUP_FAILURE;
					mCallFailureType = CallTestTask.FAILURE_TYPE_CSFB_FAILURE;
				} else {
					mCallFailure = CallTestTask.CALL_SETUP_FAILURE;
					mCallFailureType = null;
				}
			} 
			
			result.setFailure(mCallFailure);
			result.setFailureType(mCallFailureType);
			
			getListener().taskComplete(this, result);
			
		} catch (Exception e) {
			if (!this.isCancelled()) {
				cancel();
				
				BralatroTools.logException(getClass().getName(), e);
				
				CallTestResult result = new CallTestResult();
				result.setErrorCode(CallTestTask.ERROR_CODE_4);
				
				getListener().taskError(this, e, result);
			}
		}	
	}
	
    /**
     * Ends the call through the internal ITelephony interface using reflection. It gets the
     * "phone" binder from the service manager, wraps it with the stub's asInterface and invokes
     * endCall. It returns true only when endCall returns Boolean true; any exception is logged and
     * gives false.
     */
    private boolean hangUpCall() {
    	boolean success = false;
		
		try {			
	        BralatroTools.log(getClass().getName(), "Attempting to hang up call ...");
	        
	        Class<?> c = Class.forName("com.android.internal.telephony.ITelephony");
	        // Takes the first nested class of ITelephony as the stub that provides asInterface.
	        Class<?> stubClass = c.getClasses()[0];
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = serviceManagerClass.getMethod("getService", String.class);
	        Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
	
	        // A local binder is passed to ServiceManagerNative.asInterface to get a service
	        // manager object, which is then asked for the "phone" service.
	        Binder tmpBinder = new Binder();
	        tmpBinder.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
	        IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
	
	        Object phoneObject = asInterface.invoke(null, retbinder);
	        Method endCall = c.getMethod("endCall");
	        Object end = endCall.invoke(phoneObject);
	        
	        
	        // A non-Boolean return is only logged, and success stays false.
	        if (end instanceof Boolean) {
	        	BralatroTools.log(getClass().getName(), "endCall: " + (Boolean)end);
	        	success = ((Boolean)end).booleanValue();
	        } else {
	        	BralatroTools.log(getClass().getName(), "endCall: " + end.getClass().getName());        	
	        }
        
		} catch (Exception e) {
			e.printStackTrace();
        
			Log.e(getClass().getName(), "FATAL ERROR: could not connect to telephony subsystem");
			Log.e(getClass().getName(), "Exception object: " + e);
		}
		
        return success;
    }

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from a plain Context;
	 * without the permission the method returns silently.
	 */
	private void placeCall(String number) {
		if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(callIntent);
		}
	}
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {	
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			BralatroTools.logInfo(getClass().getName(), "onCallStateChanged: " + state);
			
			// Only the first IDLE after the call went off-hook records the end time and ends the
			// test early; an IDLE received before off-hook is ignored because mCallStarted is
			// still false.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mCallStarted && mCallEndTime == 0 && mCallStartTime > 0) {
					mCallEndTime = SystemClock.elapsedRealtime();
					BralatroTools.logInfo(getClass().getName(), "mCallEndTime: " + mCallEndTime);
					
					endCall();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (!mCallStarted) {
					mCallStarted = true;
					
					mHandler.postDelayed(mForceBeaconToForegroundRunnable, 10000);
				}
			}
		}

		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			try {
                TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
                int networkType =  BralatroNetworkTools.getNetworkType(mContext, telephonyManager);

                // Records fallback once: the first cell change after call start that finds a
                // non-LTE network on an LTE-started call. Example: start at 100000 and change at
                // 101800 give 1800 ms.
                if (mCallStartTime > 0 && mCallCSFBTime <= 0 && mCallStartedOnLte && networkType != TelephonyManager.NETWORK_TYPE_LTE) {
                    mCallCSFBTime = SystemClock.elapsedRealtime() - mCallStartTime;
                    BralatroTools.logInfo(getClass().getName(), "onCellLocationChanged: CSFB Time:" + mCallCSFBTime);
                }


            } catch (Exception e) {

            }

        }

        public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			
			// Any state other than in service, including emergency-only or powered off, counts as
			// out of service.
			if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
				mIsOutOfService = false;
			} else {
				mIsOutOfService = true;
			}
		}
	};

	
	/**
	 * Stops listening before hanging up, so the hang-up cannot trigger endCall, then removes every
	 * pending stage; exceptions are ignored, including the one thrown if doTask never created
	 * mHandler.
	 */
	protected void cancelTask() {
		try {			
			BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

			hangUpCall();
			
            mHandler.removeCallbacks(mEndCallRunnable);
            mHandler.removeCallbacks(mFinishActualTestRunnable);
            mHandler.removeCallbacks(mForceBeaconToForegroundRunnable);
            mHandler.removeCallbacks(mStartActualTestRunnable);

		} catch (Exception e) {
			
		}
	}


	
}
