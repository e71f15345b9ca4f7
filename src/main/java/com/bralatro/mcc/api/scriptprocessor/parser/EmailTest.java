package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Settings for an email send test, filled from the test element's attributes.
 */
public class EmailTest extends BaseTest {
	private String mHostName;
	private int mPort;
	private int mEmailSize;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	private boolean mIsSecure = false;
	private String mAuthUsername;
	private String mAuthPassword;
	
	/**
	 * @return the mHostName
	 */
	public String getHostName() {
		return mHostName;
	}
	/**
	 * @param hostName the host name to set
	 */
	public void setHostName(String hostName) {
		mHostName = hostName;
	}
	/**
	 * @return the mPort
	 */
	public int getPort() {
		return mPort;
	}
	/**
	 * @param port the port to set
	 */
	public void setPort(String port) {
		setPort(tryParseInt(port));
	}
	
	public void setPort(int port) {
		mPort = port;
	}
	
	/**
	 * @return the mEmailSize
	 */
	public int getEmailSize() {
		return mEmailSize;
	}
	
	/**
	 * @param size the email size to set
	 */
	public void setEmailSize(String size) {
		setEmailSize(tryParseInt(size));
	}
	
	/**
	 * @param size the email size to set
	 */
	public void setEmailSize(int size) {
		mEmailSize = size;
	}
	
	/**
	 * @return the mEmailAddressFrom
	 */
	public String getEmailAddressFrom() {
		return mEmailAddressFrom;
	}
	/**
	 * @param emailAddressFrom the sender address to set
	 */
	public void setEmailAddressFrom(String emailAddressFrom) {
		mEmailAddressFrom = emailAddressFrom;
	}
	/**
	 * @return the mEmailAddressTo
	 */
	public String getEmailAddressTo() {
		return mEmailAddressTo;
	}
	/**
	 * @param emailAddressTo the recipient address to set
	 */
	public void setEmailAddressTo(String emailAddressTo) {
		mEmailAddressTo = emailAddressTo;
	}
	
	/**
	 * @return the mIsSecure
	 */
	public boolean isSecure() {
		return mIsSecure;
	}
	
	/**
	 * @param isSecure the secure flag to set
	 */
	public void setIsSecure(String isSecure) {
		setIsSecure(tryParseBoolean(isSecure));
	}
	
	/**
	 * @param isSecure the secure flag to set
	 */
	public void setIsSecure(boolean isSecure) {
		mIsSecure = isSecure;
	}
	
	/**
	 * Returns the Base64 form made by setPassword, not the text passed in.
	 */
	public String getPassword() {
		return mAuthPassword;
	}
	
	/**
	 * The stored value is the Base64 encoding of the given password.
	 */
	public void setPassword(String password) {
		this.mAuthPassword = BralatroTools.stringToBase64(password);
	}
	
	public String getUsername() {
		return mAuthUsername;
	}
	
	public void setUsername(String username) {
		this.mAuthUsername = username;
	}
}
