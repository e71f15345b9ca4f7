/*
 * Runs one fetch of broadcast messages on a background thread. If the device is registered, it
 * reads a JSON document from a file on the SD card, turns each entry of its messages array into a
 * BroadcastMessage, and adds it to the shared BroadcastMessages store. When at least one message
 * was added, the store is saved and the BROADCAST_MESSAGES_RECEIVED intent is sent. mIsRunning is
 * set at the start of run and cleared at the end, and BroadcastMessageHttpScheduler reads it to
 * avoid starting overlapping fetches.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastMessageHttpThread extends Thread {
	private Context mContext;
	private boolean mIsRunning = false;
	
	public BroadcastMessageHttpThread(Context context) {
		mContext = context;
	}
	
	@Override
	public void run() {
		try {
			mIsRunning = true;
			
			RegistrationDetails registrationDetails = RegistrationManager.getInstance(mContext).getRegistrationDetails();
			
			// An unregistered device does nothing and sends no intent.
			if (registrationDetails.isRegistered()) {
				BroadcastMessages broadcastMessages = BroadcastMessages.getInstance(mContext);
				
				String url = MccServiceSettings.getBroadcastMessageUrl();
				url += "?registrationID=" + registrationDetails.getRegistrationId();
				url += "&language=" + BralatroTools.getDeviceLanguage();
				url += "&lastMessageID=" + broadcastMessages.getHighestMessageId();
				
				generatePostData();
				
				// Messages are read from a local file on the SD card
				String broadcastJson = SdCardTools.loadStringFromSdCard(mContext, "/MCC/broadcast_messages.json.txt");
				boolean newMessagesRetrieved = false;
				
				try {
					BralatroTools.log(getClass().getName(), "Broadcast JSON:" + broadcastJson);
					
					// Parse the JSON
					JSONObject json = new JSONObject(broadcastJson);
					// The document must be an object with a messages array; if the key is missing,
					// this throws before anything is added, and the exception is logged.
					JSONArray messages = json.getJSONArray("messages");
					
					// iterate over the json array building broadcast messages
					if (messages.length() > 0) {
						for (int i = 0 ; i < messages.length() ; i++) {
							JSONObject broadcastMessageJson = messages.getJSONObject(i);
							BroadcastMessage broadcastMessage = new BroadcastMessage(broadcastMessageJson);
							// add stores a copy and raises the store's highest id; entries are
							// added without any check for an id the store already holds.
							broadcastMessages.add(broadcastMessage);
							
							newMessagesRetrieved = true;
						}
						
						broadcastMessages.save(mContext);
					}
				} catch (Exception e) {
					BralatroTools.logException(getClass().getName(), e);
				}
				
				// This is reached after parse failures too, since they are caught above; the
				// intent is sent only when at least one entry was added.
				if (newMessagesRetrieved) {
					Intent intent = new Intent("com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED");
					mContext.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// Both catch blocks take any Exception, so the flag is also cleared after failures and a
		// later alarm can start a new thread.
		mIsRunning = false;
	}
	
	/**
	 * Builds a JSON object with an optional location block, taken from the last known location,
	 * and an optional serving_cell block for GSM-type cell locations. Any exception ends the work
	 * early, and the object is returned with whatever keys were already put.
	 */
	private JSONObject generatePostData() {
		JSONObject json = new JSONObject();
		
		try {
			Location location = BralatroLocationManager.getLastKnownLocation(mContext);
			if (location != null) {
				JSONObject jsonLocation = new JSONObject();
				jsonLocation.put("latitude", location.getLatitude());
				jsonLocation.put("longitude", location.getLongitude());
				jsonLocation.put("accuracy", location.getAccuracy());
				jsonLocation.put("utc_timestamp", location.getTime());
				json.put("location", jsonLocation);
			}

			// Get the serving cell information
			TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
	        CellLocation cellLocation = telephonyManager.getCellLocation();
	        if (cellLocation != null) {
		        if (cellLocation instanceof GsmCellLocation) {
		        	JSONObject jsonServingCell = new JSONObject();
		        	
		        	int[] mccmnc = BralatroTools.getNetworkMccMncInt(mContext);
		        	
		        	int tech = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);
		        	
					jsonServingCell.put("cid", ((GsmCellLocation)cellLocation).getCid());
		        	
		        	jsonServingCell.put("mcc", mccmnc[0]);
		        	jsonServingCell.put("mnc", mccmnc[1]);
					
		        	// Network type 1 or 2 is tagged gsm with a lac key, 13 is tagged lte with the
		        	// same getLac value stored under tac, and every other value is tagged umts
		        	// with lac.
		        	if (tech == 2 || tech == 1) {
		        		jsonServingCell.put("lac", ((GsmCellLocation)cellLocation).getLac());
		        		jsonServingCell.put("technology", "gsm");
		        	} else if (tech == 13) {
		        		jsonServingCell.put("tac", ((GsmCellLocation)cellLocation).getLac());
		        		jsonServingCell.put("technology", "lte");
		        	} else {
		        		jsonServingCell.put("lac", ((GsmCellLocation)cellLocation).getLac());
		        		jsonServingCell.put("technology", "umts");
		        	}
		        	
		        	json.put("serving_cell", jsonServingCell);
		        }
	        }
		} catch (Exception e) { }
		
		return json;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
}
