/*
 * Describes one ad trigger: an integer type code plus optional conditions such as regex patterns
 * for Wi-Fi SSID, network name/code, SMS keyword and activation text, and country code, along with
 * destination numbers, minimum call duration, call direction and host-app inactivity days. Checks
 * such as containsDestinationNumber, isValidCallDuration and isHostAppInactive test live values
 * against these settings. Most pattern checks go through doMatch, which needs a full-string regex
 * match. The validator and ignore-daily-limit flag are transient, so after deserialization they
 * are null and false. lookUpTrigger turns a type code into a display name.
 */
package com.callator.mobile.model.ad.trigger;

import android.telephony.PhoneNumberUtils;

import com.callator.mobile.dao.AdValidator;
import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AdTriggerType implements Serializable {

	private static final String TAG = "AdTriggerType";
	private static final long serialVersionUID = -4270722069843293736L;

	public static final int VALUE_EOC = 0;
	public static final int VALUE_EOC_DESTINATION_NUMBER = 1;
	public static final int VALUE_WIFI = 2;
	public static final int VALUE_CHARGER = 3;
	public static final int VALUE_AIRPLANE = 4;
	public static final int VALUE_ROAMING = 5;
	public static final int VALUE_WIFI_TO_MOBILE = 6;
	public static final int VALUE_RESERVED_7 = 7;
	public static final int VALUE_IN_APP = 8;
	public static final int VALUE_SMS_IN = 9;
	public static final int VALUE_REBOOT = 12;
	public static final int VALUE_UNLOCK = 11;
	public static final int VALUE_UNINSTALL = 13;
	public static final int VALUE_LOCK = 14;
	public static final int VALUE_WIFI_AVAILABLE = 16;
	public static final int VALUE_IOS_ONLY_HOST_APP_INACTIVITY = 15;
	public static final int VALUE_TIME_OF_DAY = 17;

	// fields
	private int value;
	/**
	 * Never null; the add methods reject null entries.
	 */
	private List<String> destinationNumbers = new ArrayList<String>();
	private transient AdValidator adValidator = null;
	private String wifiSsidMatch;
	private String networkNameMatch;
	private String networkCodeMatch;
	private String minCallDuration;
	private String phoneNumberMatch;
	private String roamingStatus;
	private String callDirection;
	private String smsKeyword;
	private String smsActivationText;
	private String smsActivationNumber;
	private String smsShortCodeMatch;
	private Boolean isActiveAfterSmsIn;
	private Integer hostAppInactiveDays;
	private String countryCode;
	private String packageName;
	private transient boolean ignoreDailyLimit = false;

	public AdTriggerType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns a new array on each call, so editing it leaves the list unchanged.
	 */
	public String[] getDestinationNumbers() {
		return destinationNumbers.toArray(new String[0]);
	}

	public void addDestinationNumber(String destinationNumber) {
		// require non-null values
		if (destinationNumber == null) {
			throw new IllegalArgumentException("Numbers must not be null");
		}

		destinationNumbers.add(destinationNumber);
	}

	/**
	 * Appends to any numbers already held. A null element throws part-way, after the earlier
	 * elements have been added.
	 */
	public void setDestinationNumbers(List<String> destinationNumbers) {
		// require non-null values
		if (destinationNumbers == null) {
			throw new IllegalArgumentException("Numbers list must not be null");
		}

		for (String number : destinationNumbers) {
			addDestinationNumber(number);
		}
	}

	/**
	 * With no number pattern, each stored number is compared with the trimmed number through
	 * PhoneNumberUtils.compare, and direction is ignored. With a pattern, the number is
	 * regex-matched only when the parsed direction filter equals BOTH's value or the given
	 * direction's value.
	 */
	public boolean containsDestinationNumber(String number, CallDirection direction) {
		if (number == null) {
			return false;
		}
		// exact matches when no number pattern is set
		if (TextUtils2.isBlank(phoneNumberMatch)) {
			for (String destinationNumber : destinationNumbers) {
				if (PhoneNumberUtils.compare(destinationNumber.trim(), number.trim())) {
					return true;
				}
			}
		} else {
			int filterCallDirection = parseCallDirection(callDirection);
			if (filterCallDirection == CallDirection.BOTH.getCallDirectionValue()
					|| filterCallDirection == direction.getCallDirectionValue()) {
				return doMatch(number, phoneNumberMatch);
			}
		}

		return false;
	}

	/**
	 * minCallDuration is in seconds and callDuration in milliseconds. For example, "5" becomes
	 * 5000 ms, so 5000 gives false and 5001 gives true. A null or unparsable duration gives false.
	 */
	public boolean isValidCallDuration(Long callDuration, int minCallDurationDefault) {
		// The default is written into the field and stays there, so a later call with a different
		// default does not change it.
		if (minCallDuration == null) {
			try {
				minCallDuration = String.valueOf(minCallDurationDefault);
			} catch (Exception e) {
				Logger2.info(TAG, "Problem with minLengthCallAdDisplay: " + minCallDurationDefault);
			}
		}

		// verify call duration greater than 'x'?
		if (callDuration != null) {
			try {
				int minCallDurationInMillis = Integer.parseInt(minCallDuration) * 1000;
				return callDuration.longValue() > minCallDurationInMillis;
			} catch (Exception e) {
				Logger2.info(TAG, "Problem with minCallDuration: " + minCallDuration);
			}
		}
		// default value
		return false;
	}

	public void setAdValidator(AdValidator adValidator) {
		this.adValidator = adValidator;
	}

	public AdValidator getAdValidator() {
		return adValidator;
	}

	// WiFi
	public String getWifiSsidMatch() {
		return wifiSsidMatch;
	}

	public void setWifiSsidMatch(String wifiSsidMatch) {
		this.wifiSsidMatch = wifiSsidMatch;
	}

	public String getNetworkNameMatch() {
		return networkNameMatch;
	}

	public void setNetworkNameMatch(String networkNameMatch) {
		this.networkNameMatch = networkNameMatch;
	}

	public String getNetworkCodeMatch() {
		return networkCodeMatch;
	}

	public void setNetworkCodeMatch(String networkCodeMatch) {
		this.networkCodeMatch = networkCodeMatch;
	}
	public boolean containsWifiSsid(String ssid) {
		return doMatch(ssid, wifiSsidMatch);
	}

	public boolean containsNetworkName(String networkName) {
		return doMatch(networkName, networkNameMatch);
	}

	public boolean containsNetworkCode(String networkCode) {
		return doMatch(networkCode, networkCodeMatch);
	}

	public String getSmsShortCodeMatch() {
		return smsShortCodeMatch;
	}

	public void setSmsShortCodeMatch(String smsShortCodeMatch) {
		this.smsShortCodeMatch = smsShortCodeMatch;
	}

	public boolean containsSmsShortCode(String shortCode) {
		// The short code is compared as a phone number after trimming, and a pattern must be set.
		return shortCode != null && PhoneNumberUtils.compare(smsShortCodeMatch.trim(), shortCode.trim());
	}

	public String getSmsKeyword() {
		return smsKeyword;
	}

	public void setSmsKeyword(String smsKeyword) {
		this.smsKeyword = smsKeyword;
	}

	public boolean containsSmsKeyword() {
		return !TextUtils2.isBlank(smsKeyword);
	}

	public boolean matchSmsKeyword(String smsBody) {
		return doMatch(smsBody, smsKeyword);
	}

	public boolean containsSmsActivationNumber() {
		return !TextUtils2.isBlank(smsActivationNumber);
	}

	public boolean matchSmsActivationNumber(String smsActivationNumber) {
		// Both numbers must be non-null, since both are trimmed.
		return PhoneNumberUtils.compare(this.smsActivationNumber.trim(), smsActivationNumber.trim());
	}

	/**
	 * Tests only whether the flag was set, not its value; isActivationSmsIn returns the value
	 * itself.
	 */
	public boolean checkIfIsActive() {
		return isActiveAfterSmsIn != null;
	}

	public String getSmsActivationText() {
		return smsActivationText;
	}

	public void setSmsActivationText(String smsActivationText) {
		this.smsActivationText = smsActivationText;
	}

	public String getSmsActivationNumber() {
		return smsActivationNumber;
	}

	public void setSmsActivationNumber(String smsActivationNumber) {
		this.smsActivationNumber = smsActivationNumber;
	}

	public boolean containsSmsActivationText() {
		return !TextUtils2.isBlank(smsActivationText);
	}

	public boolean matchSmsActivationText(String smsBody) {
		return doMatch(smsBody, smsActivationText);
	}

	public boolean containsActivationSmsIn() {
		return isActiveAfterSmsIn != null;
	}

	public Boolean isActivationSmsIn() {
		return isActiveAfterSmsIn;
	}

	public void setActiveAfterSmsIn(Boolean activeAfterSmsIn) {
		this.isActiveAfterSmsIn = activeAfterSmsIn;
	}

	/**
	 * Example: activity 3.5 days ago gives 3 whole days, which is inactive for a threshold of 3
	 * and active for 4.
	 */
	public boolean isHostAppInactive(Date dateLastActivity) {
		// A missing threshold becomes 0 and is kept, so any later date counts as inactive.
		if (hostAppInactiveDays == null) {
			hostAppInactiveDays = Integer.valueOf(0);
		}

		long daysDiff = 0;
		// If the day count fails, for instance on a null date, daysDiff stays 0 and the result
		// depends on the threshold alone.
		try {
			daysDiff = daysSince(dateLastActivity);
			Logger2.debug(TAG, "The difference between " + DateFormat.getDateInstance().format(dateLastActivity) + " and " + DateFormat.getDateInstance().format(new Date())
						+ " is " + daysDiff + " days.");
		} catch (Exception e) {
			Logger2.debug(TAG, "Error to get host app inactive days: " + e.getLocalizedMessage());
		}

		return daysDiff >= hostAppInactiveDays;
	}

	private long daysSince(Date dateLastActivity) {
		// Integer division counts only whole 24-hour periods, so 47 hours gives 1, and future
		// dates give 0 or less.
		long day = 24 * 60 * 60 * 1000;

		long diff = dateLastActivity.getTime();
		long now = new Date().getTime();

		return (now - diff) / day;
	}

	/**
	 * The pattern must match the whole string (matches, not find), so "Home.*" matches "HomeNet"
	 * but not "MyHomeNet". A null on either side or an invalid pattern gives false, and the
	 * pattern is compiled again on each call.
	 */
	public boolean doMatch(String string, String pattern) {
		boolean match = false;

		if (string != null && pattern != null) {
			try {
				match = Pattern.compile(pattern).matcher(string).matches();
			} catch (Exception e) {
				Logger2.printStackTraceIfDebuggable(e);
			}
		}

		return match;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Built on the first lookUpTrigger call and kept for the life of the process.
	 */
	private static Map<Integer, String> TRIGGER_NAMES = null;

	/**
	 * Lookup trigger by trigger type
	 */
	public static String lookUpTrigger(int trigger) {
		if (TRIGGER_NAMES == null) {
			// lazy init
			TRIGGER_NAMES = new HashMap<Integer, String>();

			TRIGGER_NAMES.put(VALUE_EOC, "End of Call");
			TRIGGER_NAMES.put(VALUE_EOC_DESTINATION_NUMBER, "End of Call - Dialed Number");
			TRIGGER_NAMES.put(VALUE_WIFI, "Wifi Connection");
			TRIGGER_NAMES.put(VALUE_CHARGER, "Charging");
			TRIGGER_NAMES.put(VALUE_AIRPLANE, "Airplane Mode");
			TRIGGER_NAMES.put(VALUE_ROAMING, "Roaming");
			TRIGGER_NAMES.put(VALUE_WIFI_TO_MOBILE, "Cellular");
			TRIGGER_NAMES.put(VALUE_IN_APP, "In App");
			TRIGGER_NAMES.put(VALUE_SMS_IN, "Sms In");
			TRIGGER_NAMES.put(VALUE_REBOOT, "Reboot");
			TRIGGER_NAMES.put(VALUE_UNLOCK, "Unlock");
			TRIGGER_NAMES.put(VALUE_UNINSTALL, "Uninstall");
			TRIGGER_NAMES.put(VALUE_LOCK, "Lock");
			TRIGGER_NAMES.put(VALUE_WIFI_AVAILABLE, "Wifi Available");
			TRIGGER_NAMES.put(VALUE_IOS_ONLY_HOST_APP_INACTIVITY, "iOS only trigger");
			TRIGGER_NAMES.put(VALUE_TIME_OF_DAY, "Time Of Day");
		}

		// Codes with no name, such as 7 (VALUE_RESERVED_7) or 10, come back as "ID: 7" or "ID:
		// 10".
		if (TRIGGER_NAMES.containsKey(trigger)) {
			return TRIGGER_NAMES.get(trigger);
		} else {
			return "ID: " + trigger;
		}
	}

	public String getMinCallDuration() {
		return minCallDuration;
	}

	public void setMinCallDuration(String minCallDuration) {
		this.minCallDuration = minCallDuration;
	}

	public void setRoamingStatus(String roamingStatus) {
		this.roamingStatus = roamingStatus;
	}

	public String getRoamingStatus() {
		return roamingStatus;
	}

	public void setPhoneNumberMatch(String phoneNumber) {
		this.phoneNumberMatch = phoneNumber;
	}

	public String getPhoneNumberMatch() {
		return phoneNumberMatch;
	}

	public Integer getHostAppInactiveDays() {
		return hostAppInactiveDays;
	}

	public void setHostAppInactiveDays(Integer hostAppInactiveDays) {
		this.hostAppInactiveDays = hostAppInactiveDays;
	}

	public String getCallDirection() {
		return callDirection;
	}

	public void setCallDirection(String callDirection) {
		this.callDirection = callDirection;
	}

	/**
	 * Null gives 2, a numeric string gives its value, and anything else gives -1.
	 */
	private int parseCallDirection(String callDirectionFlag) {
		int tmpCallDirection = -1;
		if (callDirectionFlag == null) {
			tmpCallDirection = 2;
		}

		if (callDirectionFlag != null) {
			try {
				tmpCallDirection = Integer.parseInt(callDirectionFlag);
			} catch (NumberFormatException e) {
				Logger2.debug(TAG, String.format("Error parse call direction: %s  -  %s", callDirection, e.getLocalizedMessage()));
			}
		}

		return tmpCallDirection;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public boolean containsCountryCode(String countryCode) {
		// Only reports whether a country pattern is set; the argument is not consulted.
		return !TextUtils2.isBlank(this.countryCode);
	}

	public boolean filterByCountryCode(String countryCode) {
		// The stored country code is used as a regex, matched in full against the argument.
		return doMatch(countryCode, this.countryCode);
	}

	public boolean isAdWithInnAppTrigger() {
		//TODO we can make more universal if (value & VALUE_IN_App)
		return value == VALUE_IN_APP;
	}

	public void setIgnoreDailyLimit(boolean ignoreDailyLimit) {
		this.ignoreDailyLimit = ignoreDailyLimit;
	}

	public boolean getIgnoreDailyLimit() {
		return ignoreDailyLimit;
	}

}
