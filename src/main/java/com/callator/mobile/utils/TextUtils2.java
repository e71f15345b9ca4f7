package com.callator.mobile.utils;

import com.callator.mobile.configuration.ConfigurationManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * General text utilities.
 */
public class TextUtils2 {

	public static final String EMPTY = "";
	private static final String MANGLED_PREFIX = "m:";
	private static final String HASH_ALGORITHM = "SHA-256";
	private static final String ERROR_SUFFIX = "err";

	/**
	 * Utility method which behaves like String's split method.
	 *
	 * @param string The string to split.
	 * @param separator The string used as separator (null or zero-length defaults to whole string).
	 * @param limit Maximum number of split elements (negative value removes this limit whereas a
	 *				value of zero does the same and also removes trailing empty strings).
	 * @return The split string in elements.
	 */
	public static String[] split(String string, String separator, int limit) {
		String[] result = null;

		// readjust null / zero-length separator
		if (separator == null || separator.length() == 0) {
			result = new String[] { string };
		} else {
			// a null string yields no elements
			if (string == null) {
				result = new String[0];
			} else {
				// define possibly reached limit
				int maxLimit = Integer.MAX_VALUE;

				// flags used for trailing empty string
				int hasSeperatorAtEnd = 0;
				boolean trailingEmptyString = true;

				// negatives values := no limit -> no different than defined max-limit
				if (limit < 0) {
					limit = maxLimit;
					trailingEmptyString = false;
				} else {
					if (limit > 0) {
						// realign values to our logic (i.e. limit := parts - 1)
						limit--;
						trailingEmptyString = false;
					} else {
						// Zero means no limit, but trailing empty strings are dropped, as with
						// String.split.
						limit = maxLimit;
					}
				}

				// vars fill for split
				StringBuffer buffer = new StringBuffer();
				Vector stringVec = new Vector();
				int vecItemCount = 0;

				// fill vector with strings
				char[] stringTokens = string.toCharArray();
				for (int i = 0; i < stringTokens.length; i++) {
					if (((i + separator.length()) <= stringTokens.length) &&
						(vecItemCount < limit) &&
						(new String(stringTokens, i, separator.length()).equals(separator))) {

						// 3 things happen here: adding to vector, clearing
						// buffer (as else accumulation is done when string is built),
						// increment vector size (as needed possibly later on)
						stringVec.addElement(buffer.toString());
						buffer.setLength(0);
						vecItemCount++;

						// adjust counter in order to avoid any separator part
						i += separator.length() - 1;
						hasSeperatorAtEnd = 1;
					} else {
						// accumulate buffer
						buffer.append(stringTokens[i]);
						hasSeperatorAtEnd = 0;
					}
				}

				// as buffer is always cleared-filled in same channel, check its content for last
				// element, but also as per trailing empty string behavior
				if ((buffer.length() > 0) ||
					((hasSeperatorAtEnd == 1) && (!trailingEmptyString))) {

					stringVec.addElement(buffer.toString());
				}
				// force generation of result array
				result = new String[stringVec.size()];
				// feed result array from vector
				for (int i = 0; i < result.length; i++) {
					result[i] = (String) stringVec.elementAt(i);
				}
			} // end else -> if (s == null)
		} // end else -> if ((separator == null) || (separator.length() == 0))

		return result;
	}

	/**
	 * Expects the form yyyy-MM-ddTHH:mm:ss.SSSZ, read as UTC. A missing T, seconds or fraction
	 * part throws ArrayIndexOutOfBoundsException; non-numeric fields throw NumberFormatException.
	 * The fraction is parsed as an integer, so ".5" sets 5 ms, not 500.
	 */
	public static Calendar parseIso8601(String isoString){
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		String[] dateTime = TextUtils2.split(isoString, "T", -1);
		String[] time = TextUtils2.split(dateTime[1], ":", -1);
		String[] date = TextUtils2.split(dateTime[0], "-", -1);
		
		calendar.set(Calendar.YEAR, Integer.parseInt(date[0]));
		// Calendar months are zero-based.
		calendar.set(Calendar.MONTH, Integer.parseInt(date[1])-1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));		
		
		String[] sec = TextUtils2.split(time[2], ".", -1);
		calendar.set(Calendar.SECOND, Integer.parseInt(sec[0]));
		
		String[] mSec = TextUtils2.split(sec[1], "Z", -1);
		calendar.set(Calendar.MILLISECOND, Integer.parseInt(mSec[0]));

