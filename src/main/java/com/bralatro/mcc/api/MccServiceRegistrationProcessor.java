/*
 * Runs one registration attempt on its own thread: an optional header-enrichment check, then the
 * registration check, then a local broadcast with a result code. Every exit path, success or
 * failure, clears running and posts MccService.reinit(false) to the main looper. The running flag
 * doubles as a cancel switch: after cancel(), the thread still finishes its network calls and
 * reinit but sends no result broadcast. setSkipHeaderEnrichementCheck must be called before
 * start() to take effect.
 */
package com.bralatro.mcc.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;

@Deprecated
public class MccServiceRegistrationProcessor extends Thread {

	/**
	 * Result codes carried in the errorCode extra of the failure broadcasts; the success broadcast
	 * sends 0.
	 */
	public static final int ERROR_NO_REQUIRED_HE_MSISDN = 1001;
	public static final int ERROR_REGISTRATION_ERROR = 1002;
	public static final int ERROR_REGISTRATION_NETWORK_ERROR = 1003;
	public static final int ERROR_HE_NETWORK_ERROR = 1004;
	
	private MccService mService;
	/**
	 * Written by this thread in run and by callers of cancel on other threads.
	 */
	private boolean running = false;
	private boolean mSkipHeaderEnrichmentCheck = false;
	
	public MccServiceRegistrationProcessor(MccService service) {
		mService = service;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setSkipHeaderEnrichementCheck(boolean skipHeaderEnrichementCheck) {
		mSkipHeaderEnrichmentCheck = skipHeaderEnrichementCheck;
	}
	
	public void run() {
		running = true;
		
		RegistrationManager registrationManager = RegistrationManager.getInstance(mService);
		
		//Perform the header enichement check if needed
		if (!mSkipHeaderEnrichmentCheck) {
			boolean headerEnrichmentRequired = MccServiceSettings.getRegistrationRequiresHeMsisdn();
			
			boolean heMsisdnDetected = true;
			try {
				heMsisdnDetected = registrationManager.performHeaderEnrichementCheck(mService);
			} catch (IOException e) {
				//Notify an error while checking the enrichment header
				if (running) {
					Intent error = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
					error.putExtra("errorCode", ERROR_HE_NETWORK_ERROR);
					BralatroTools.sendLocalBroadcast(mService, error);
				}
				running = false;
				
				//Done
				reinitService();
				return;
			}
			
			// A missing MSISDN fails only when the setting requires it; otherwise registration
			// goes ahead.
			if (headerEnrichmentRequired && !heMsisdnDetected) {
				//We are done, send a broadcast and return
				if (running) {
					Intent error = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION");
					error.putExtra("errorCode", ERROR_NO_REQUIRED_HE_MSISDN);
					BralatroTools.sendLocalBroadcast(mService, error);
				}
				running = false;
				
				//Done
				reinitService();
				return;
			}
		}
		
		try {
			// Reached when the enrichment check is skipped, passes, or is not required.
			registrationManager.performRegistrationCheck(mService);
		} catch (IOException e) {
			//Caught a network exception during the registration check
			if (running) {
                BralatroTools.logException(getClass().getName(), e);

				Intent error = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				error.putExtra("errorCode", ERROR_REGISTRATION_NETWORK_ERROR);
				BralatroTools.sendLocalBroadcast(mService, error);
			}
			running = false;
			
			//Done
			reinitService();
			return;
		} catch (RegistrationException e) {
			if (running) {
                BralatroTools.logException(getClass().getName(), e);

				//We are done, notify and send a broadcast and return
				Intent error = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				error.putExtra("errorCode", ERROR_REGISTRATION_ERROR);
				BralatroTools.sendLocalBroadcast(mService, error);
			}
			running = false;
			
			//Done
			reinitService();
			return;
		}
		
		//We are registered, save the timestamp
		SharedPreferences sp = mService.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", 0);
    	SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putLong("registration_timestamp", System.currentTimeMillis());
    	spEditor.commit();
		
		if (running) {
			Intent success = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION");
			success.putExtra("errorCode", 0);
			BralatroTools.sendLocalBroadcast(mService, success);
		}
		running = false;
		
		//Done
		reinitService();
	}
	
	/**
	 * Simple helper to reinitialise the MccService in 
	 * the UI thread. 
	 */
	private void reinitService() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				// Posted through the main looper so reinit runs on the main thread, not on this
				// worker thread.
				mService.reinit(false);
			}
		});
	}
	
	/**
	 * Only suppresses the result broadcast; the thread is not interrupted and still runs to
	 * completion.
	 */
	public void cancel() {
		running = false;
	}
}
