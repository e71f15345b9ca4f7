/*
 * Runs one background upload cycle to the collection servers, as a thread or through a direct
 * static call. It first checks roaming, registration and, for scheduled runs, a stored
 * last-refresh timestamp to decide whether to go on. If a valid data connection exists, it
 * registers or re-registers. Unless only a registration check was asked for, it then flushes the
 * event, data-monitor and route-tracker queues and exchanges reported-problem messages. A UTC time
 * sync follows, then the last-refresh timestamp may be stored. A partial wake lock covers the
 * work, and a reinitialise broadcast ends most exit paths.
 */
package com.bralatro.mcc.api.http;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueueString;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.EventQueueString;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueueString;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageXmlParser;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueueString;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the two flags and the context for one cycle; all real work is in static methods so it can
 * also run without a thread.
 */
public class MccServiceHttpThread extends Thread {
	
	private static final String TAG = "MccServiceHttpThread";
	/**
	 * Shared by every instance; set while a cycle started from run() is in progress so a second
	 * thread started meanwhile exits at once. Direct callers of performHttpSending do not look at
	 * it.
	 */
	public static boolean isRunning = false;
	private Context mContext = null;
	private boolean mPerformRegistrationCheckOnly = false;
	private boolean mIsScheduledHttpRefresh = false;

	/**
	 * The flags are stored as given and passed to performHttpSending unchanged when the thread
	 * runs.
	 */
	public MccServiceHttpThread(Context context,
								boolean performRegistrationCheckOnly,
                                boolean isScheduledHttpRefresh) {
		mPerformRegistrationCheckOnly = performRegistrationCheckOnly;
        mIsScheduledHttpRefresh = isScheduledHttpRefresh;
		mContext = context;
	}
	
	@Override
	public void run() {
		try {
			
			// Returning here skips the reset at the end of run(), so the flag of the thread
			// already working stays set.
			if (isRunning) {
				return;
			}

            isRunning = true;
            performHttpSending(mContext, mPerformRegistrationCheckOnly, mIsScheduledHttpRefresh);
        } catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		// Reached after a normal finish or a caught exception, clearing the guard so the next
		// thread can run.
		isRunning = false;
	}
	
	/**
	 * Steps run in a fixed order: wake lock, roaming gate, registration gate, schedule gate,
	 * connection check, registration, queue flushes, timestamp update, time sync, reinitialise
	 * broadcast, wake-lock release. Each early return releases the lock itself.
	 */
	public static void performHttpSending(Context context,
                                          boolean performRegistrationCheckOnly,
                                          boolean isScheduledHttpRefresh) {
		
		PowerManager.WakeLock mWakeLock = null;
		// The lock is taken only when the permission is granted, and with a 60000 ms timeout so it
		// lapses even if no release is reached. Any failure is swallowed, leaving the cycle to run
		// without a lock.
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
			try {
				PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MccServiceHttpThread");			
				mWakeLock.acquire(60000);
			} catch (Throwable t) {}
		}
		
		// --------------------------------------------
		// Registration checking
		// --------------------------------------------

		// first, check if we are roaming, send data over mobile data while roaming is off, and we are not connected to WiFi
		// if so, abort the registration check as we can't send anything over HTTP now
		if (MccServiceSettings.isUserRoaming(context) 
				&& !MccServiceSettings.getSendDataOverMobileDataWhileRoaming()) {
			if (!BralatroNetworkTools.isWifiConnected(context)) {
				BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting HTTP manager");
				
				// isHeld is checked first because the timed acquire may already have expired or
				// the acquire may have failed.
				if (mWakeLock!=null) {
					try {
						if (mWakeLock.isHeld()) {
							mWakeLock.release();
						}
					} catch (Throwable t) {}
				}
				
				return;
			}
			BralatroTools.log(TAG, "User is roaming and on Wi-Fi, allowing HTTP connections");
		}

		// Read before the gates so an unregistered device can stop here when silent registration
		// is off.
		RegistrationManager registrationManager = RegistrationManager.getInstance(context);
		RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();
		
