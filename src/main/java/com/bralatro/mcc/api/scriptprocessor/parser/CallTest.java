/*
 * Test that carries a phone number, set from the number attribute of a calltest element.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class CallTest extends BaseTest {
	private String mNumber;

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
	
}
