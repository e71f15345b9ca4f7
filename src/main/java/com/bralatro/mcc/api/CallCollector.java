/*
 * Follows phone calls from telephony state changes and turns each one into an AlertEvent that is
 * classified as a normal call, dropped call, problem call or call setup failure before being
 * handed to a CallCollectorListener. callStateChanged drives the lifecycle: the first off-hook
 * state opens the event in callStarted, and the return to idle closes it in processCallEnd.
 * processCallEnd either registers the event at once when it finds an error code or queues a
 * delayed registration. Meanwhile serviceStateChanged, cellChanged, outgoingNumberChanged and
 * locationUpdated amend or reclassify the same shared mCallAlertEvent, and registerCallAlert
 * reports a finished event to the listener and clears it. The last-alert timestamps and redial
 * counters persist across calls and are read or cleared through the getters.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.Locale;

/**
 * The synchronized entry points run one at a time on an instance, so telephony callbacks and the
 * main-looper runnable that calls registerCallAlert do not interleave their changes to the shared
 * call state.
 */
public class CallCollector {

    /**
     * Alert ids passed as the second argument of the listener callbacks; a call setup failure is
     * also reported under DROPPED_CALL_ALERT, and RINGING_CALL_ALERT is only sent in debug mode.
     */
    public static final int DROPPED_CALL_ALERT = 5;
    public static final int CALL_ALERT = 6;
    public static final int PROBLEM_CALL_ALERT = 7;
    public static final int RINGING_CALL_ALERT = 8;

    /**
     * Durations in milliseconds from call start to call end: processCallEnd checks an outgoing
     * call of at most 5000 ms for setup failure, and serviceStateChanged treats a call shorter
     * than 10000 ms that loses service as a setup failure rather than a drop.
     */
    public static final int CALL_SETUP_FAILURE_DURATION_THRESHOLD = 5000;
    public static final int CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD = 10000;

    /**
     * Values written under "modem_error_code" into both the start and end data of the call alert.
     * Each code this class assigns is paired with an end subtype: the 100x and log-generated codes
     * with 1, the 200x codes with 19, and 3002 and 3004 with 13.
     */
    public static final int MODEM_ERROR_CODE_LOW_SIGNAL_DROP = 1001;
    public static final int MODEM_ERROR_CODE_NO_SERVICE = 1004;
    public static final int MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK = 1005;

    public static final int MODEM_ERROR_CODE_INVALID_CELL = 1003;
    public static final int MODEM_ERROR_CODE_CSF_LTE_FALLBACK = 2001;
    public static final int MODEM_ERROR_CODE_CSF_INVALID_CELL = 2002;
    public static final int MODEM_ERROR_CODE_CSF_LOW_SIGNAL_DROP = 2003;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE = 2004;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK = 2005;
    public static final int MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP = 3002;
    /**
     * These small codes come only from the end reason passed to callStateChanged, mapped in
     * determineModemErrorCode.
     */
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION = 2;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE = 11;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL = 13;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_GENERAL = 9;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR = 23;
    public static final int MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE = 3004;

    /**
     * Upper bound in milliseconds between call start and the first non-LTE cell change for
     * cellChanged to treat the change as an LTE fallback and restart the call event.
     */
    public static final int LTE_CSFB_VOLTE_THRESHOLD = 15000;

    private Context mContext = null;

    private CallCollectorListener mListener = null;
    /**
     * Started for each new call when call MOS testing is enabled; a new call cancels the previous
     * sampler first, and callEnded cancels it as well.
     */
    private CallCollectorPingSampler mCallPingSampler = null;

    /**
     * The single running or ended-but-unregistered call event; every handler reads or replaces
     * this field, and registerCallAlert sets it back to null once a finished event has been handed
     * off.
     */
    private AlertEvent mCallAlertEvent = null;
    /**
     * Used only in debug mode to time how long the phone rings, from the first RINGING state to
     * the next state of any other kind.
     */
    private AlertEvent mRingingCallAlertEvent = null;

