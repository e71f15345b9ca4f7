package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * This class represents all the information we gather about a user in registration.
 * You can view the data through the data properties in this class.
 *
 */
public class RegistrationDetails implements Serializable {
	
	private static final long serialVersionUID = -226972924397573379L;
	
	private String mOperatorId = "";
	private String mImei = null;
	private String mImsi = null;
	private String mMsisdn = null;
	private int mSimMcc = 0;
	private int mSimMnc = 0;
	private String mSimSerial = null;
	private String mPlatform = "android";
	private String mAppVersion = null;
	private String mDeviceManufacturer = null;
	private String mDeviceModel = null;
	private String mPlatformVersion = "";
	
	private String mDeviceId = null;
	private String mSubscriberId = null;
	private String mInstallationId = null;
	
	private long mRegistrationDate = 0;
	private String mRegistrationId = null;
	private String mRegistrationMessage = null;
	private boolean mRegistrationPopupDisplayed = true;
	
	/**
	 * Collects device, SIM and app details at construction time; a failure reading telephony data
	 * leaves those fields at their defaults rather than aborting.
	 */
	public RegistrationDetails(Context context) {	
		
		mOperatorId = "" + MccServiceSettings.getAppOperator();
		mAppVersion = MccServiceSettings.getAppVersion(context);
		mPlatform = "android";
		mPlatformVersion = Build.VERSION.RELEASE;
		mDeviceManufacturer = Build.MANUFACTURER;
		mDeviceModel = Build.MODEL;
		mRegistrationPopupDisplayed = true;
		mInstallationId = MccServiceSettings.getUniqueInstallationId(context);
		
		// Any exception here stops the remaining SIM reads, so fields after the failing call keep
		// their initial null or 0 values.
		try {
			TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(context);
			mImei = BralatroTools.getImei(context);
			mMsisdn = MccServiceSettings.getMsisdn(context);
			mImsi = MccServiceSettings.getImsi(context);
        	int[] res = BralatroTools.getSimMccMncInt(context);
        	mSimMcc = res[0];
        	mSimMnc = res[1];
			mSimSerial = telephonyManager.getSimSerialNumber();
		} catch(Exception ex) {
			
		}
		
		// The hashed device ID is derived before incognito clearing below, so it survives even
		// when the raw IMEI is removed.
		if (mImei != null && mImei.length()>0 && !mImei.equals("0")) {
			mDeviceId = BralatroTools.md5Hash(mImei);
		}
		
		// Subscriber ID prefers the MSISDN hash and falls back to the IMSI hash; empty strings and
		// "0" count as unknown.
		if (mMsisdn != null && mMsisdn.length()>0 && !mMsisdn.equals("0")) {
			mSubscriberId = BralatroTools.md5Hash(mMsisdn);
		} else {
			if (mImsi != null && mImsi.length()>0 && !mImsi.equals("0")) {
				mSubscriberId = BralatroTools.md5Hash(mImsi);
			}
		}
		
		// Clearing happens after hashing, so incognito keeps the derived IDs but drops the raw
		// identifiers; the fields compared later are then null on both sides.
		if(MccServiceSettings.getIncognitoModeEnabled()) {
			// Incognito mode is enabled
			mSimSerial = null;
			mImsi = null;
			mMsisdn = null;
			mImei = null;
		}
	}
	
	/**
	 * Copy constructor to make a saved copy of registration details.
	 * @param regDetails The details to copy.
	 */
	public RegistrationDetails(RegistrationDetails regDetails) {
		// mPlatform is not copied; the copy keeps its field default, which is "android" as well.
		mOperatorId = regDetails.mOperatorId;
	    mImei = regDetails.mImei;
	    mImsi = regDetails.mImsi;
	    mMsisdn = regDetails.mMsisdn;
	    mSimMcc = regDetails.mSimMcc;
	    mSimMnc = regDetails.mSimMnc;
	    mSimSerial = regDetails.mSimSerial;
	    mAppVersion = regDetails.mAppVersion;
	    mDeviceManufacturer = regDetails.mDeviceManufacturer;
	    mDeviceModel = regDetails.mDeviceModel;
	    mPlatformVersion = regDetails.mPlatformVersion;

	    mDeviceId = regDetails.mDeviceId;
	    mSubscriberId = regDetails.mSubscriberId;
	    mInstallationId = regDetails.mInstallationId;
	    mRegistrationDate = regDetails.mRegistrationDate;
	    mRegistrationId = regDetails.mRegistrationId;
	    mRegistrationMessage = regDetails.mRegistrationMessage;
	    mRegistrationPopupDisplayed = regDetails.mRegistrationPopupDisplayed;
	}
	
