/*
 * Sends one SMS and times it: PendingIntents for the sent and delivered broadcasts come back to a
 * receiver that records milliseconds since the send started. The test ends through
 * durationExpired, which reports completion with the current failure code, on whichever comes
 * first: a delivery report, a failed send report or the duration timer. Only an exception while
 * starting reports through taskError, with ERROR_INTERNAL. The receiver, registered without a
 * handler, and the timer both run on the main thread.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class SmsTestTask extends TestTask {
	
	/**
	 * These failure codes are stored in the result. Each also indexes SMS_ERROR_TYPES for logging,
	 * so the two must stay in the same order.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_INTERNAL = 1;
	public static final int ERROR_GENERIC_FAILURE = 2;
	public static final int ERROR_NO_SERVICE = 3;
	public static final int ERROR_RADIO_OFF = 4;
	public static final int ERROR_NULL_PDU = 5;
	public static final int ERROR_TEST_TIMED_OUT = 6;
	
	public static final int SMS_ERROR_NONE = 0;
	public static final int SMS_ERROR_INTERNAL = 1;
	public static final int SMS_ERROR_GENERIC_FAILURE = 2;
	public static final int SMS_ERROR_NO_SERVICE = 3;
	public static final int SMS_ERROR_RADIO_OFF = 4;
	public static final int SMS_ERROR_NULL_PDU = 5;
	public static final int SMS_ERROR_TEST_TIMED_OUT = 6;
	
	private static final String[] SMS_ERROR_TYPES =
            new String[]{"none", "internal", "generic", "no_service", "radio_off", "null_pdu",
                         "test_timed_out"};
	
	private static final String SMS_SENT = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_SENT";
	
	private static final String SMS_DELIVERED = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_DELIVERED";
	
	public Handler mDurationHandler;
	private Context mContext;
	private long mSmsSendStartTime = 0;
	private long mSendTime = 0;
	private long mSmscDeliveryTime = 0;
	/**
	 * Starts as timed out and becomes ERROR_NONE only on a successful send report. A test whose
	 * timer fires before any send report therefore finishes with 6. One that sent but got no
	 * delivery report finishes with 0 and a delivery time of 0.
	 */
	private int mErrorCode = ERROR_TEST_TIMED_OUT;
	
	public Runnable mDurationRunnable = new Runnable() {
		public void run() {
			durationExpired();
		}
	};
	
	private BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	long timeReceived = SystemClock.elapsedRealtime();
        	
        	if (intent.getAction().equals(SMS_SENT)) {
				int result = getResultCode();
        		//SEND RESULT HAS BEEN RECEIVED
				if (result == Activity.RESULT_OK) {
					// Only the first successful send report is timed.
					if (mSendTime == 0) {
						mErrorCode = ERROR_NONE;
		        		mSendTime = timeReceived - mSmsSendStartTime;
		        		BralatroTools.log(getClass().getName(), "SMS sent: " + mSendTime + " ms");
					}
				} else {
					// A result code not listed here keeps the previous mErrorCode, for example 6
					// if no send had succeeded yet.
					if (result == SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
						mErrorCode = ERROR_GENERIC_FAILURE;
					} else if (result == SmsManager.RESULT_ERROR_NO_SERVICE) {
						mErrorCode = ERROR_NO_SERVICE;
					} else if (result == SmsManager.RESULT_ERROR_RADIO_OFF) {
						mErrorCode = ERROR_RADIO_OFF;
					} else if (result == SmsManager.RESULT_ERROR_NULL_PDU) {
						mErrorCode = ERROR_NULL_PDU;
					}

					BralatroTools.log(getClass().getName(), "SMS failed: " + SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
				}
        	} else if (intent.getAction().equals(SMS_DELIVERED)) {
        		//SEND SMSC DELIVERY RESULT HAS BEEN RECEIVED
        		if (mSmscDeliveryTime == 0) {
        			// Any delivery broadcast counts, since its status is not read, and only the
        			// first one is timed.
        			mSmscDeliveryTime = timeReceived - mSmsSendStartTime;
            		BralatroTools.log(getClass().getName(), "SMS delivered: " + mSmscDeliveryTime + " ms");
            		try {
        				if (MccServiceSettings.DEBUG_MODE_ENABLED && intent.hasExtra("pdu")) {
	        				String msgString = BralatroTools.bytesToHex(intent.getByteArrayExtra("pdu"));
	        				BralatroTools.log(getClass().getName(), "SMS PDU Data: " + msgString);
        				}
        			} catch (Exception e) {};
	        		
	        		durationExpired();
        		}
        	}
        }
    };
	
	public SmsTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		mContext = context;
	}
	
	public void killDurationHandler() {
		try {
			mDurationHandler.removeCallbacks(mDurationRunnable);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Called from the timer, from a failed send report or from the first delivery report. It acts
	 * only while not cancelled, and it cancels before building the result from the fields as they
	 * stand.
	 */
	public void durationExpired() {
		if (!isCancelled()) {
			cancel();

			SmsTest test = (SmsTest)getTest();
			SmsTestResult result = new SmsTestResult();
			result.setNumber(test.getPhoneNumber());
			result.setMessage(test.getMessage());
			result.setSendTime(mSendTime);
			result.setSmscDeliveryTime(mSmscDeliveryTime);
			result.setFailure(mErrorCode);
			getListener().taskComplete(this, result);
		}
	}

	@Override
	protected void doTask() {
		try {
			getListener().taskStarted(this);
			
			// Reset so each run starts as timed out until a send report arrives.
			mErrorCode = ERROR_TEST_TIMED_OUT;
			
			mDurationHandler = new Handler(Looper.getMainLooper());
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());
			
			SmsTest test = (SmsTest)getTest();
			String number = test.getPhoneNumber();
			String message = test.getMessage();
								
			// Both report times are measured from this point. The value also goes into each intent
			// as the uid extra, and the fixed request code 0 with FLAG_UPDATE_CURRENT reuses any
			// matching pending intent with these extras.
			mSmsSendStartTime = SystemClock.elapsedRealtime();
			
			Intent sendIntent = new Intent(SMS_SENT);
			sendIntent.putExtra("uid", mSmsSendStartTime);
			
			Intent deliveryIntent = new Intent(SMS_DELIVERED);
			deliveryIntent.putExtra("uid", mSmsSendStartTime);
			
			// Each action needs its own filter, so the same receiver is registered twice. The
			// single unregister call in cancelTask removes both registrations.
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_SENT));
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_DELIVERED));
			
			BralatroTools.log(getClass().getName(), "Sending SMS '" + message + "' to " + number + " ...");
			
			//SEND SMS AND WAIT FOR RECEIPT
			SmsManager.getDefault().sendTextMessage(number, null, message, 
					PendingIntent.getBroadcast(mContext, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT),
					PendingIntent.getBroadcast(mContext, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e) {
			if (!isCancelled()) {
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				
				SmsTest test = (SmsTest)getTest();
				SmsTestResult result = new SmsTestResult();
				result.setNumber(test.getPhoneNumber());
				result.setMessage(test.getMessage());
				result.setFailure(ERROR_INTERNAL);
				getListener().taskError(this, e, result);
			}
		}
	}

	/**
	 * Stops the timer and unregisters the receiver. The exception from unregistering a receiver
	 * that was never registered is swallowed.
	 */
	@Override
	protected void cancelTask() {
		killDurationHandler();
		try {
			mContext.unregisterReceiver(mSmsBroadcastReceiver);
		} catch (Exception e) {

		}

	}	
	
}