		// second, check if we are not registered and perform silent registration is not set
		// if so, there's nothing for us to do here, so we should return
		if (!MccServiceSettings.getPerformSilentRegistration()
				&& !registrationDetails.isRegistered()) {
			BralatroTools.log(TAG, "Device is not registered, aborting HTTP manager");
			
			if (mWakeLock!=null) {
				try {
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
				} catch (Throwable t) {}
			}
			
			return;
		}
		
		// --------------------------------------------
		// HTTP sending
		// --------------------------------------------
		
		// We check the minimum data sending interval against the last sending timestamp if we have one.
        // We do a separate check here because we want non-scheduled events to always trigger registration,
        // while we want scheduled events to be controlled by the settings.
		if (isScheduledHttpRefresh) {
			// Starts as true so a failure reading the preferences still lets the refresh go ahead.
			boolean dueForSending = true;
			try {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				long lastSendingTimestamp = sharedPrefs.getLong("last_http_refresh_timestamp", 0);
				long minDataSendingInterval = MccServiceSettings.getDataSendingIntervalDefault(context);
				long timeSinceLastSend = System.currentTimeMillis() - lastSendingTimestamp;
				BralatroTools.log(TAG, "Time since last HTTP refresh: " + BralatroTools.utcToTimestamp(lastSendingTimestamp)
						+ " (" + timeSinceLastSend + " ms ago), interval: " + minDataSendingInterval + " ms");
				// The 10000 ms slack lets a slightly early alarm count as due: with an interval of
				// 3600000 ms, anything over 3590000 ms since the last send is due. A negative gap,
				// from a clock set back, is also due, and a missing timestamp reads as 0 and so is
				// always due.
				dueForSending = timeSinceLastSend > (minDataSendingInterval - 10000)
						|| timeSinceLastSend < 0;
			} catch (Exception e) {
				BralatroTools.logException(TAG, e);
			}

			if (!dueForSending) {
				BralatroTools.logInfo(TAG, "Skipping HTTP refresh since check is not scheduled yet");
				// Sent even when skipping, so the service still gets its reinitialise signal on
				// this path.
				reinitService(context);

				if (mWakeLock != null) {
					try {
						if (mWakeLock.isHeld()) {
							mWakeLock.release();
						}
					} catch (Throwable t) {
					}
				}
				return;
			}
		}

		// only bother checking if we are registered if the data connection is valid
		if (MccServiceSettings.isCurrentDataConnectionValid(context)) {
			// Only the event-queue flush can turn this false. If registration fails, it stays true
			// and a scheduled run still stores its timestamp.
			boolean success = true;
			BralatroTools.log(TAG, "Starting HTTP manager @ " + BralatroTools.utcToTimestamp(System.currentTimeMillis()));
			
			// All uploads need a successful registration, and none run when only a registration
			// check was asked for.
			if (doRegistration(context)) {
				if (!performRegistrationCheckOnly) {
					// Only the event queue decides success; the other flushes log their own
					// failures and don't affect the timestamp.
					success = doFlushEventQueue(context);
					doFlushDataMonitorQueue(context);
					doFlushRouteTrackerQueue(context);
					
					if (MccServiceSettings.getCheckForSelfcareMessages(context)) {
						doProcessReportedProblemMessages(context);
					}
					try {
						// A global broadcast, sent after all flushes whatever their outcome.
						context.sendBroadcast(new Intent("com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED"));
					} catch (Exception e) {
						// ignore
					}
				}
			}

            // if this was a scheduled HTTP refresh, update data transmission timestamp
            if (isScheduledHttpRefresh && success) {
                // Written only after the uploads, so a run that lost its event upload to an
                // IOException is retried at the next scheduled check.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPrefs.edit().putLong("last_http_refresh_timestamp", System.currentTimeMillis()).commit();
            }
            // Runs whenever the data connection is valid, even if registration failed or only a
            // check was asked for.
            doUtcTimeSync(context);
            
         } else {
        	 BralatroTools.logInfo(TAG, "No valid data connection, aborting HTTP manager");
         }

		// The roaming and unregistered exits return before this, so they send no reinitialise
		// broadcast.
		reinitService(context);
		 