    /**
     * Start times of the most recent alert of each kind, read through the getters; 0 means none
     * recorded since the last clear.
     */
    private long mLastDropCallAlertTimestamp = 0;
    private long mLastProblemCallAlertTimestamp = 0;
    private long mLastCallAlertTimestamp = 0;
    private long mLastCallSetupFailureAlertTimestamp = 0;
    /**
     * Previous state given to callStateChanged, compared with the new one so that repeated OFFHOOK
     * or IDLE notifications neither start nor end a call twice.
     */
    private int mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Start and end of the current call in milliseconds; their difference is stored as
     * "dropped_call_duration".
     */
    private long mCurrentCallEndTime = -1;
    private long mCurrentCallStartTime = -1;
    /**
     * Set by setInternalOutgoingNumber and cleared by setInternalIncomingNumber; nothing resets it
     * at call end, so it carries over to the next call until one of those is called again.
     */
    private boolean mCurrentCallIsOutgoing = false;
    private String mCurrentCallOutgoingNumber = "";
    /**
     * Taken from "is_wifi_calling_active" at call start; no handler gives a Wi-Fi call an error
     * code or a dropped, problem or setup-failure subtype.
     */
    private boolean mCurrentCallIsWifiCall = false;
    /**
     * Counts consecutive outgoing calls to the same number, each starting within
     * ALERT_REDIAL_ATTEMPT_THRESHOLD of the previous attempt; processCallEnd moves
     * mLastRedialAttemptTimestamp to each call's end, so the window runs from when the last call
     * finished.
     */
    private int mRedialAttempts = 0;
    private String mRedialOutgoingNumber = "";
    private long mLastRedialAttemptTimestamp = 0;

    /**
     * The context is used for settings lookups, the telephony manager, permission checks and
     * airplane-mode reads.
     */
    public CallCollector(Context context) {
        mContext = context;
    }

    /**
     * registerCallAlert and callStarted check for a null listener before calling it.
     */
    public void setListener(CallCollectorListener listener) {
        this.mListener = listener;
    }

    /**
     * Drops the current call without reporting it and returns the state to idle, so the next
     * OFFHOOK starts a fresh call; the redial counters, last-alert timestamps, ringing event and
     * ping sampler are left as they are.
     */
    public void reset() {
        this.mCallAlertEvent = null;
        this.mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
        this.mCurrentCallStartTime = 0;
        this.mCurrentCallEndTime = 0;
    }

