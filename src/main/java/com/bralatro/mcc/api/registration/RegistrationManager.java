package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This is the registration Manager, it controls the lifecyle of the registration process and registration details.
 *
 */
public class RegistrationManager {
	
	/**
     * Where the registration fails because the required header enrichment MSISDN is missing.
     */
	public static final int ERROR_NO_REQUIRED_HE_MSISDN = 1001;
	/**
     * Where there is a general error in the registration process.
     */
	public static final int ERROR_REGISTRATION_ERROR = 1002;
	/**
     * Where any network error occurs in the registration process.
     */
	public static final int ERROR_REGISTRATION_NETWORK_ERROR = 1003;
	/**
     * Where any network error occurs in the header enrichment check.
     */
	public static final int ERROR_HE_NETWORK_ERROR = 1004;
	
	
	// Singleton
	private static RegistrationManager mInstance = null;
	/**
	 * On first use the manager is built and then loaded from storage, so saved details replace the
	 * freshly gathered ones.
	 */
	public static synchronized RegistrationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RegistrationManager(context);
			mInstance.load(context);
		}
		return mInstance;
	}
	
	
	// Registration data
	private RegistrationDetails mRegistrationDetails;
	/**
	 * Previous registrations keyed by IMSI, capped at five entries by reset.
	 */
	private Hashtable<String, RegistrationDetails> mRegistrations;
	
	/**
	 * Construct the object.
	 * @param context The application context.
	 */
	protected RegistrationManager(Context context) {
		mRegistrationDetails = new RegistrationDetails(context);
		mRegistrations = new Hashtable<String, RegistrationDetails>();
	}
	
	/**
	 * Try and load the current registration data.
	 * @param context The application context.
	 */
	public void load(Context context) {
		// Load failures are logged and leave the in-memory defaults in place.
		try {
			if (FileTools.privateFileExists(context, "registration")) {
				RegistrationDetails temp = (RegistrationDetails) FileTools.loadObjectFromPrivateFile(context, "registration");
				if (temp != null) {
					mRegistrationDetails = temp;
					BralatroTools.logInfo(getClass().getName(), "Loaded Registration Details: " + mRegistrationDetails.toString());
				}
			}
			
			if (FileTools.privateFileExists(context, "registrations")) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Hashtable<String, RegistrationDetails> temp = (Hashtable) FileTools.loadObjectFromPrivateFile(context, "registrations");
				if (temp != null) {
					mRegistrations = temp;
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	/**
	 * Save a copy of the current registration data.
	 * @param context Application context.
	 */
	private void save(Context context) {
		
		// Save the current registration object
		// This is saved to the private storage
		try {
			// Both the current details and the history are rewritten on every save.
			FileTools.saveObjectToPrivateFile(context, "registration", mRegistrationDetails, false);
			FileTools.saveObjectToPrivateFile(context, "registrations", mRegistrations, false);
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	/**
	 * Check if we have registered this user.
	 * @return True if we registered.
	 */
	public boolean isRegistered() {
		String id = mRegistrationDetails.getRegistrationId();
		
		if (id == null || id.length() == 0 || id.equals("0")) {
			return false;
		}
		return true;
	}

	/**
	 * Check if we have registered this before.
	 * @param imsi The subscribers IMSI.
	 * @return True if we have registered this person before.
	 */
	public boolean hasRegisteredBefore(String imsi) {
		return mRegistrations.containsKey(imsi);
	}
	
	/**
	 * Get the current registration details.
	 * @return The registration details.
	 */
	public RegistrationDetails getRegistrationDetails() {
		return mRegistrationDetails;
	}
	
	/**
	 * Gets the saved registration details for a specific IMSI.
	 * @param imsi The subscribers IMSI.
	 * @return The registration details.
	 */
	public RegistrationDetails getRegistrationDetails(String imsi) {
		return mRegistrations.get(imsi);
	}
	
	/**
	 * Reset the registration.
	 * @param context The application context.
	 */
	public void reset(Context context) {
		
		// Copy the current registration to the list of old ones.
		try {
			if (mRegistrationDetails != null) {
				
				// Check we can add this one to the list
				if (mRegistrations.size() >= 5) {
					// We already have 5 so check if this one needs to be added or not
					if (!mRegistrations.containsKey(mRegistrationDetails.getImsi())) {
						// Its not in there so we need to find oldest to remove it
						long oldest = BralatroTools.currentTimeMillis();
						String foundKey = null;
						for (String key : mRegistrations.keySet()) {
							RegistrationDetails temp = mRegistrations.get(key);
							if (oldest > temp.getRegistrationDate()) {
								oldest = temp.getRegistrationDate();
								// The IMSI stored in the entry is used as the key to remove, which
								// relies on entries being stored under their own IMSI.
								foundKey = temp.getImsi();
							}
						}
						
						// Remove the oldest
						if (foundKey != null) {
							mRegistrations.remove(foundKey);
						}
					}
				}
				
				// Add it
				if (mRegistrationDetails.getImsi() != null) {
					// A copy is stored so later changes to the current object do not alter the
					// saved history entry.
					RegistrationDetails temp = new RegistrationDetails(mRegistrationDetails);
					mRegistrations.put(mRegistrationDetails.getImsi(), temp);
					BralatroTools.log(getClass().getName(), "RegistrationDetails added to the list");
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
		
		// The current details are replaced with freshly gathered ones and persisted; errors here
		// are ignored.
		try {
			// Make a blank one and clear it
			mRegistrationDetails = new RegistrationDetails(context);
			save(context);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Set the registration details object.
	 * @param details The registration details.
	 */
	public void setRegistrationDetails(RegistrationDetails details) {
		mRegistrationDetails = details;
	}
	
	/**
	 * Tell the manager that we have displayed the registration popup to the user.
	 * @param context The application context.
	 */
	public void popupDisplayed(Context context) {
		mRegistrationDetails.setRegistrationPopupDisplayed(true);
		save(context);
	}
	
	/**
	 * Perform the header enrichment check to see if we can get imsi/msisdn.
	 * @param context The application context.
	 * @return True if the user is identified.
	 */
	public boolean performHeaderEnrichementCheck(Context context) throws IOException {
		String strUrl = "";
		String strPost = "";
		String strResult = "";
		boolean identified = false;
		// The check only runs off Wi-Fi, since enrichment headers come from the mobile network; on
		// Wi-Fi it returns false without a request.
		if (!BralatroNetworkTools.isWifiConnected(context)) {
			try {
				strUrl = MccServiceSettings.headerEnrichmentCheckUrl();
				strResult = HttpTools.getData(context, strUrl);
				BralatroTools.log(getClass().getName(), "HE data: " + strResult);
				identified = parseHeaderEnrichment(context, strResult);
			} catch (IOException ex) {
				// Log the error
				strResult = ex.toString();
				// Network errors are logged before rethrowing, because the log call after the try
				// block is skipped on a throw.
				MccServiceSettings.logRequest(context, "he_GET_request.txt", strUrl, strPost, strResult);
				
				// Rethrow the exception
				throw ex;
			} catch (Exception ex) {
				BralatroTools.logException(getClass().getName(), ex);
				strResult = ex.toString();
			}
			
			MccServiceSettings.logRequest(context, "he_GET_request.txt", strUrl, strPost, strResult);
		}
		return identified;
	}
	
	/**
	 * Perform the whole registration process.
	 * 1. Create new details object.
	 * 2. Post and register the details.
	 * 3. Get the new registration id.
	 * @param context The application context.
	 * @return Registration details.
	 * @throws RegistrationException 
	 * @throws IOException 
	 */
	public RegistrationDetails performRegistrationCheck(Context context) throws IOException, RegistrationException {		
		String strUrl = "";
		String strResult = "";
		String strPost = "";
		String strRequestType = "GET";
		
		try {
			// The url is only logged once a request is about to be made
			String url = MccServiceSettings.registrationUrl();
			// Query values are appended without URL encoding.
			url += "?operatorid=" + MccServiceSettings.getAppOperator();
			url += "&language=" + BralatroTools.getDeviceLanguage();
			url += "&platform=android";
	
			RegistrationDetails details = new RegistrationDetails(context);
			
			// We are already registered AND there is no difference in data
			if (mRegistrationDetails.isRegistered() && mRegistrationDetails.equalsRegistrationDetails(details)) {
				// We are currently registered
				// Get the data to see if we need to identify against a different number
				url += "&registrationid=" + mRegistrationDetails.getRegistrationId();
				strUrl = url;
				
				strRequestType = "GET";
				strResult = HttpTools.getData(context, strUrl);
			} else {
				// We need to post and register the user
				String data = details.toXmlString();
				byte[] buffer = data.getBytes();
 				
 				BralatroTools.log(getClass().getName(), data);
 				
 				strUrl = url;
 				strPost = data;
 				strRequestType = "POST";
				strResult = HttpTools.postData(context, strUrl, buffer, "multipart/form-data", false);
			}
			
			BralatroTools.log(getClass().getName(), "Registration data: " + strResult);
			
			// Try and parse the xml
			RegistrationXmlParser parser = new RegistrationXmlParser();
			// A null parse result is treated as a failed registration and becomes a
			// RegistrationException.
			RegistrationResult result = parser.parse(strResult);
			
			if (result != null) {
				details.setRegistrationId(result.getRegistrationId());
				// The stored date is the local time of this response, which reset uses to find the
				// oldest history entry.
				details.setRegistrationDate(BralatroTools.currentTimeMillis());
				details.setRegistrationMessage(result.getRegistrationMessage());
				
				// Don't show the dialog straight away
				details.setRegistrationPopupDisplayed(false);
				
				mRegistrationDetails = details;
				BralatroTools.log(getClass().getName(), mRegistrationDetails.toString());
				
				save(context);
			} else {
				throw new RegistrationException("Error in received registration data");
			}
		} catch (IOException ex) {
			BralatroTools.logException(getClass().getName(), ex);
			strResult = ex.toString();
			MccServiceSettings.logRequest(context, "registration_" + strRequestType + "_request.txt", strUrl, strPost, strResult);
			throw ex;
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			strResult = ex.toString();
			MccServiceSettings.logRequest(context, "registration_" + strRequestType + "_request.txt", strUrl, strPost, strResult);
			throw new RegistrationException("Network error performing registration");
		}
		
		MccServiceSettings.logRequest(context, "registration_" + strRequestType + "_request.txt", strUrl, strPost, strResult);
		return mRegistrationDetails;
	}
	
	/**
	 * Try and parse a string from a header enrichment check.
	 * For example MSISDN=<number>;IMSI=<number>
	 * @param data The data string.
	 * @return True if we identified someone.
	 */
	private boolean parseHeaderEnrichment(Context context, String data) {
		boolean identified = false;
		
		try {
			// Only responses starting with "MSISDN" are parsed; for example "MSISDN=123;IMSI=456"
			// stores both values.
			if (data != null && data.startsWith("MSISDN")) {
				// Seperate the params into a string
				String[] param = data.split(";");
				
				if (param != null) {
					// Each param is a name=value pair, i.e MSISDN and the number or IMSI and the number
					for (int i=0; i<param.length; i++) {
						String[] val = param[i].split("=");
						// Pairs are split on every "=", so a value containing "=" keeps only the
						// part before it.
						if (val != null && val.length >= 2) {
							// Only a usable MSISDN marks the user as identified; an IMSI alone is
							// saved but returns false.
							if (val[0].equalsIgnoreCase("MSISDN") && val[1].length()>0 && !val[1].equals("0")) {
								SharedPreferences preferences = context.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", 0);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("msisdn", val[1].trim());
								editor.commit();
								identified = true;
							} else if (val[0].equalsIgnoreCase("IMSI") && val[1].length()>0 && !val[1].equals("0")) {
								SharedPreferences preferences = context.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", 0);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("imsi", val[1].trim());
								editor.commit();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		return identified;
	}
}