		if (mWakeLock!=null) {
			try {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Sends the device's current time as a query parameter and expects the reply body to be a
	 * plain number of milliseconds. That offset is then stored. On any failure the offset stays 0,
	 * nothing is stored and the exception text is logged in place of the reply. The caller ignores
	 * the return value.
	 */
	private static long doUtcTimeSync(Context context) {
		long offsetMs = 0;
		String timeSyncUrl = "";
		String result = "";
		try {
			timeSyncUrl = 
					MccServiceSettings.timeSyncUrl() + "?time=" + System.currentTimeMillis();
			result = HttpTools.getData(context, timeSyncUrl);
			offsetMs = Long.parseLong(result.trim());
			
			BralatroTools.updateUtcRealtimeOffset(offsetMs, context);
			
			BralatroTools.log(TAG, "UTC Time Offset: " + offsetMs + " ms");
			
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
			result = e.toString();
		}
		MccServiceSettings.logRequest(context, "time_sync_GET_request.txt", timeSyncUrl, "", result);
		
		return offsetMs;
	}
	
	/**
	 * Returns whether the device ended up registered. A changed SIM blocks registration unless
	 * silent registration is enabled.
	 */
	private static boolean doRegistration(Context context) {
		boolean registrationSuccess = true;
		
		if (!MccService.hasSimChanged(context) || MccServiceSettings.getPerformSilentRegistration()) {
			try {
				RegistrationManager rm = RegistrationManager.getInstance(context);
				
				boolean performRegistrationCheck = true;
									
				// if not already registered and silent registration is enabled, then do silent registration first
				if (!rm.isRegistered() && MccServiceSettings.getPerformSilentRegistration()) {
				
					try {
						String msisdnDetected = MccServiceSettings.getMsisdn(context);
						
						BralatroTools.log(TAG, "Attempting silent registration, MSISDN=" + msisdnDetected);
					
						// try and populate the MSISDN via Header Enrichment
						if (msisdnDetected == null || msisdnDetected.length()==0) {
							// this will populate the MSISDN from HE if available
								boolean headerEnrichementSuccess = false;
								try {
									// An exception from the enrichment check is treated like a
									// failed check.
									headerEnrichementSuccess = rm.performHeaderEnrichementCheck(context);
								} catch (Exception e) {
									// ignore
								}
								if (headerEnrichementSuccess) {
									BralatroTools.log(TAG, "HE obtained MSISDN=" + MccServiceSettings.getMsisdn(context));
								} else {
									BralatroTools.log(TAG, "MSISDN was not available via HE");
									// When silent registration needs an MSISDN and none could be
									// found, no request is made and the result is false.
									if (MccServiceSettings.getSilentRegistrationRequiresMsisdn()) {
										performRegistrationCheck = false;
									}
								}
						}
						
						// attempt to do the registration with or without an MSISDN available
						if (performRegistrationCheck) {
							// Otherwise the check goes ahead, with or without an MSISDN.
							registrationSuccess = rm.performRegistrationCheck(context).isRegistered();
						} else {
							registrationSuccess = false;
						}
					} catch (Exception e) {
						// probably means the silent registration failed
						registrationSuccess = false;
					}
					
				} else {
					///////
					// attempt standard registration/re-registration
					registrationSuccess = rm.performRegistrationCheck(context).isRegistered();
					///////
				}
								
				// Recorded, and the local broadcast sent, after every attempt that gets this far,
				// whether or not it registered.
				MccServiceSettings.setLastRegistrationTimestamp(context, BralatroTools.currentTimeMillis());
				
				BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION"));
				
			} catch (Exception e) {
				BralatroTools.logException(TAG, e);
			}
			
		} else {
			BralatroTools.logWarning(TAG, "SIM has changed!");
			registrationSuccess = false;
		}
		
		return registrationSuccess;
	}
	
	/**
	 * Returns false only when sending throws an IOException. An empty queue, an HTTP response
	 * error or any other exception still returns true, so only network-level failures hold back
	 * the scheduled timestamp.
	 */
	private static boolean doFlushEventQueue(Context context) {
		boolean success = true;
		HttpResponseException hre = null;
		IOException ioe = null;
		Exception e1 = null;
		String eventReportSendUrl = "";
		String data = "";
		String result = "";
		
		EventQueue eventQueue = EventQueue.getInstance(context);
		if (!eventQueue.isEmpty()) {				
			try {
				
				// The batch carries the UIDs of the events it holds, used below to remove exactly
				// those events.
				EventQueueString events = eventQueue.toJsonEventQueueString(500);

				if (events != null && events.size() > 0) {
					
					BralatroTools.log(TAG, "Sending " + events.size() + " queued JSON event reports.");
					BralatroTools.log(TAG, events.getString());

					String sendUrl = 						
							MccServiceSettings.jsonDataCollectionUrl() + "?operatorid=" + MccServiceSettings.getAppOperator();
					
					try {
						RegistrationDetails rd = RegistrationManager.getInstance(context).getRegistrationDetails();
						String regId = rd.getRegistrationId();
						// The registration id is appended only when present; any failure reading
						// it still sends without it.
						if (regId != null) {
							sendUrl += "&registrationid=" + regId;
						}
					} catch (Exception e) {}

					
					// the request URL and payload are only logged in debug mode
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						eventReportSendUrl = sendUrl;
						data = events.toString();
					}
					// If the post throws, the lines below are skipped and the events stay queued
					// for the next cycle.
					result = HttpTools.postData(context, sendUrl, events.getString().getBytes(), "multipart/form-data", true);
					
					// if we get here, we succeeded in sending the report, so remove our events from the queue
					// don't forget to save the queue when we've finished
					eventQueue.removeUids(events.getUids());					
					eventQueue.saveQueue(context);
					
					// also mark the matching reported problems as uploaded and broadcast
					ReportedProblems problems = ReportedProblems.getInstance(context);
					// Reported problems share UIDs with their events; status 1 is set on the
					// matching ones. They are saved and the local broadcast is sent only when
					// setStatus reports a change.
					if (problems.setStatus(1, events.getUids())) {
						problems.saveReportedProblems(context);
						BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
					}
				}
				
				
			} catch (HttpResponseException e) {
				BralatroTools.logException(TAG, e);
				hre = e;
			} catch (IOException e) {
				BralatroTools.logException(TAG, e);
				ioe = e;
			} catch (Exception e) {
				BralatroTools.logException(TAG, e);
				e1 = e;
			}
			
			// Only the IOException branch marks the flush as failed; the other two just record the
			// error text for the log.
			if (hre!=null) {
				result = hre.toString();
			} else if (ioe!=null) {
				result = ioe.toString();
				success = false;
			} else if (e1!=null) {
				result = e1.toString();
			}
		
			// Logged once for every non-empty queue. The URL and payload are empty strings unless
			// debug mode is on.
			MccServiceSettings.logRequest(context, "collection_POST_request.txt", eventReportSendUrl, data, result);
			
		}
		
		return success;
	}
	
	/**
	 * Wraps the queued data-monitor reports in a single reports element whose attributes carry the
	 * device, SIM and app details, then posts it.
	 */
	private static void doFlushDataMonitorQueue(Context context) {
		String dataReportSendUrl = "";
		String data = "";
		String result = "";
		
		try {
			
			DataMonitorQueue dataMonitorQueue = DataMonitorQueue.getInstance(context);
			
			RegistrationManager rm = RegistrationManager.getInstance(context);
			RegistrationDetails rd = rm.getRegistrationDetails();
		
			if (!dataMonitorQueue.isEmpty()) {
				
				DataMonitorQueueString dataReports = dataMonitorQueue.getDataReportsXml();
				
				BralatroTools.log(TAG, "Sending " + dataReports.size() + " data monitor reports");
				
				String sendUrl = 
						MccServiceSettings.dataMonitorCollectionUrl() + "?operatorID=" + MccServiceSettings.getAppOperator();
				
				try {
					String regId = rd.getRegistrationId();
					if (regId != null) {
						sendUrl += "&registrationid=" + regId;
					}
				} catch (Exception e) {}
				
				// construct the payload XML
				String payload = "";
				payload += "<reports imei=\"" + BralatroTools.makeXmlSafe(rd.getImei()) + "\" ";
				String imsi = rd.getImsi();
				// A missing IMSI is sent as "0" so the attribute always holds a value.
				if (imsi==null || imsi.length()==0) {
					imsi = "0";
				}
				payload += "imsi=\"" + BralatroTools.makeXmlSafe(imsi) + "\" ";
				payload += "msisdn=\"" + BralatroTools.makeXmlSafe(rd.getMsisdn()) + "\" ";
				payload += "simMCC=\"" + rd.getSimMcc() + "\" ";
				payload += "simMNC=\"" + rd.getSimMnc() + "\" ";
				payload += "manufacturer=\"" + BralatroTools.makeXmlSafe(android.os.Build.MANUFACTURER) + "\" ";
				payload += "model=\"" + BralatroTools.makeXmlSafe(android.os.Build.MODEL) + "\" ";
				payload += "os_version=\"" + BralatroTools.makeXmlSafe(android.os.Build.VERSION.RELEASE) + "\" ";
				payload += "platform=\"android\" ";
				payload += "app_version=\"" + MccServiceSettings.getAppVersion(context) + "\">\n";
				payload += dataReports.getString();
				payload += "</reports>";
				
				// the request URL and payload are only logged in debug mode
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					data = payload;
					dataReportSendUrl = sendUrl;
				}
				result = HttpTools.postData(context, sendUrl, payload.getBytes(), "multipart/form-data", true);
				
				// if we get here, we succeeded in sending the report, so remove our reports from the queue
				// don't forget to save the queue when we've finished
				dataMonitorQueue.removeUids(dataReports.getUids());					
				dataMonitorQueue.save(context);
				
			}
		
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
			result = e.toString();
		}
		
		// Called even for an empty queue, in which case the URL, payload and result are all empty
		// strings.
		MccServiceSettings.logRequest(context, "data_monitor_POST_request.txt", dataReportSendUrl, data, result);
		
	}
	