		return calendar;
	}
	
	public static String formatIso8601(Calendar calendar){
		return DateUtils.toIsoString(calendar.getTime());
	}
	
	/**
	 * Utility method to replace a string literal within the source string.
	 *
	 * @param source The source string (to be modified).
	 * @param pattern The substring to be replaced.
	 * @param replacement The replacement string.
	 * @return The modified source string.
	 */
	public static String replaceLiteral(String source, String pattern, String replacement) {
		StringBuffer buffer = new StringBuffer();
		int startIdx = 0;
		int idxOld = 0;

		// An empty pattern makes this loop endless, because indexOf keeps returning startIdx.
		while ((idxOld = source.indexOf(pattern, startIdx)) != -1) {
			buffer.append(source.substring(startIdx, idxOld)).append(replacement);
			startIdx = idxOld + pattern.length();
		}
		buffer.append(source.substring(startIdx, source.length()));

		return buffer.toString();
	}

	/**
	 * Utility method to replace all occurrences of a given string (case-sensitive or not) in the
	 * specified input string.
	 *
	 * @param input The input string.
	 * @param source The string to be replaced.
	 * @param replacement The string used for replacement.
	 * @param caseSensititve Whether to use case sensitivity or not.
	 * @return The modified string.
	 */
	public static String replaceAll(String input, String source, String replacement, boolean caseSensititve) {
		String result = input;

		// An empty source, or a replacement equal to the source, leaves the input unchanged; this
		// also prevents endless loops.
		if (input != null && source != null && replacement != null &&
			source.length() != 0 && (caseSensititve ? (!source.equals(replacement)) : (!source.equalsIgnoreCase(replacement)))) {

			int fromIndex = 0;
			int sourceLength = source.length();
			int replacementLength = replacement.length();

			// case-sensitive: defined once, updated once
			if (caseSensititve) {
				fromIndex = result.indexOf(source);
			} else {
				// case-insensitive: defined once, updated twice
				fromIndex = result.toLowerCase().indexOf(source.toLowerCase());
			}

			// keep replacing until String#indexOf returns -1
			while (fromIndex != -1) {
				// replace in split pieces (one pass in outer loop does one replacement)
				result = result.substring(0, fromIndex) +
					replacement +
					result.substring(fromIndex + sourceLength);

				// pick up indicator to next replacement
				if (caseSensititve) {
					// The search resumes after the inserted replacement, so a replacement
					// containing the source is not replaced again.
					fromIndex = result.indexOf(source, fromIndex + replacementLength);
				} else {
					// case-insensitive: updated twice again
					fromIndex = result.toLowerCase().indexOf(source.toLowerCase(), fromIndex + replacementLength);
				}
			}
		}

		return result;
	}

	/**
	 * Checks to see if the specified string is null, empty or only white space.
	 *
	 * @param string The String to check (may be null).
	 * @return True if the String is null, empty or only white space.
	 */
	public static boolean isBlank(String string) {
		 boolean result = false;

		 if (string != null) {
			 int len = string.length();

			 if (len != 0) {
				 result = true;

				 for (int i = 0; i < len; i++) {
					 if (!Character.isWhitespace(string.charAt(i))) {
						 result = false;
						 break;
					 }
				 }
			 } else {
				 result = true;
			 }
		 } else {
			 result = true;
		 }

		return result;
	}

	/**
	 * Counts string occurrences for the specified character array.
	 *
	 * @param string The string in which occurrences count has to be determined.
	 * @param characters The characters whose amount is searched in the specified string.
	 *
	 * @return The amount of occurrences of characters.
	 */
	public static int countChars(String string, char[] characters){
		int amount = 0;
		for(int i = 0; i < string.length(); i++){
			char current = string.charAt(i);
			for(int j = 0; j < characters.length; j++){
				if(current == characters[j]){
					amount++;
					break;
				}
			}
		}
		return amount;
	}

	/**
	 * Counts the amount of digits in the parameter String
	 * @param string the string to scan (may be null)
	 * @return the number of digit characters
	 */
	public static int countDigits(String string){
		int result = 0;

		if(string != null){
			for(int i = 0; i < string.length(); i++){
				if(Character.isDigit(string.charAt(i))){
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Check if the string consists of digits only
	 * @return true if is numeric
	 */
    public static boolean isNumeric(String string) {
        // A null string throws here, even though countDigits accepts null. An empty string counts
        // as numeric.
        return countDigits(string) == string.length();
    }

	/**
	 * Joins all {@link Object#toString()} values from parameter list to String
	 * separated by <code>','</code>
	 * @param list containing element for joining
	 * @return String containing joined elements by <code>','</code>
	 */
	public static String join(List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object cell : list) {
			sb.append(cell);
			sb.append(',');
		}
		// Removes the trailing comma; an empty list gives an empty string.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Returns the value unchanged when no salt is configured. Otherwise it returns "m:" plus the
	 * encoded SHA-256 of salt and value, "m:" alone for null, or "m:err" if hashing fails.
	 */
	public static String hashWithSalt(String value) {
		String salt = ConfigurationManager.getInstance().unmangledItem("tracking.mangling.salt");
		boolean enabled = salt != null;

		if (enabled) {
			if (value == null) {
				value = MANGLED_PREFIX;
			} else {
				try {
					MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
					digest.update(salt.getBytes("UTF-8"));
					digest.update(value.getBytes("UTF-8"));
					byte[] digestedBytes = digest.digest();
					byte[] encodedBytes = BinaryCodec.encode(digestedBytes);
					value = MANGLED_PREFIX + new String(encodedBytes, "UTF-8");
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
					value = MANGLED_PREFIX + ERROR_SUFFIX;
				}
			}
		}

		return value;
	}

}
