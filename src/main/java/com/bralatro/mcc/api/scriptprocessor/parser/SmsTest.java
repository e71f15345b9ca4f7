/*
 * Holds the phone number and message text of an SMS test. The XML handler fills both from the
 * number and message attributes of an smstest element, and either one stays null when its
 * attribute is absent.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class SmsTest extends BaseTest {
	private String mPhoneNumber;
	private String mMessage;
	
	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	
	
}