	/**
	 * Posts the queued routes as XML, then removes them from the queue and marks the matching
	 * recorded routes as uploaded.
	 */
	private static void doFlushRouteTrackerQueue(Context context) {
		String routeSendUrl = "";
		String data = "";
		String result = "";
		
		try {
			RouteTrackerQueue trackerQueue = RouteTrackerQueue.getInstance(context);
			RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(context);
		
			if (!trackerQueue.isEmpty()) {
				
				RouteTrackerQueueString routes = trackerQueue.getRoutesXml();
				
				BralatroTools.log(TAG, "Sending " + routes.size() + " queued routes.");
				
				String sendUrl = 
						MccServiceSettings.routeTrackerCollectionUrl() 
							+ "?operatorID=" + MccServiceSettings.getAppOperator();
		
				try {
					String regId = RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
					if (regId != null) {
						sendUrl += "&registrationid=" + regId;
					}
				} catch (Exception e) {}
				
				// the request URL and payload are only logged in debug mode
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					routeSendUrl = sendUrl;
					data = routes.getString();
				}
				result = HttpTools.postData(context, sendUrl, routes.getString().getBytes(), "multipart/form-data", true);
				
				// if we get here, we succeeded in sending the route, so remove our routes from the queue
				// don't forget to save the queue when we've finished
				trackerQueue.removeUids(routes.getUids());					
				trackerQueue.save(context);
				
				// also mark these recorded routes as uploaded

                if (recordedRoutes.setStatus(1, routes.getUids())) {
                    recordedRoutes.save(context);
                    BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
                }
			}
		
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
			result = e.toString();
		}
		
