package com.bralatro.mcc.api.registration;

/**
 * The registration server gave no usable registration.
 */
public class RegistrationException extends Exception {

	public RegistrationException(String message) {
		super(message);
	}
}
