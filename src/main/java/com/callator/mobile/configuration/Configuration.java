package com.callator.mobile.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

/**
 * Configuration class takes care of retrieving configuration values
 * from configuration.properties and decrypting them correctly and raw retrieval
 * of simple property values
 *
 */

public abstract class Configuration {
    private static final String TAG = "Configuration";

	private static final String CONFIG_FILE_NAME = "configuration.properties";
	private String id = "?", version = "?";
	private final Properties props = new Properties();
   private static SharedPreferences overridePreferences;
    	
	/**
	 * Loads configuration.properties from the classpath, decrypts the named property and parses
	 * the result as the real property set; any failure throws at construction.
	 */
	protected Configuration(String securedPropertyName) {
		Properties common = new Properties();
		boolean success = loadProperties(common, CONFIG_FILE_NAME); 
		if (!success) {
			throw new RuntimeException("Can not load common cfg");
		}
		String commonCnfEncodedString = common.getProperty(securedPropertyName);
	
		if (TextUtils2.isBlank(commonCnfEncodedString)) {
			throw new RuntimeException("Empty enc common cfg");			
		}
		
		// The key is the last 16 characters of the CallatorService class name, so renaming or moving
		// that class changes the key and breaks decryption.
		String commonCnfDecodedString = 
						FieldValueEncoder.decryptAes(
							CallatorService.class.getName().substring(
							    CallatorService.class.getName().length() - 16), 
								commonCnfEncodedString);
		if (TextUtils2.isBlank(commonCnfDecodedString)) {		
			throw new RuntimeException("Empty dec common cfg");		
		}		
		try {
			// getBytes() uses the platform default charset for the decrypted text.
			props.load(new ByteArrayInputStream(commonCnfDecodedString.getBytes()));
			// id and ver come from the outer, unencrypted file, not from the decrypted properties.
			id = common.getProperty("id");
			version = common.getProperty("ver");
          // The file must declare exactly the SDK version, otherwise construction fails with a
          // message asking to update the file.
          if (!"3.0.30.4".equals(version)) {
            throw new IllegalArgumentException(
            String.format("Contoso configuration.properties version (%s) doesn't match the SDK version (%s). " +
                              "Update your configuration.properties file in the build.", version, "3.0.30.4"));
          }
		} catch (IOException e) {
           Logger2.printStackTraceIfDebuggable(e);
			throw new RuntimeException("Can not load dec common cfg");			
		}
	}

   /**
    * Must run before any property lookup or override call; they all dereference
    * overridePreferences and throw NullPointerException otherwise.
    */
   public static void init(Context context) {
      overridePreferences = context.getSharedPreferences("config_overrides", Context.MODE_PRIVATE);
   }

	private boolean loadProperties(Properties props, String fileName) {
		boolean result = true;
		// getResourceAsStream resolves the name relative to the concrete subclass's package; a
		// missing resource yields null and props.load then throws NullPointerException rather than
		// returning false.
		InputStream in = getClass().getResourceAsStream(fileName);
		try {
			props.load(in);			
		} catch (IOException e) { 
           Logger2.printStackTraceIfDebuggable(e);
			result = false;
		}		
		return result;
	}
	
	/**
	 * Retrieves and returns the property or enum value.
	 * 
	 * @param key key
	 * @return value
	 */
	public String getProperty2(String key) {
		String value = getPropertyWithOverride(key);
       Logger2.debug(TAG, String.format("getProperty(\"%s\") = %s", key, value));
       return value;
	}

	/**
	 * Retrieves, parses and returns the property as integer.
	 * 
	 * @param key key
	 * @return value
	 */
	public int getIntProperty(String key) {
		// Throws NumberFormatException when the key is absent or not an integer.
		int value = Integer.parseInt(getProperty2(key));
       Logger2.debug(TAG, String.format("getProperty(\"%s\") = %s", key, value));
       return value;
	}

   public int getIntPropertyOrDefault(String key, int defaultValue) {
      String value = getProperty2(key);
      // Only an empty or missing value falls back to the default; a non-numeric value still
      // throws.
      if (!TextUtils.isEmpty(value)) defaultValue = Integer.parseInt(value);
      Logger2.debug(TAG, String.format("getProperty(\"%s\") = %s", key, defaultValue));
      return defaultValue;
   }
	
	/**
	 * Retrieves, parses and returns the property as boolean.
	 * 
	 * @param key key
	 * @return value
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return parseBoolean(getProperty2(key), defaultValue);
	}

	/**
	 * Rertrieves and returns all Properties.
	 *
	 * For subclasses to be able to return integer and other typed properties.
	 */
	protected Properties getProperties() {
		return props;
	}

	protected boolean parseBoolean(String value, boolean defaultValue) {
		// Any non-null text other than "true" (case-insensitive) parses as false, not as the
		// default.
		return value != null ? Boolean.valueOf(value).booleanValue() : defaultValue;
	}

	/**
	 * Retrieves, parses and returns the property as URL and changes an https
	 * scheme of the URL to http for Android SDK_INT 8 and below.
	 * 
	 * @param key key
	 * @return value
	 */
	public String getUrlLinkProperty2(String key) {
		String value = fixUrlScheme(getPropertyWithOverride(key));
		Logger2.debug(TAG, String.format("getUrlLinkProperty(\"%s\") = %s", key, value));
		return value;
	}

   private String getPropertyWithOverride(String key) {
       String value;
       // A stored override wins even when its value differs from the file, and overrides persist
       // across launches until clearOverrides.
       if (overridePreferences.contains(key)) {
          value = overridePreferences.getString(key, null);
          Logger2.debug(TAG, String.format("getPropertyWithOverride: Returning override value: %s=%s", key, value));
       } else {
          value = props.getProperty(key);
       }
       return value;
   }

	private String fixUrlScheme(String value) {
		// Throws NullPointerException for a missing key.
		if (value.trim().toLowerCase().startsWith("https")
				&& Build.VERSION.SDK_INT <= 8) {
			// The rewritten URL is also trimmed and lowercased, so case-sensitive path or query
			// parts change on SDK_INT 8 and below.
			String newValue = value.trim().toLowerCase()
					.replaceFirst("https", "http");
           Logger2.debug(
					TAG,
					String.format(
							"Android SDK_INT = %s. Changing url from %s to %s",
							Build.VERSION.SDK_INT, value, newValue));
           // Use new value for https -> http scheme change
           value = newValue;
		}

		return value;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	public String[] getPropertyNames() {
		Set<Object> keys = props.keySet();
		return keys.toArray(new String[keys.size()]);
		
	}

   public static void addOverride(String key, String value) {
      Logger2.debug(TAG, String.format("addOverride: %s=%s", key, value));
      // Blank keys and null values are ignored; commit() writes synchronously.
      if (!TextUtils2.isBlank(key) && value != null) {
         overridePreferences.edit().putString(key, value).commit();
      }
   }

   public static void clearOverrides() {
      overridePreferences.edit().clear().commit();
   }
}
