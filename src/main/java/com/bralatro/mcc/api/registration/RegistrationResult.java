package com.bralatro.mcc.api.registration;

/**
 * This holds the data that is returned from registration.
 *
 */
public class RegistrationResult {
	private String mRegistrationId = null;
	private String mRegistrationMessage = null;
	
	/**
	 * Create the result.
	 */
	public RegistrationResult() {
		
	}
	
	/**
	 * Set the received registration id.
	 * @param id The registration id.
	 */
	public void setRegistrationId(String id) {
		mRegistrationId = id;
	}
	
	/**
	 * Get the received registration id.
	 * @return The registration id.
	 */
	public String getRegistrationId() {
		return mRegistrationId;
	}
	
	/**
	 * Set the registration message.
	 * @param message The registration message.
	 */
	public void setRegistrationMessage(String message) {
		mRegistrationMessage = message;
	}
	
	/**
	 * Get the registration message.
	 * @return The registration message.
	 */
	public String getRegistrationMessage() {
		return mRegistrationMessage;
	}
	
	/**
	 * True if the registration id has been set.
	 * @return True if registered.
	 */
	public boolean isRegistered() {
		// Uses the same empty and "0" rules as RegistrationDetails so both agree on what counts as
		// registered.
		if (mRegistrationId != null && mRegistrationId.length()>0 && !mRegistrationId.equals("0")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Convert to string.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("RegistrationResult: ID:" + mRegistrationId + " message:" + mRegistrationMessage);
		return buffer.toString();
	}
}