    /**
     * Answers only for CALL_ALERT: true once a call event exists and has run for at least
     * ALERT_DURATION_THRESHOLD; any other id, or an exception from the event, gives false.
     */
    public synchronized boolean hasAlertStarted(int alertId) {
        boolean isAlertStarted = false;
        try {
            switch (alertId) {
                case CALL_ALERT:
                    if (mCallAlertEvent != null && mCallAlertEvent.getRunningDuration() >= MccServiceSettings.ALERT_DURATION_THRESHOLD) {
                        isAlertStarted = true;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return isAlertStarted;
    }

    public synchronized void serviceStateChanged(DataCollection dc) {
        // If service state goes to OUT_OF_SERVICE or EMERGENCY_ONLY then we have
        // either a dropped call, problem call or call setup failure

        long currentTimestamp = BralatroTools.currentTimeMillis();
        // Only "telephony_off", "out_of_service" and "emergency_only" have an effect; any other
        // state, or a missing one, leaves the call untouched.
        String serviceState = dc.getString("service_state");

        if (serviceState != null) {
            try {
                // Telephony off or airplane mode discards the current call through reset without
                // reporting it; an exception from this check is swallowed and the service-loss
                // handling below still runs.
                if (serviceState.equals("telephony_off") || inAirplaneMode()) {
                    BralatroTools.log(getClass().getName(), "serviceStateChanged: telephony_off");
                    this.reset();
                    return;
                }
            } catch (Exception ex) {
            }

            if ((serviceState.equals("out_of_service") || serviceState.equals("emergency_only"))) {
                // Only a non-Wi-Fi call with a pending event is classified, in one of two cases:
                // the call is still running and this service loss ends it, or it has already ended
                // and is waiting for its delayed registration.
                if (mCallAlertEvent != null && !mCurrentCallIsWifiCall) {
                    if (!mCallAlertEvent.hasFinished()) {
                        // Service loss during the call counts as its end. With setup-failure
                        // classification enabled, a call shorter than
                        // CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD is a setup failure;
                        // otherwise it is a drop. For example a 4000 ms call gives code 2005 with
                        // subtype 19, and a 30000 ms call gives 1005 with subtype 1.
                        mCurrentCallEndTime = currentTimestamp;
                        mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();

                        String networkType = dc.getString("cell_location_type");
                        // A missing, empty, gsm or unknown cell type labels network_type as
                        // Unknown; callStarted and processCallEnd apply the same rule, so start
                        // and end data are labelled alike.
                        if (networkType == null ||
                                networkType.length() == 0 ||
                                networkType.equalsIgnoreCase("gsm") ||
                                networkType.equalsIgnoreCase("unknown")) {
                            dc.putString("network_type", "Unknown");
                        }
                        dc.putLong("dropped_call_duration", (mCurrentCallEndTime - mCurrentCallStartTime));
                        mCallAlertEvent.endEvent(dc);

                        long callDuration = mCallAlertEvent.getDuration();

                        // On handsets listed in handsetReportsIncorrectOutOfService the event is
                        // still ended here, but this method gives it no error code or subtype.
                        if (!handsetReportsIncorrectOutOfService()) {
                            if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && callDuration < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                                mCallAlertEvent.setEndAlertSubtype(19);
                            } else {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                                mCallAlertEvent.setEndAlertSubtype(1);
                            }
                        }
                    } else {
                        // The call had already ended, so the gap between its end and this service
                        // loss decides. Within ALERT_DROPPED_CALL_THRESHOLD it becomes a drop, or
                        // a setup failure if shorter than 10000 ms with classification on. Within
                        // ALERT_PROBLEM_CALL_THRESHOLD it becomes a problem call with code 3004. A
                        // later gap leaves it unchanged. The timestamps recorded here use the
                        // call's start time.
                        long callEndTimeDelta = currentTimestamp - mCallAlertEvent.getEndTime();
                        long callDuration = mCallAlertEvent.getDuration();

                        if (!handsetReportsIncorrectOutOfService()) {
                            if (callEndTimeDelta < MccServiceSettings.ALERT_DROPPED_CALL_THRESHOLD) {
                                if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && callDuration < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                                    mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                    mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                    mCallAlertEvent.setEndAlertSubtype(19);
                                    mLastCallSetupFailureAlertTimestamp = mCallAlertEvent.getStartTime();
                                } else {
                                    mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                    mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                    mCallAlertEvent.setEndAlertSubtype(1);
                                    mLastDropCallAlertTimestamp = mCallAlertEvent.getStartTime();
                                }
                            } else if (callEndTimeDelta < MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
                                mCallAlertEvent.setEndAlertSubtype(13);
                                mLastProblemCallAlertTimestamp = mCallAlertEvent.getStartTime();
                            }
                        }
                    }

                    // registerCallAlert reports the event only if it has finished, then clears it,
                    // so a delayed registration queued by processCallEnd finds nothing left to
                    // report when it runs.
                    this.registerCallAlert();
                }
            }
        }
    }

    public synchronized void cellChanged(DataCollection dc) {
        try {
            // Acts only on a running, non-Wi-Fi call; a null cell type in either data set throws
            // inside the try and nothing changes.
            if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished() && !mCurrentCallIsWifiCall) {
                DataCollection dcStart = mCallAlertEvent.getStartDataCollection();
                String currentLocationType = dc.getString("cell_location_type");
                String startLocationType = dcStart.getString("cell_location_type");

                // First check for CSFB on all drop calls => LTE to 3G
                if (!currentLocationType.equalsIgnoreCase("lte")) {
                    if (startLocationType.equalsIgnoreCase("lte")) {
                        if (!mCallAlertEvent.getStartDataCollection().containsKey("json_call_csfb_time")) {

                            // Time from call start to this first non-LTE cell. For example, a
                            // start at 10000 ms and a change at 13000 ms gives 3000, below
                            // LTE_CSFB_VOLTE_THRESHOLD, so the event is restarted; a change 20000
                            // ms in is left alone. The json_call_csfb_time check means this
                            // happens at most once per event.
                            long csfbTime = dc.getTimestamp() - dcStart.getTimestamp();
                            int redialAttempts = mCallAlertEvent.getStartDataCollection().getInt("redial_attempts", 0);

                            if (csfbTime < LTE_CSFB_VOLTE_THRESHOLD) {
                                long originalStartTime = dcStart.getTimestamp();
                                String dcStartIncomingNumber = dcStart.getString("json_call_incoming_number", null);
                                String dcStartOutgoingNumber = dcStart.getString("json_call_outgoing_number", null);

                                // The replacement's start data is the post-fallback cell data,
                                // while time_stamp keeps the original start time and the redial
                                // count and one number are copied across; callEventStarted is not
                                // called again for it.
                                mCallAlertEvent = new AlertEvent(12, dc);
                                mCallAlertEvent.getStartDataCollection().putString("json_call_type", "call_start", false);
                                mCallAlertEvent.getStartDataCollection().putLong("json_call_csfb_time", csfbTime, false);
                                mCallAlertEvent.getStartDataCollection().putInt("redial_attempts", redialAttempts, false);
                                mCallAlertEvent.getStartDataCollection().putLong("time_stamp", originalStartTime, false);

                                // Carry the outgoing/incoming number over to the new alert event
                                if (dcStartIncomingNumber != null) {
                                    mCallAlertEvent.getStartDataCollection().putString("json_call_incoming_number", dcStartIncomingNumber);
                                } else if (dcStartOutgoingNumber != null) {
                                    mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", dcStartOutgoingNumber);
                                }

                                BralatroTools.log(getClass().getName(), "CSFB Time = " + csfbTime + " originalStartTime=" + originalStartTime);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removing the incoming number matters because processCallEnd prefers
     * json_call_incoming_number when present, so the outgoing number would otherwise be ignored at
     * call end. Null or empty numbers, and calls without a running event, are ignored.
     */
    public synchronized void outgoingNumberChanged(String outgoingNumber) {
        try {
            if (outgoingNumber != null && outgoingNumber.length() > 0) {
                if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {
                    mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", outgoingNumber, false);
                    mCallAlertEvent.getStartDataCollection().remove("json_call_incoming_number");
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Needs to be called before the OFFHOOK state for the call to count as outgoing: callStarted
     * reads the flag and number for redial counting, and processCallEnd checks only short outgoing
     * calls for setup failure.
     */
    public synchronized void setInternalOutgoingNumber(String outgoingNumber) {
        mCurrentCallOutgoingNumber = outgoingNumber;
        mCurrentCallIsOutgoing = true;
    }

    /**
     * Marks the next call as incoming, which resets redial tracking in callStarted and keeps the
     * call out of the short-call setup-failure check.
     */
    public synchronized void setInternalIncomingNumber(String incomingNumber) {
        // The incoming number itself is not stored
        mCurrentCallOutgoingNumber = "";
        mCurrentCallIsOutgoing = false;
    }

    /**
     * Bound to the main looper and created the first time processCallEnd queues a delayed
     * registration.
     */
    private Handler mQueueCallEventsHandler;

    private Runnable mQueueCallEventRunnable = new Runnable() {
        @Override
        public void run() {
            CallCollector.this.registerCallAlert();
        }
    };

    /**
     * Reports a finished call event, if there is one, and clears it; an unfinished or absent event
     * is left in place, so extra calls do nothing.
     */
    public synchronized void registerCallAlert() {
        try {
            // Cancel any prior messages queued to call this method, since other events
            // may also try to register a call alert.
            if (mQueueCallEventRunnable != null && mQueueCallEventsHandler != null) {
                mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
            }

            if (mCallAlertEvent != null && mCallAlertEvent.hasFinished()) {
                if (mListener != null) {
                    // The fallback time is recorded in the start data; copying it into the end
                    // data when positive puts it in both halves of the reported event.
                    long csfbTime = mCallAlertEvent.getStartDataCollection().getLong("json_call_csfb_time", -1);
                    if (csfbTime > 0) {
                        mCallAlertEvent.getEndDataCollection().putLong("json_call_csfb_time", csfbTime, false);
                    }
                    // The end types tested match the subtypes this class sets: 1 for drops, 13 for
                    // problem calls and 19 for setup failures, the last reported under
                    // DROPPED_CALL_ALERT with its own log line.
                    if (mCallAlertEvent.getEndType() == 1) {
                        BralatroTools.log(getClass().getName(), "Dropped call registered");
                        // The listener receives a new AlertEvent built from the current one,
                        // because the field is set to null straight after.
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CallCollector.DROPPED_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == 13) {
                        BralatroTools.log(getClass().getName(), "Problem call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CallCollector.PROBLEM_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == 19) {
                        BralatroTools.log(getClass().getName(), "Call setup failure registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CallCollector.DROPPED_CALL_ALERT);
                    } else {
                        BralatroTools.log(getClass().getName(), "Normal call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CallCollector.CALL_ALERT);
                    }
                }

                // Cleared even when no listener is set, so an event nobody heard is discarded
                // rather than kept.
                mCallAlertEvent = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * errorCode is the end reason handed to determineModemErrorCode when the call ends. For
     * example, IDLE, RINGING, OFFHOOK, IDLE opens the call at OFFHOOK and closes it at IDLE, while
     * an unanswered IDLE, RINGING, IDLE still runs callEnded, which stamps the end and redial
     * times without any event.
     */
    public synchronized void callStateChanged(int state, DataCollection dc, String errorCode) {
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mRingingCallAlertEvent == null) {
                    // Debug mode only: the ringing event opens on the first RINGING state and is
                    // ended and reported on the next state of any other kind.
                    mRingingCallAlertEvent = new AlertEvent(28, dc);
                }
            } else {
                if (mRingingCallAlertEvent != null) {
                    mRingingCallAlertEvent.endEvent(dc);

                    mListener.callEventEnded(new AlertEvent(mRingingCallAlertEvent), CallCollector.RINGING_CALL_ALERT);
                    mRingingCallAlertEvent = null;
                }
            }
        }

        if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            callStarted(dc);
        } else if (state == TelephonyManager.CALL_STATE_IDLE && mCurrentCallState != TelephonyManager.CALL_STATE_IDLE) {
            callEnded(dc, errorCode);
        }

        // Stored after the transition checks so that they compare against the previous state.
        mCurrentCallState = state;
    }

    private void callStarted(DataCollection dc) {
        try {
            long currentTimestamp = BralatroTools.currentTimeMillis();

            if (mCurrentCallIsOutgoing) {
                // Check to see if the call is a re-dial attempt
                if (mCurrentCallOutgoingNumber.equals(mRedialOutgoingNumber) &&
                        (currentTimestamp - mLastRedialAttemptTimestamp) < MccServiceSettings.ALERT_REDIAL_ATTEMPT_THRESHOLD) {
                    mRedialAttempts++;
                    mLastRedialAttemptTimestamp = currentTimestamp;
                } else {
                    mRedialOutgoingNumber = mCurrentCallOutgoingNumber;
                    mLastRedialAttemptTimestamp = currentTimestamp;
                    mRedialAttempts = 0;
                }
            } else {
                // An incoming call so we reset re-dial attempt counters and timestamps
                mRedialAttempts = 0;
                mRedialOutgoingNumber = "";
                mLastRedialAttemptTimestamp = 0;
            }

            // Put in the start data so every call alert carries the count, and cellChanged copies
            // it into a replacement event.
            dc.putInt("redial_attempts", mRedialAttempts);

            mCurrentCallStartTime = currentTimestamp;
            mCurrentCallIsWifiCall = dc.getBoolean("is_wifi_calling_active");

            // Double check to make sure we dont have a current call alert that has
            // not been registered yet
            this.registerCallAlert();

            // An unfinished event from an earlier call is kept as is, and this call neither opens
            // a new event nor starts a ping sampler.
            if (mCallAlertEvent == null) {
                String networkType = dc.getString("cell_location_type");

                if (networkType == null ||
                        networkType.length() == 0 ||
                        networkType.equalsIgnoreCase("gsm") ||
                        networkType.equalsIgnoreCase("unknown")) {
                    dc.putString("network_type", "Unknown");
                }

                // Call start type
                dc.putString("json_call_type", "call_start");

                if (mCurrentCallIsWifiCall) {
                    dc.putBoolean("json_is_wifi_call", true);
                }

                // Attempt to record the incoming number, otherwise the outgoing number
                String incomingNumber = dc.getString("incoming_number", null);

                if (incomingNumber != null) {
                    dc.putString("json_call_incoming_number", incomingNumber);
                } else {
                    String outgoingNumber = dc.getString("outgoing_number", null);
                    if (outgoingNumber != null) {
                        dc.putString("json_call_outgoing_number", outgoingNumber);
                    }
                }

                // Alert type 12 is the call event type; cellChanged builds its replacement with
                // the same type.
                mCallAlertEvent = new AlertEvent(12, dc);

                if (mListener != null) {
                    // The listener gets the same object this class keeps amending, unlike
                    // callEventEnded, which receives a new AlertEvent.
                    mListener.callEventStarted(mCallAlertEvent, CallCollector.CALL_ALERT);
                }

                // Start ping sampling
                if (MccServiceSettings.getCallMosTestingEnabled(mContext)) {
                    // A sampler from an earlier call is cancelled before the new one starts, and
                    // the new one is given the same listener.
                    if (mCallPingSampler != null) {
                        mCallPingSampler.cancel();
                    }

                    String targetURL = MccServiceSettings.getCallMosTestingUrl(mContext);
                    long testStartDelay = MccServiceSettings.getCallMosTestingStartDelay(mContext);
                    long sampleInterval = MccServiceSettings.getCallMosTestingSampleInterval(mContext);
                    long sampleMaxPings = MccServiceSettings.getCallMosTestingSampleMaxPings(mContext);
                    long sampleMaxTime = MccServiceSettings.getCallMosTestingSampleMaxTime(mContext);
                    long maxTestDuration = MccServiceSettings.getCallMosTestingMaxDuration(mContext);
                    long interPingDelay = MccServiceSettings.getCallMosTestingInterPingDelay(mContext);

                    mCallPingSampler = new CallCollectorPingSampler(
                            mContext, testStartDelay, sampleInterval, targetURL,
                            interPingDelay, sampleMaxPings, sampleMaxTime, maxTestDuration
                    );

                    mCallPingSampler.setListener(mListener);
                    mCallPingSampler.start();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The sampler is cancelled after processCallEnd, including when processCallEnd returns early
     * after a setup failure.
     */
    private void callEnded(DataCollection dc, String endReason) {
        processCallEnd(dc, endReason);

        if (mCallPingSampler != null) {
            mCallPingSampler.cancel();
        }
    }

    private void processCallEnd(DataCollection dc, String endReason) {
        try {
            long currentTimestamp = BralatroTools.currentTimeMillis();

            mCurrentCallEndTime = currentTimestamp;
            // Moving the redial timestamp to the call end makes the next redial window start when
            // this call finished.
            mLastRedialAttemptTimestamp = mCurrentCallEndTime;
            // Written into the end data before any event check, so it is present whichever branch
            // follows.
            long callDuration = mCurrentCallEndTime - mCurrentCallStartTime;
            dc.putLong("dropped_call_duration", callDuration);

            if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {
                String networkType = dc.getString("cell_location_type");
                if (networkType == null ||
                        networkType.length() == 0 ||
                        networkType.equalsIgnoreCase("gsm") ||
                        networkType.equalsIgnoreCase("unknown")) {
                    dc.putString("network_type", "Unknown");
                }

                if (mCurrentCallIsWifiCall) {
                    dc.putBoolean("json_is_wifi_call", true);
                }

                String incomingNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_incoming_number", null);
                if (incomingNumber != null) {
                    dc.putString("json_call_incoming_number", incomingNumber);
                } else {
                    String outgoingNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_outgoing_number", null);
                    if (outgoingNumber != null) {
                        dc.putString("json_call_outgoing_number", outgoingNumber);
                    }
                }

                // The setup-failure checks run only when endEvent returns true.
                if (mCallAlertEvent.endEvent(dc)) {
                    mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();

                    // Cancel also any pending queued alerts
                    if (mQueueCallEventsHandler != null) {
                        mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
                    }

                    // Check for CSF during LTE fallback
                    if (!mCurrentCallIsWifiCall && MccServiceSettings.getClassifyCallSetupFailure(mContext)) {
                        // Checked only for an outgoing non-Wi-Fi call of at most 5000 ms with
                        // classification enabled: a 3000 ms outgoing call qualifies, while a 6000
                        // ms one or any incoming call goes on to the general checks below.
                        if (callDuration <= CALL_SETUP_FAILURE_DURATION_THRESHOLD && mCurrentCallIsOutgoing) {
                            String startLocationType = mCallAlertEvent.getStartDataCollection().getString("cell_location_type");
                            // cellId stays 0 unless the coarse location permission is granted and
                            // the current location is a GsmCellLocation, and 0 counts as an
                            // invalid cell below.
                            int cellId = 0;

                            try {
                                TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
                                if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    CellLocation cellLocation = telephonyManager.getCellLocation();
                                    if (cellLocation instanceof GsmCellLocation) {
                                        GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                                        cellId = gsmCellLocation.getCid();
                                    }
                                }
                            } catch (Exception ex) {
                            }

                            // If the operator does not support VOLTE, a short outgoing call that
                            // started and ended on LTE is classed as a CSFB failure.
                            if (!MccServiceSettings.getOperatorSupportsVolte(mContext) &&
                                    startLocationType != null && startLocationType.equalsIgnoreCase("lte") &&
                                    networkType != null && networkType.equalsIgnoreCase("lte")) {
                                // Both setup-failure branches set subtype 19 and register at once,
                                // returning before determineModemErrorCode and the delayed queue.
                                mLastCallSetupFailureAlertTimestamp = currentTimestamp;
                                if (mCallAlertEvent != null) {
                                    mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                    mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                    mCallAlertEvent.setEndAlertSubtype(19);
                                }
                                mCurrentCallEndTime = 0;
                                this.registerCallAlert();
                                return;
                            } else {
                                // Check for call setup failure
                                if (cellId <= 0 || cellId == 65535) {
                                    // A cell id of 0 or less, or 65535, gives code 2002; a valid
                                    // id falls through to the general end-of-call checks.
                                    mLastCallSetupFailureAlertTimestamp = currentTimestamp;
                                    if (mCallAlertEvent != null) {
                                        mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                        mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                        mCallAlertEvent.setEndAlertSubtype(19);
                                    }
                                    mCurrentCallEndTime = 0;
                                    this.registerCallAlert();
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            if (mCallAlertEvent != null) {
                // Work out whether the call alert should be processed as a dropped
                // or problem call.
                int alertErrorCode = this.determineModemErrorCode(dc, endReason, currentTimestamp);

                if (mCurrentCallIsWifiCall) {
                    // For a Wi-Fi call we dont want to generate any other kind of alert than
                    // a normal call
                    this.registerCallAlert();
                } else {
                    // Check to see if an alert error code was generated
                    if (alertErrorCode >= 0) {
                        mCurrentCallEndTime = 0;

                        // The Samsung signal code 3002 becomes a problem call with subtype 13;
                        // every other code, such as 13 from a lost_signal end reason or 1001 from
                        // low signal, becomes a drop with subtype 1. Both record the current time,
                        // not the call start.
                        if (alertErrorCode == MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP) {
                            mLastProblemCallAlertTimestamp = currentTimestamp;
                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                                mCallAlertEvent.setEndAlertSubtype(13);
                            }
                        } else {
                            mLastDropCallAlertTimestamp = currentTimestamp;
                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", alertErrorCode, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", alertErrorCode, false);
                                mCallAlertEvent.setEndAlertSubtype(1);
                            }
                        }

                        this.registerCallAlert();
                    } else {
                        // Queue a delayed registerCallAlert call so that later events for
                        // this call can still be applied before it is registered.
                        if (mQueueCallEventsHandler == null) {
                            mQueueCallEventsHandler = new Handler(Looper.getMainLooper());
                        }

                        // The delay is ALERT_PROBLEM_CALL_THRESHOLD plus 2000 ms, so it fires
                        // after the last moment serviceStateChanged could still turn this ended
                        // call into a drop or problem call; if serviceStateChanged has already
                        // registered it, the runnable finds no finished event and does nothing.
                        long queueDelayMillis = (MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 2000L);

                        mQueueCallEventsHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        CallCollector.this.registerCallAlert();
                                    }
                                },
                                queueDelayMillis
                        );
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private int determineModemErrorCode(DataCollection dc, String endReason, long currentTimestamp) {
        // Default modem error code to -1 (no error). If after performing checks
        // the error code set remains -1 then a normal call is registered.
        int modemErrorCode = -1;

        // If an end call reason has been received then certain reasons force the
        // modem error code to be set accordingly. Otherwise a signal strength
        // assessment is performed.

        try {
            if (endReason != null) {
                // Four end reasons map straight to log-generated codes: lost_signal to 13,
                // out_of_service to 11, congestion to 2 and icc_error to 23. The general code 9 is
                // set first, but each of the four replaces it. Any other reason, or null, falls
                // through to the signal check.
                if (endReason.equals("lost_signal") ||
                        endReason.equals("out_of_service") ||
                        endReason.equals("congestion") ||
                        endReason.equals("icc_error")) {

                    // Set modemErrorCode to that of a log generated drop alert type
                    modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_GENERAL;

                    // Refine the modemErrorCode error
                    if (endReason.equals("lost_signal")) {
                        modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL;
                    } else if (endReason.equals("out_of_service")) {
                        modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE;
                    } else if (endReason.equals("congestion")) {
                        modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION;
                    } else if (endReason.equals("icc_error")) {
                        modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR;
                    }
                }
            }

            // If we haven't arrived at an error code at this stage then we perform a more
            // traditional assessment of the modem code
            if (modemErrorCode == -1 && !handsetReportsIncorrectSignalStrength()) {
                // Check signal strength at the end of the call
                int callEndSignalStrength = dc.getInt("signal_strength");
                // The low-signal limit is -111, or -109 when the cell type is gsm or unknown or
                // the network type is GPRS or EDGE. For example, -110 at the end of a call on a
                // gsm cell is at or below -109 and counts as a drop; on another cell type with
                // another network type it is above -111 and does not. A reading of exactly -1 also
                // counts. A missing cell_location_type throws here, leaving -1.
                int lowSignalRscpThreshold = -111;
                String currentNetworkType = dc.getString("network_type", "Unknown");
                String currentCellLocationType = dc.getString("cell_location_type");

                if (!(currentCellLocationType.equals("gsm") || currentCellLocationType.equals("unknown"))) {
                    if (currentNetworkType.equals("GPRS") || currentNetworkType.equals("EDGE")) {
                        lowSignalRscpThreshold = -109;
                    }
                } else {
                    lowSignalRscpThreshold = -109;
                }

                if (callEndSignalStrength <= lowSignalRscpThreshold || callEndSignalStrength == -1) {
                    // On devices flagged by DataCollector the low-signal result is 3002, which
                    // processCallEnd records as a problem call instead of a drop.
                    if (DataCollector.deviceHasSamsungSignalStrengthBug) {
                        modemErrorCode = MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP;
                    } else {
                        modemErrorCode = MODEM_ERROR_CODE_LOW_SIGNAL_DROP;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return modemErrorCode;
    }

    /**
     * Updates the start location of the pending call event, whether it is still running or has
     * ended but not yet been registered.
     */
    synchronized public void locationUpdated(Location location) {
        try {
            if (mCallAlertEvent != null) {
                mCallAlertEvent.updateStartLocation(location);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any non-zero setting means airplane mode is on, and a failed read leaves false; below API 17
     * the value is read through Settings.System with the same key.
     */
    @TargetApi(17)
    public boolean inAirplaneMode() {
        boolean airplaneMode = false;
        try {
            if (Build.VERSION.SDK_INT < 17) {
                int airplaneSetting = Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                airplaneMode = airplaneSetting == 0 ? false : true;
            } else {
                int airplaneSetting = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                airplaneMode = airplaneSetting == 0 ? false : true;
            }
        } catch (Exception ex) {
        }
        return airplaneMode;
    }

    /**
     * Holds the start time when serviceStateChanged found the drop and the call-end time when
     * processCallEnd found it; 0 after a clear.
     */
    public long getLastDroppedCallAlertTimestamp() {
        return mLastDropCallAlertTimestamp;
    }

    public void clearLastDroppedCallAlertTimestamp() {
        mLastDropCallAlertTimestamp = 0;
    }

    public long getLastProblemCallAlertTimestamp() {
        return mLastProblemCallAlertTimestamp;
    }

    public void clearLastProblemCallAlertTimestamp() {
        mLastProblemCallAlertTimestamp = 0;
    }


    /**
     * While a call event is pending this returns its start time rather than the stored value.
     */
    public long getLastCallAlertTimestamp() {
        if (mCallAlertEvent != null) {
            return mCallAlertEvent.getStartTime();
        } else {
            return mLastCallAlertTimestamp;
        }
    }

    public void clearLastCallAlertTimestamp() {
        mLastCallAlertTimestamp = 0;
    }

    /**
     * Holds the call start when serviceStateChanged classified the failure and the call end when
     * processCallEnd did.
     */
    public long getLastCallSetupFailureAlertTimestamp() {
        return mLastCallSetupFailureAlertTimestamp;
    }

    public void clearLastCallSetupFailureAlertTimestamp() {
        mLastCallSetupFailureAlertTimestamp = 0;
    }

    /**
     * Models are lowercased with Locale.US so the prefix checks do not depend on the device
     * language. A true result makes determineModemErrorCode skip its signal assessment, so on
     * these devices only an end reason yields an error code.
     */
    public boolean handsetReportsIncorrectSignalStrength() {
        boolean handsetReportsIncorrectSignalStrength = false;

        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                String modelLower = Build.MODEL.toLowerCase(Locale.US);
                if (modelLower.startsWith("huawei p") ||
                        modelLower.startsWith("p") ||
                        modelLower.startsWith("h60") ||
                        modelLower.contains("mate")) {
                    handsetReportsIncorrectSignalStrength = true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String modelLower = Build.MODEL.toLowerCase(Locale.US);
                if (modelLower.startsWith("sm-a500") ||
                        modelLower.startsWith("sm-a300") ||
                        modelLower.startsWith("sm-a510") ||
                        modelLower.startsWith("sm-a310") ||
                        modelLower.startsWith("sm-g900fd")) {
                    handsetReportsIncorrectSignalStrength = true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String modelLower = Build.MODEL.toLowerCase(Locale.US);
                if (modelLower.startsWith("c6603") ||
                        modelLower.startsWith("c6602")) {
                    handsetReportsIncorrectSignalStrength = true;
                }
            }
        } catch (Exception ex) {
        }

        return handsetReportsIncorrectSignalStrength;
    }

    /**
     * Same Samsung and Sony model lists as handsetReportsIncorrectSignalStrength without the
     * Huawei models; a true result stops serviceStateChanged from assigning any error code on
     * service loss.
     */
    public boolean handsetReportsIncorrectOutOfService() {
        boolean handsetReportsIncorrectOutOfService = false;

        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String modelLower = Build.MODEL.toLowerCase(Locale.US);
                if (modelLower.startsWith("sm-a500") ||
                        modelLower.startsWith("sm-a300") ||
                        modelLower.startsWith("sm-a510") ||
                        modelLower.startsWith("sm-a310") ||
                        modelLower.startsWith("sm-g900fd")) {
                    handsetReportsIncorrectOutOfService = true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String modelLower = Build.MODEL.toLowerCase(Locale.US);
                if (modelLower.startsWith("c6603") ||
                        modelLower.startsWith("c6602")) {
                    handsetReportsIncorrectOutOfService = true;
                }
            }
        } catch (Exception ex) {
        }

        return handsetReportsIncorrectOutOfService;
    }

    /**
     * True only when both WAKE_LOCK and ACCESS_NETWORK_STATE are granted; it is static and needs
     * only a Context.
     */
    public static boolean hasRequiredPermissions(Context context) {
        boolean hasRequiredPermissions = true;
        if (!(BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)) {
            hasRequiredPermissions = false;
        }
        return hasRequiredPermissions;
    }



}
