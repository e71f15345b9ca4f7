/*
 * Carries the outcome of one call test: dialed number, duration, circuit-switch fallback time, a
 * numeric failure and its type, and a service tracker points string. toJson writes the call fields
 * with the inherited error flag. Duration and fallback time start at -1 when never set, and a
 * failure value of 0 counts as a successful call.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class CallTestResult extends TestResult{	
	private String mNumber;
	private long mDuration = -1;
	private long mCircuitSwitchFallbackTime = -1;
	/**
	 * Zero means success; any other value, negative included, makes isSuccessfulCall return false.
	 */
	private int mFailure= 0;
	private String mFailureType=null;
	/**
	 * Stored and returned only; toJson does not write it.
	 */
	private String mServiceTrackerPointsJsonString = null;
	
	public void setNumber(String number){
		mNumber = number;
	}
	public String getNumber(){
		return mNumber;
	}
	public void setDuration(long duration){
		mDuration = duration;
	}
	public long getDuration(){
		return mDuration;
	}
	public void setFailure(int failure){
		this.mFailure = failure;
	}
	public boolean isSuccessfulCall() {
		if(mFailure==0)
			return true;
		else
			return false;
	}
	public int getFailure(){
		return mFailure;
	}
	public void setFailureType(String failureType){
		this.mFailureType = failureType;
	}
	public String getFailureType(){
		return mFailureType;
	}
	public void setCircuitSwitchFallbackTime(long millis){
		mCircuitSwitchFallbackTime = millis;
	}
	public long getCircuitSwitchFallbackTime(){
		return mCircuitSwitchFallbackTime;
	}
	public void setServiceTrackerPoints(String jsonString){
		mServiceTrackerPointsJsonString = jsonString;
	}
	public String getServiceTrackerPoints(){
		return mServiceTrackerPointsJsonString;
	}
	
	public JSONObject toJson(){
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("type", "calltest");
			// number and failure_type are omitted when null, while duration and csfb_time are
			// always written, as -1 if never set.
			if (mNumber != null)
				jsonObject.put("number", mNumber);
			jsonObject.put("duration", mDuration);
			if(isError())
				jsonObject.put("error", true);
			else
				jsonObject.put("error", false);
			
			// Derived from the failure value alone, independent of the inherited error flag, so
			// "error" and "call_successful" can both be true.
			jsonObject.put("call_successful", isSuccessfulCall());
			jsonObject.put("failure", mFailure);
			if (mFailureType != null)
				jsonObject.put("failure_type", mFailureType);	

			jsonObject.put("csfb_time", mCircuitSwitchFallbackTime);
		} 
		catch (Exception e) {
			
		}
		
		// A failing put leaves the keys added so far, and that partial object is returned.
		return jsonObject;
	}
	
	@Override
	public String toString(){
		return "Number:" + mNumber + " Duration:" + mDuration + " ErrorCode:" + getErrorCode() + " Failure:" + mFailure + " FailureType:" + mFailureType;
	}
}
