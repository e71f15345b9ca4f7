package com.callator.mobile.utils.version;

import com.callator.mobile.utils.TextUtils2;

/**
 * Value object for an Android versionCode of 7 digits without leading zero(s).
 * The versionCode value is immutable.
 */
public class VersionCode 
{
	/**
	 * Length, i.e. number of digits, of the value.
	 */
	private static final int LENGTH = 7;
	
	/**
	 * Simple versionCode value.
	 */
	private String value;
	
	/**
	 * Private constructor.
	 * 
	 * @param value Value of the versionCode.
	 */
	private VersionCode(String value) {
		this.value = value;
	}
	
	/**
	 * Gets raw versionCode value.
	 * 
	 * @return Raw versionCode value.
	 */
	public String getValue() {
		
		return value;
	}

	/**
	 * Checks, if this versionCode starts with given version sequence.
	 * Every part after the first one is padded to two digits.
	 * 
	 * @param version {@link DigitSequence} to match the begin of this versionCode against.
	 * @return <code>true</code>, if this versionCode starts with given version sequence.
	 */
	public boolean matchesPrefix(DigitSequence version) {
		
		// A null sequence never matches any versionCode.
		if (version != null) {
			
			StringBuilder versionSb = new StringBuilder();
			for (int i = 0; i < version.getDigits().length; i++) {
				
				// Example: digits 3, 0, 30 build "3" + "00" + "30" = "30030", which matches
				// "3003012".
				String current = String.valueOf(version.getDigits()[i].intValue());
				// The first part is never padded; parts of two or more digits are appended as they
				// are.
				if ((i != 0) && (current.length() == 1)) {
					versionSb.append("0");
				}
				versionSb.append(current);
			}
			return value.startsWith(versionSb.toString());
		}
		
		return false;
	}
	
	/**
	 * Creates an instance of VersionCode.
	 * 
	 * @param raw Raw versionCode String, not <b>null</b>.
	 * @return Instance of VersionCode.
	 * @throws IllegalArgumentException If the raw versionCode is empty, does not consist of exactly
	 *         7 digits or has leading zero(s).
	 */
	public static final VersionCode create(String raw) {
		
		if (raw == null) {
			throw new IllegalArgumentException("Android versionCode must not be null");
		}
		
		if (TextUtils2.isBlank(raw)) {
			throw new IllegalArgumentException("Android versionCode must not be empty");
		}
		
		// Together with the digit and leading-zero checks below, accepted values range from
		// 1000000 to 9999999.
		if (raw.length() != LENGTH) {
			throw new IllegalArgumentException("Android versionCode must contain exactly eight characters.");
		}
		
		if (!raw.matches("\\d+")) {
			throw new IllegalArgumentException("Android versionCode must contain only digits.");
		}
		
		// A leading zero is rejected even though the value is kept as a String and never parsed to
		// a number.
		if (raw.startsWith("0")) {
			throw new IllegalArgumentException("Android versionCode must not have leading zero(s).");
		}
		
		return new VersionCode(raw);
	}
}