	/**
	 * Compare the identifying data of two registration details objects.
	 * @param details The details to compare with.
	 * @return True if they are equal.
	 */
	public boolean equalsRegistrationDetails(RegistrationDetails details) {
		// Registration date, ID, message, popup flag, manufacturer and model are excluded, so a
		// device with a new registration ID still matches if its identifying data is unchanged.
		return 
		eq(mImei, details.getImei()) &&
		eq(mImsi, details.getImsi()) &&
		eq(mMsisdn, details.getMsisdn()) &&
		eq(mSimSerial, details.getSimSerial()) &&
		eq(mAppVersion, details.getAppVersion()) &&
		eq(mDeviceId, details.getDeviceId()) &&
		eq(mSubscriberId, details.getSubscriberId()) &&
		eq(mInstallationId, details.getInstallationId()) &&
		eq(mPlatformVersion, details.getPlatformVersion()) &&
		mSimMcc == details.getSimMcc() &&
		mSimMnc == details.getSimMnc() &&
		eq(mOperatorId, details.getOperatorId());
	}
	
	/**
	 * Compare 2 objects for equality. Will work with strings.
	 * @param obj1 First object.
	 * @param obj2 Second object.
	 * @return True if they are equal.
	 */
	private final boolean eq(Object obj1, Object obj2) {
		
		// Null-safe equality: two nulls are equal, one null is not, otherwise it defers to equals.
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 == null && obj2 != null) {
			return false;
		} else if (obj1 != null && obj2 == null) {
			return false;
		} else {
			return obj1.equals(obj2);
		}
	}
	
	/**
	 * Set the registration ID.
	 * @param id The registration ID.
	 */
	public void setRegistrationId(String id) {
		mRegistrationId = id;
	}
	
	/**
	 * Get the registration ID returned by the server.
	 * @return The registration ID.
	 */
	public String getRegistrationId() {
		return mRegistrationId;
	}

	/**
	 * Get the operator ID string.
	 * @return The operator ID.
	 */
	public String getOperatorId() {
		return mOperatorId;
	}

	/**
	 * Get the users IMEI.
	 * @return The IMEI.
	 */
	public String getImei() {
		return mImei;
	}

	/**
	 * Get the users IMSI.
	 * @return The IMSI.
	 */
	public String getImsi() {
		return mImsi;
	}

	/**
	 * Get the users MSISDN if found.
	 * @return The Msisdn.
	 */
	public String getMsisdn() {
		return mMsisdn;
	}

	/**
	 * Get the SIM card MCC.
	 * @return The SIM card MCC.
	 */
	public int getSimMcc() {
		return mSimMcc;
	}

	/**
	 * Get the SIM card MNC.
	 * @return The SIM card MNC.
	 */
	public int getSimMnc() {
		return mSimMnc;
	}

	/**
	 * Get the SIM card serial number.
	 * @return The SIM card serial number.
	 */
	public String getSimSerial() {
		return mSimSerial;
	}

	/**
	 * Get the platform, which is 'android'.
	 * @return The platform string.
	 */
	public String getPlatform() {
		return mPlatform;
	}
	
	/**
	 * Get the app version.
	 * @return The app version.
	 */
	public String getAppVersion() {
		return mAppVersion;
	}


	/**
	 * Get the device manufacturer.
	 * @return The device manufacturer.
	 */
	public String getDeviceManufacturer() {
		return mDeviceManufacturer;
	}


	/**
	 * Get the device model.
	 * @return The device model.
	 */
	public String getDeviceModel() {
		return mDeviceModel;
	}


	/**
	 * Get the device ID which is an hash of the IMEI in this SDK.
	 * @return The hashed device id.
	 */
	public String getDeviceId() {
		return mDeviceId;
	}


	/**
	 * Get the subscriber ID. In this SDK this is an hash of the MSISDN if it is known, otherwise its an hash of the IMSI.
	 * @return The hashed subscriber id.
	 */
	public String getSubscriberId() {
		return mSubscriberId;
	}


	/**
	 * Get the unique installation ID.
	 * @return The unique installation ID.
	 */
	public String getInstallationId() {
		return mInstallationId;
	}
	
	/**
	 * Get the time in ms when the registration was done.
	 * @return The time of the registration.
	 */
	public long getRegistrationDate() {
		return mRegistrationDate;
	}
	
	/**
	 * Set the time when the registration was done.
	 * @param time The time in ms of the registration.
	 */
	public void setRegistrationDate(long time) {
		mRegistrationDate = time;
	}

	/**
	 * Get the current platform version (OS version).
	 * @return The platform/OS version.
	 */
	public String getPlatformVersion() {
		return mPlatformVersion;
	}
	
	/**
	 * Get the string that was returned from the server upon registration.
	 * @return The registration message.
	 */
	public String getRegistrationMessage() {
		return this.mRegistrationMessage;
	}
	
	/**
	 * Set the registration string.
	 * @param message The registration message.
	 */
	public void setRegistrationMessage(String message) {
		this.mRegistrationMessage = message;
	}
	
	
	/**
	 * Check if this is registered. If it has a registrationid then we say its registered.
	 * @return If we say registered or not.
	 */
	public boolean isRegistered() {
		// Empty string and "0" are treated as no registration ID, matching the server-side "not
		// registered" values used elsewhere in this package.
		if (mRegistrationId != null && mRegistrationId.length()>0 && !mRegistrationId.equals("0")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Did we show the registration popup for this one.
	 * @param displayed True if it was displayed.
	 */
	public void setRegistrationPopupDisplayed(boolean displayed) {
		mRegistrationPopupDisplayed = displayed;
	}
	
	/**
	 * Has this registration popup been displayed.
	 * @return True if it has been displayed.
	 */
	public boolean hasRegistrationPopupBeenDisplayed() {
		return mRegistrationPopupDisplayed;
	}
	
	/**
	 * Turn this object into an xml string with a <register> root element containing
	 * the app type, operator, device, SIM and ID values. Empty or "0" values are left out.
	 * @return The xml string.
	 */
	public String toXmlString() {
		// Values that are missing, empty or "0" are omitted rather than sent as empty elements.
		StringBuffer buf = new StringBuffer();
		
		buf.append("<register>");
		buf.append("<app_type>" + MccServiceSettings.getAppType() + "</app_type>");
		buf.append("<operator_id>" + mOperatorId + "</operator_id>");
		// IMEI, IMSI, operator and hashed IDs are appended without escaping, unlike the free-text
		// fields.
		if (mImei != null && mImei.length() > 0 && !mImei.equals("0")) {
			buf.append("<imei>" + mImei + "</imei>");
		}
		if (mImsi != null && mImsi.length() > 0 && !mImsi.equals("0")) {
			buf.append("<imsi>" + mImsi + "</imsi>");
		}
		if (mMsisdn != null && mMsisdn.length() > 0 && !mMsisdn.equals("0")) {
			buf.append("<msisdn>" + makeXmlSafe(mMsisdn) + "</msisdn>");
		}
		buf.append("<platform>" + mPlatform + "</platform>");
		buf.append("<os_version>" + makeXmlSafe(mPlatformVersion) + "</os_version>");
		
		// The app version is cut to its first 24 characters; for example a 30-character version
		// string sends only characters 0 to 23.
		String appVersion = mAppVersion;
		// mAppVersion must not be null here or this call throws.
		if (appVersion.length() > 24) {
			appVersion = appVersion.substring(0, 24);
		}
		buf.append("<app_version>" + makeXmlSafe(appVersion) + "</app_version>");
		buf.append("<handset_model>" + makeXmlSafe(mDeviceModel) + "</handset_model>");
		buf.append("<handset_manufacturer>" + makeXmlSafe(mDeviceManufacturer) + "</handset_manufacturer>");
		// MCC and MNC default to 0, which passes this check and is sent as 0.
		if (mSimMcc >= 0) {
			buf.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
		}
		if (mSimMnc >= 0) {
			buf.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
		}
		if (mSimSerial != null && mSimSerial.length() > 0 && !mSimSerial.equals("0")) {
			buf.append("<sim_serial>" + makeXmlSafe(mSimSerial) + "</sim_serial>");
		}
		if (mSubscriberId != null) {
			buf.append("<subscriber_id>" + mSubscriberId + "</subscriber_id>");
		}
		if (mDeviceId != null) {
			buf.append("<device_id>" + mDeviceId + "</device_id>");
		}
		if (mInstallationId != null) {
			buf.append("<installation_id>" + mInstallationId + "</installation_id>");
		}
		
		buf.append("</register>");
		
		return buf.toString();
	}

	
    /**
     * Convert this object to a string.
     * @return The string representation.
     */
	@Override
	public String toString() {
		return new StringBuffer()
		.append("-- RegistrationDetails ------------------------")
		.append("\nOperator ID: " + mOperatorId)
		.append("\nApp Type: " + MccServiceSettings.getAppType())
		.append("\nIMSI: " + mImsi)
		.append("\nIMEI: " + mImei)
		.append("\nMSISDN: " + mMsisdn)
		.append("\nPlatform: " + mPlatform)
		.append("\nOS Version: " + mPlatformVersion)
		.append("\nApp Version: " + mAppVersion)
		.append("\nHandset Model: " + mDeviceModel)
		.append("\nHandset Manufacturer: " + mDeviceManufacturer)
		.append("\nSIM MCC/MNC: " + mSimMcc + "/" + mSimMnc)
		.append("\nSIM Serial: " + mSimSerial)
		.append("\n-- IDs -----------------------------------------")
		.append("\nSubscriber ID: " + mSubscriberId)
		.append("\nDevice ID: " + mDeviceId)
		.append("\nInstallation ID: " + mInstallationId)
		.append("\nRegistration ID: " + mRegistrationId)
		.append("\nRegistration Message: " + mRegistrationMessage)
		.toString();
	}
	
	/**
	 * Returns null for null input, so a null value is appended as the text "null".
	 */
	private String makeXmlSafe(String data) {
		if (data == null) {
			return null;
		}
		// Ampersand is replaced first so the entities added by the later replacements are not
		// escaped again.
		return data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
