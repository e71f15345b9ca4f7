package com.bralatro.mcc.api.roamingmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.net.HttpURLConnection;
import java.net.URL;

public class RoamingMonitor {

	private static final String INTERNET_CONNECTIVITY_TEST_ACTION = "com.bralatro.mcc.api.roamingmonitor.INTERNET_CONNECTIVITY_TEST_ACTION";
	private static final String KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED = "roaming_internet_connection_established";
	private static final String KEY_LAST_SEEN_ROAMING_MCC = "last_seen_roaming_mcc";
	private static final String KEY_CURRENT_NETWORK_MCC = "current_network_mcc";
	private static final String KEY_CURRENT_NETWORK_MNC = "cuurent_network_mnc";
	
	private static final long INTERNET_CONNECTIVITY_TEST_INTERVAL = 5 * 60 * 1000;
	
	private MccService mService;
	private int mSimMcc = 0;
	private int mCurrentNetworkMcc = 0;
	private int mCurrentNetworkMnc = 0;

	private PendingIntent mInternetConnectivityTestPendingIntent;
	private SmsBroadcastReceiver mBroadcastReceiver;
	private IntentConnectivityTestAlarmBroadcastReceiver mInternetTestBroadcastReceiver;

	public RoamingMonitor(MccService mccService) {
		mService = mccService;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
		mCurrentNetworkMcc = settings.getInt(KEY_CURRENT_NETWORK_MCC, 0);
		mCurrentNetworkMnc = settings.getInt(KEY_CURRENT_NETWORK_MNC, 0);

		mBroadcastReceiver = new SmsBroadcastReceiver();
		mInternetTestBroadcastReceiver = new IntentConnectivityTestAlarmBroadcastReceiver();
		mInternetConnectivityTestPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(INTERNET_CONNECTIVITY_TEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The SMS receiver needs the sender to hold BROADCAST_SMS, so only system SMS delivery
		// reaches it.
		if (BralatroTools.checkSelfPermission(mccService, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
			mService.registerReceiver(mBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), Manifest.permission.BROADCAST_SMS, null);
		}

		mService.registerReceiver(mInternetTestBroadcastReceiver, new IntentFilter(INTERNET_CONNECTIVITY_TEST_ACTION));

		// Any failure here, e.g. an unparsable SIM MCC, silently skips cell listening and
		// connectivity testing.
		try {
			String[] simNetworkNumbers = BralatroTools.getSimMccMnc(mService);
			mSimMcc = Integer.parseInt(simNetworkNumbers[0]);
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SIMMCC > 0) {
				mSimMcc = MccServiceSettings.OVERRIDE_SIMMCC;
			}

			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				BralatroNetworkTools.getTelephonyManager(mService).listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}

			startInternetConnectivityTesting();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Each unregister is guarded separately because the SMS receiver is only registered when the
	 * permission was granted.
	 */
	public void shutdown() {
		// Detach from service
		try {
			mService.unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e) { }
		
		try {
			mService.unregisterReceiver(mInternetTestBroadcastReceiver);
		}
		catch (Exception e) { }

		BralatroNetworkTools.getTelephonyManager(mService).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private class SmsBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
				{
					Bundle bundle = intent.getExtras();
					if (bundle != null)
					{
						String[] smsNumbers = MccServiceSettings.getRoamingSmsOperatorNumbers(mService);
						// SMS handling runs only while roaming and when operator numbers are
						// configured.
						if (!MccServiceSettings.isUserRoaming(mService) || (smsNumbers == null || smsNumbers.length <= 0)) {
							BralatroTools.logInfo(getClass().getName(), "No operator SMS numbers defined (or not roaming), ignoring SMS");
							return;
						}

						Object[] pdus = (Object[]) bundle.get("pdus");
						SmsMessage[] messages = new SmsMessage[pdus.length];

						long serviceCenterTimestamp = 0;
						String originatingNumber = null;
						String serviceCenterAddress = null;

						StringBuffer sb = new StringBuffer();

						for (int i = 0; i < messages.length; i++) {
							messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

							// A long SMS arrives as several PDUs; the sender, time and centre come
							// from the first part and the bodies are joined in order.
							if (originatingNumber == null)
							{
								originatingNumber = messages[i].getOriginatingAddress();
								serviceCenterTimestamp = messages[i].getTimestampMillis();
								serviceCenterAddress = messages[i].getServiceCenterAddress();
							}

							sb.append(messages[i].getMessageBody());
						}

						String smsString = sb.toString();
						String logMessage = "SMS: " + smsString + " Num:" + originatingNumber + " serviceCenter=" + serviceCenterAddress + " time=" + serviceCenterTimestamp;
						BralatroTools.logInfo(getClass().getName(), logMessage);

						boolean isKnownOperator = false;

						for (int i=0; i<smsNumbers.length; i+=1)
						{
							String smsNumber = smsNumbers[i];
							// Configured numbers are trimmed and blank ones skipped; matching
							// ignores case.
							if (smsNumber.length() > 0 && originatingNumber.equalsIgnoreCase(smsNumber.trim()))
							{
								isKnownOperator = true;
								break;
							}
						}

						if (!isKnownOperator)
						{
							return;
						}

						if (RegistrationManager.getInstance(mService).isRegistered())
						{
							DataCollection dataCollection = mService.getCurrentStateSnapshot();
							dataCollection.setEventType(8, 0);
							dataCollection.putString("json_sms_message", smsString);
							dataCollection.putString("json_sms_originating_number", originatingNumber);
							dataCollection.putLong("json_sms_service_centre_timestamp", serviceCenterTimestamp);

							EventQueue eventQueue = EventQueue.getInstance(mService);
							eventQueue.add(mService, dataCollection);
							eventQueue.saveQueue(mService);

							sendSms("SMS " + originatingNumber + ";" + smsString);
						}
					}
				}
			}
			catch (Exception e) {	
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void startInternetConnectivityTesting()
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mInternetConnectivityTestPendingIntent);
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
			
			// Schedules a first test in 10 s only while roaming and before any test has passed.
			// The pending alarm is always cancelled first, so repeated calls never stack alarms.
			if (MccServiceSettings.isUserRoaming(mService) && !sharedPrefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED))
			{
				// Set an alarm to attempt an internet connection
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000, mInternetConnectivityTestPendingIntent);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000, mInternetConnectivityTestPendingIntent);
				}
				else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000, mInternetConnectivityTestPendingIntent);
				}
			}
		}
		catch (Exception e) { }
	}

	public synchronized void callbackCellLocationChanged(CellLocation location)
	{
		try {

			// RETRIEVE NETWORK INFORMATION
			TelephonyManager telManager = BralatroNetworkTools.getTelephonyManager(mService);

			String currentNetworkCodes = telManager.getNetworkOperator();
			// The operator string is the 3-digit MCC followed by a 2 or 3 digit MNC, e.g. "23415"
			// gives MCC 234 and MNC 15. A short or empty string throws and the whole update is
			// skipped silently.
			int networkMcc = Integer.parseInt(currentNetworkCodes.substring(0, 3));
			int networkMnc = Integer.parseInt(currentNetworkCodes.substring(3));
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED)
			{
				if (MccServiceSettings.OVERRIDE_MCC > 0)
				{
					networkMcc = MccServiceSettings.OVERRIDE_MCC;
				}
				if (MccServiceSettings.OVERRIDE_MNC > 0)
				{
					networkMnc = MccServiceSettings.OVERRIDE_MNC;
				}
			}

			// An MCC of 0 is treated as no network and neither starts roaming handling nor clears
			// the flag.
			if (networkMcc != 0 && networkMcc != mSimMcc)
			{
				startInternetConnectivityTesting();

				// Check whether this is the first time roaming in a new country
				boolean isNewMccDetected = false;
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
				
				int lastSeenRoamingMcc = -1;
				if (sharedPrefs.contains(KEY_LAST_SEEN_ROAMING_MCC))
				{
					lastSeenRoamingMcc = sharedPrefs.getInt(KEY_LAST_SEEN_ROAMING_MCC, -1);
				}
				
				// With no stored key, -1 never matches a real MCC, so the first foreign country
				// always counts as new.
				if (networkMcc != lastSeenRoamingMcc)
				{
					isNewMccDetected = true;
				}

				// If this is the first time we've connected to this country
				// then send an SMS
				if (isNewMccDetected) 
				{
					// Stored before notifying so later cell changes in the same country do not
					// repeat the arrival step.
					Editor editor = sharedPrefs.edit();
					editor.putInt(KEY_LAST_SEEN_ROAMING_MCC, networkMcc);
					editor.commit();

					BralatroTools.log(getClass().getName(), "New foreign MCC detected (" + networkMcc + " != " + lastSeenRoamingMcc + "), sending SMS");
					sendSms("ARRIVAL");
				}
			}
			else if (mSimMcc == networkMcc) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
				if (sharedPrefs.contains(KEY_LAST_SEEN_ROAMING_MCC))
				{
					BralatroTools.log(getClass().getName(), "Home MCC detected (" + mSimMcc + " == " + networkMcc + "), removing roaming flag");
					Editor editor = sharedPrefs.edit();
					editor.remove(KEY_LAST_SEEN_ROAMING_MCC);
					editor.remove(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED);
					editor.commit();
				}
			}

			// Zero values never trigger a report. The current codes are saved so a restart does
			// not report the same network again.
			if ((networkMnc > 0 && networkMnc != mCurrentNetworkMnc) || 
					(networkMcc > 0 && networkMcc != mCurrentNetworkMcc)) {

				BralatroTools.log(getClass().getName(), "New MNC detected (" + networkMnc +" != " + mCurrentNetworkMnc + "), queuing report");

				mCurrentNetworkMnc = networkMnc;
				mCurrentNetworkMcc = networkMcc;
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(KEY_CURRENT_NETWORK_MCC, mCurrentNetworkMcc);
				editor.putInt(KEY_CURRENT_NETWORK_MNC, mCurrentNetworkMnc);
				editor.commit();

				if (RegistrationManager.getInstance(mService).isRegistered()) {
					DataCollection dataCollection = mService.getCurrentStateSnapshot();
					dataCollection.setEventType(9, 21);

					EventQueue eventQueue = EventQueue.getInstance(mService);
					eventQueue.add(mService, dataCollection);
					eventQueue.saveQueue(mService);
				}
			}
		}
		catch (Exception e) { 	}
	}

	private void sendSms(String message) {
		SmsQueue smsQueue = SmsQueue.getInstance(mService);
		smsQueue.add(message);
		smsQueue.saveQueue(mService);
		smsQueue.sendQueue(mService);
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCellLocationChanged(CellLocation loc)
		{
			super.onCellLocationChanged(loc);

			// Both debug overrides must be positive to replace the reported cell; otherwise the
			// real location is passed on.
			if (MccServiceSettings.DEBUG_MODE_ENABLED && (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0)) {
				GsmCellLocation overrideLocation = new GsmCellLocation();
				overrideLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
				callbackCellLocationChanged(overrideLocation);
			}
			else {
				callbackCellLocationChanged(loc);
			}
		}
	};

	public static boolean hasRequiredPermissions(Context context) {
		return (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}
	
	private class InternetConnectivityTest extends Thread {
		private static final String TEST_URL = "http://www.google.com";

		@Override
		public void run() {
			
			try {
				BralatroTools.log(getClass().getName(), "Testing internet connectivity: " + TEST_URL);
				HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(TEST_URL).openConnection();
				// Both connect and read are capped at 10 s so a stalled network cannot hold the
				// thread forever.
				httpUrlConnection.setConnectTimeout(10 * 1000); //10 second timeout
				httpUrlConnection.setReadTimeout(10 * 1000);
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				httpUrlConnection.setRequestProperty("Pragma", "no-cache");
				httpUrlConnection.connect();

				int responseCode = httpUrlConnection.getResponseCode();
				String responseMessage = httpUrlConnection.getResponseMessage();
				BralatroTools.log(getClass().getName(), "Response: " + responseCode + " (" + responseMessage+")");

				// Only HTTP 200 counts; redirects or other codes leave the key unset so testing
				// continues.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BralatroTools.log(getClass().getName(), "First internet connection established");
					Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
					// The stored value is the success time, but only the presence of the key is
					// ever checked to stop testing.
					editor.putLong(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED, System.currentTimeMillis());
					editor.commit();

					if (RegistrationManager.getInstance(mService).isRegistered()) {
						DataCollection dataCollection = mService.getCurrentStateSnapshot();
						dataCollection.setEventType(9, 22);

						EventQueue eventQueue = EventQueue.getInstance(mService);
						eventQueue.add(mService, dataCollection);
						eventQueue.saveQueue(mService);

						sendSms("FIRST_INTERNET");
					}
				}
			}
			catch (Exception e) {	}
		}
	}

	private class IntentConnectivityTestAlarmBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);

			if (!MccServiceSettings.isUserRoaming(mService)) {
				BralatroTools.log(getClass().getName(), "User is not roaming, stopping internet connectivity testing.");
				return;
			}

			if (sharedPrefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED)) {
				BralatroTools.log(getClass().getName(), "Internet connectivity test already passed, stopping internet connectivity testing.");
				return;
			}

			// The test runs only on mobile data, so a result over Wi-Fi is never recorded as the
			// roaming connection.
			if (BralatroNetworkTools.isMobileDataConnected(context)) {
				InternetConnectivityTest internetConnectivityTest = new InternetConnectivityTest();	
				internetConnectivityTest.start();
			}
			else {
				BralatroTools.log(getClass().getName(), "Wi-Fi connected, skipping internet connectivity test");
			}

			// set the next check
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			// Reschedules every 5 minutes (5 * 60 * 1000 ms) with an inexact alarm; the chain ends
			// only when the early returns above fire.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERNET_CONNECTIVITY_TEST_INTERVAL, PendingIntent.getBroadcast(mService, 0, new Intent(INTERNET_CONNECTIVITY_TEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}		
}
