/*
 * Holds one SMS test's number, message, failure code, send time and delivery time. toJson writes
 * only the type tag and the inherited timestamp, so the other fields stay out of the JSON, and an
 * exception returns null.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class SmsTestResult extends TestResult {
	
	private String mNumber;
	private String mMessage;
	/**
	 * Failure holds one of SmsTestTask's ERROR_* codes. The times are milliseconds after sending
	 * started, or 0 when no report arrived.
	 */
	private int mFailure;
	private long mSendTime;
	private long mSmscDeliveryTime;
	
	public void setNumber(String number) {
		mNumber = number;
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public void setFailure(int failure) {
		mFailure = failure;
	}
	
	public int getFailure() {
		return mFailure;
	}
	
	public void setSendTime(long sendTime) {
		mSendTime = sendTime;
	}
	
	public long getSendTime() {
		return mSendTime;
	}
	
	public void setSmscDeliveryTime(long deliveryTime) {
		mSmscDeliveryTime = deliveryTime;
	}
	
	public long getSmscDeliveryTime() {
		return mSmscDeliveryTime;
	}

	@Override
	public JSONObject toJson() {
		JSONObject smsTestObject = null;
		try {
			smsTestObject = new JSONObject();
			smsTestObject.put("type", "smstest");
			smsTestObject.put("timestamp", getTimestamp());

		} catch (Exception e) {
			smsTestObject = null;
		}
		return smsTestObject;
	}
	
}