		MccServiceSettings.logRequest(context, "route_collection_POST_request.txt", routeSendUrl, data, result);
		
	}
	
	/**
	 * Makes one request that both uploads queued outgoing messages and fetches new ones. It uses
	 * POST when messages are queued and GET otherwise. The lastmessageid parameter tells the
	 * server which messages the device already has, and the reply is parsed the same way in both
	 * cases.
	 */
	private static void doProcessReportedProblemMessages(Context context) {
		String messageSendUrl = "";
		String data = "";
		String result = "";
		String action = "";
		
		try {
			// Returning here skips the request log at the end of the method.
			if (!MccServiceSettings.getCheckForSelfcareMessages(context)) {
				return;
			}
				
			RegistrationManager rm = RegistrationManager.getInstance(context);
			RegistrationDetails rd = rm.getRegistrationDetails();
		
			String installationUid = rd.getInstallationId();
			String registrationId = rd.getRegistrationId();
			
			// send any outgoing messages (which have already been added to reported problems)
			
			ReportedProblemMessageQueue messageQueue = ReportedProblemMessageQueue.getInstance(context);

			ReportedProblemMessageQueueString messages = null;
			if (!messageQueue.isEmpty()) {
				
				messages = messageQueue.getMessagesXml();
									
				BralatroTools.log(TAG, "Sending " + messages.size() + " queued messages.");
			}
			
			ReportedProblems problems = ReportedProblems.getInstance(context);
			
			// With no reported problems, no request is made at all, and any queued messages stay
			// in the queue.
			if (!problems.isEmpty()) {
				
				String sendUrl = MccServiceSettings.bidirectionalReportMessageUrl()
						+ "?operatorID=" + MccServiceSettings.getAppOperator()
						+ "&installationuid=" + installationUid
						+ "&lastmessageid=" + problems.getHighestMessageId()
						+ "&registrationid=" + registrationId;
				
				// the request URL, payload and method are only logged in debug mode
				if (messages != null) {
					BralatroTools.logInfo(TAG, "Messages XML=" + messages.getString());
					
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						messageSendUrl = sendUrl;
						data = messages.getString();
						action = "POST";
					}
					// Queued messages are removed only after the post returns without throwing.
					result = HttpTools.postData(context, sendUrl, messages.getString().getBytes(), "multipart/form-data", true);
					
					// remove all these messages from the queue					
					messageQueue.removeUids(messages.getUids());					
					
					// don't forget to save the queue when we've finished
					messageQueue.save(context);
				} else {
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						action = "GET";
						messageSendUrl = sendUrl;
					}
					result = HttpTools.getData(context, sendUrl);
					data = "";
				}
				
				// construct an XML document from the returned data
				ReportedProblemMessageXmlParser parser = new ReportedProblemMessageXmlParser();
				// The parser works on the reply of either method; an empty or unparsable reply
				// falls into the "no additional messages" branch.
				ArrayList<ReportedProblemMessage> incomingMessages = parser.parse(result);
									
				boolean additionalMessages = false;
				if (incomingMessages != null && incomingMessages.size()>0) {
					Iterator<ReportedProblemMessage> iterator = incomingMessages.iterator();
					ReportedProblemMessage message;
					while (iterator.hasNext()) {
						
						message = iterator.next();
						
						// Done before the broadcast check, so broadcast-type messages also feed
						// the highest id sent with the next request.
						problems.setHighestMessageId(message.getMessageId());
						
						if (message.getType()!= null && message.getType().equalsIgnoreCase("broadcast")) {
							continue;
						}
						
						// add this message to the reported problems					
						if (problems.addMessage(message)) {
							
							BralatroTools.log(TAG, "Additional message received for problem UID:" + message.getEventUid());
							
							// mark the problem as having additional data received
							problems.setStatus(2, message.getEventUid());
							additionalMessages = true;
						}							
					}
										
					// commit all the updates to the database and file system
					if (additionalMessages) {
						problems.saveReportedProblems(context);
					}
					
				} else {
					BralatroTools.log(TAG, "No additional messages received");
				}
				
				// Both a local and a global broadcast are sent, so in-process and outside
				// listeners both hear of the new messages.
				if (additionalMessages) {
					// send a broadcast to the UI
					BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
					context.sendBroadcast(new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
				}				
			}						
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
			result = e.toString();
		}
		// The log file name comes from the method: a debug-mode POST logs to
		// "self_care_POST_request.txt". Outside debug mode the action stays empty, and the name
		// becomes "self_care__request.txt".
		action = "self_care_" + action + "_request.txt";
		MccServiceSettings.logRequest(context, action, messageSendUrl, data, result);
	}
	
	/**
	 * Global broadcast carrying this app's package name, so a receiver can tell which app's
	 * service it concerns.
	 */
	private static void reinitService(Context context) {
		Intent i = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
		i.putExtra("package_name", context.getPackageName());
		context.sendBroadcast(i);
	}

    /**
     * Removing the key makes the next scheduled check read 0, so that refresh is always due.
     * Failures are ignored.
     */
    public static void resetLastSendingTimestamp(Context context) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPrefs.edit().remove("last_http_refresh_timestamp").commit();
        } catch (Exception e) {
            // do nothing
        }
    }
	
}
