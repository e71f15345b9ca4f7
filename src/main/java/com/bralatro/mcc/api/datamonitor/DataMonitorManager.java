package com.bralatro.mcc.api.datamonitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.lang.reflect.Method;

public class DataMonitorManager {

    private static final String DATA_MONITOR_TEMP_FN = "data_usage_report2";
    private static final int MAX_LOG_FILES = 100;

    private Context mContext;
    private DataMonitorListeners mListeners;
    private DataMonitorScheduler mScheduler;
    private DataUsageReport mDataUsageReport;

    // *** CURRENT STATUS VARIABLES ***

    private int mCurrentServiceState = -1;
    private GsmCellLocation mCurrentGsmLoc = null;
    private int mCurrentMcc;
    private int mCurrentMnc;
    private int mCurrentBatteryStatus = -1;
    private int mCurrentBatteryLevel = -1;
    private int mCurrentCid = -1;

    private boolean mCurrentScreenOn = false;
    private boolean mCurrentGpsOn = false;

    private int mCurrentMobileDataType = -1;
    private boolean mCurrentMobileDataConnected = false;
    private boolean mCurrentMobileDataAvailable = false;
    private boolean mCurrentWifiConnected = false;
    private boolean mCurrentWifiAvailable = false;
    private boolean mCurrentMobileDataEnabled = false;
    private boolean mHasInitDataFlags = false;

    private boolean mMobileDataStateOverride = false;
    private boolean mMobileDataOverrideAvailability = false;
    private boolean mMobileDataOverrideConnected = true;
    private int mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    // *** *** *** *** *** ***

    public DataMonitorManager(Context context) {
        mContext = context;

        BralatroTools.log(getClass().getName(), "Creating DataMonitorManager");

        try {


            // If there is a file containing a serialized DataUsageReport object, check how old it is
            // and queue it for sending only if it's younger than twice the report interval.
            if (FileTools.privateFileExists(mContext, DATA_MONITOR_TEMP_FN)) {

                byte[] reportBytes = FileTools.loadBytesFromPrivateFile(mContext, DATA_MONITOR_TEMP_FN);

                DataUsageReport report = null;

                if (reportBytes != null) {
                    report = new DataUsageReport(reportBytes);
                }

                if (report != null) {

                    // We got an old data report structure!

                    long dataReportAge = BralatroTools.currentTimeMillis() - report.getStartDate();

                    // The cutoff is twice the report interval, so a report that spans at most one
                    // interval and was saved late in it is still queued after a restart.
                    if (dataReportAge >= (MccServiceSettings.DATA_REPORT_INTERVAL*2)) {
                        // too old for us
                        report = null;
                    }
                    else {
                        // young enough - let it be queued for sending.
                        DataMonitorQueue queue = DataMonitorQueue.getInstance(mContext);
                        queue.addDataUsageReport(report, mContext);
                    }
                }
                // We're not going to use it anymore, immediately delete it
                FileTools.deletePrivateFile(mContext, DATA_MONITOR_TEMP_FN);
            }

        }
        catch (Exception e) {
            // It was worth a try
            mDataUsageReport = null;
        }

        // This always starts a fresh report, even when an old one was recovered above, because the
        // recovered one has already been handed to the queue.
        resetDataUsageReport();

        mListeners = new DataMonitorListeners(mContext, this);
        mListeners.init();

        mScheduler = new DataMonitorScheduler(mContext, this);
        // The listeners are created before the scheduler, and refreshPhoneState below only
        // reinitialises listeners that exist, so they must be set up first.
        mScheduler.scheduleDataMonitor();

        refreshPhoneState();

    }

    /**
     * Set <code>mCurrentScreenOn</code> and call appropriate default event generator callback.
     */
    public void callbackScreenOn(boolean isScreenOn){

        refreshScreenOn(isScreenOn);
    }


    /**
     * Set <code>mCurrentBatteryStatus</code>, <code>mCurrentBatteryLevel</code> and call appropriate default event generator callback.
     */
    public void callbackBatteryChanged(int status, int level){

        // A repeated battery broadcast with the same status and level is ignored, so the report
        // does not log duplicate battery changes.
        if (mCurrentBatteryLevel != level || mCurrentBatteryStatus != status){

            mCurrentBatteryStatus = status;
            mCurrentBatteryLevel = level;

            refreshBatteryInfo(true);
        }
    }

    /**
     * Set <code>mCurrentServiceState</code> and call appropriate default event generator callback.
     */
    public void callbackServiceStateChanged(final ServiceState serviceState){

        if (serviceState != null){

            //serviceState is not null, get current state
            int currentState = serviceState.getState();

            // "Emergency Calls Only" detection
            try {

                // An out-of-service state that reports emergency-only is mapped to the value 2.
                // This keeps it distinct from plain out of service, so a switch between the two
                // still counts as a change below.
                if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
                    boolean isEmergencyOnly = BralatroTools.callBooleanMethodThroughReflection(serviceState, "isEmergencyOnly");

                    if (isEmergencyOnly == true) {
                        currentState = 2;
                    }
                }

            } catch (Exception e) {

            }

            if (currentState != mCurrentServiceState) {

                mCurrentServiceState = currentState;

                refreshNetworkState(true);
            }
        }
    }

    /**
     * Set Cell Id and call appropriate default event generator callback.
     */

    public void callbackCellLocationChanged(CellLocation location){

        try {
            // A non-GSM location makes this cast throw. The exception is logged and the cell
            // change is ignored.
            GsmCellLocation gsmLoc = (GsmCellLocation) location;

            // A negative cell id is treated as unknown and never replaces the last known cid.
            if (gsmLoc.getCid() >= 0 && gsmLoc.getCid() != mCurrentCid){

                mCurrentCid = gsmLoc.getCid();
                refreshNetworkState(true);

            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Check the mobile data and WiFi state and call appropriate default event generator callback
     * if anything changed.
     */
    public void callbackDataConnectivityChanged(){

        try {
            // Check permissions to make sure. Bail if the permission is missing.
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean changed = false;
                // When getMobileDataEnabled cannot be read by reflection, mobile data is assumed
                // to be enabled.
                boolean mobEnabled = true;

                NetworkInfo mobNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                try{
                    // Check if mobile data is enabled - the method is not public, so call it through reflection
                    Class<?> c = Class.forName(cm.getClass().getName());
                    Method m = c.getDeclaredMethod("getMobileDataEnabled");

                    if(m != null) {
                        // Calling getMobileDataEnabled method through reflection
                        m.setAccessible(true);
                        mobEnabled = (Boolean)m.invoke(cm);
                    }
                    else{
                        mobEnabled = true;
                    }
                }
                catch(Exception e){
                    mobEnabled = true;
                }

                if (mobNetworkInfo != null){

                    // Until the first pass completes, every flag counts as changed, so the first
                    // call always refreshes the network state.
                    if (!mHasInitDataFlags || (mCurrentMobileDataAvailable != mobNetworkInfo.isAvailable())){

                        mCurrentMobileDataAvailable = mobNetworkInfo.isAvailable();

                        changed = true;
                    }
                    if (!mHasInitDataFlags || (mCurrentMobileDataConnected != mobNetworkInfo.isConnected())){

                        mCurrentMobileDataConnected = mobNetworkInfo.isConnected();

                        changed = true;
                    }
                    if (!mHasInitDataFlags || (mobEnabled != mCurrentMobileDataEnabled)){
                        mCurrentMobileDataEnabled = mobEnabled;

                        changed = true;
                    }
                    if (!mHasInitDataFlags || (mCurrentMobileDataType != mobNetworkInfo.getSubtype())){

                        // Mobile network type has changed! Includes mobile not connected -> mobile connected
                        mCurrentMobileDataType = mobNetworkInfo.getSubtype();

                        changed = true;
                    }
                }

                if (wifiNetworkInfo != null){

                    // Wi-Fi availability comes from BralatroNetworkTools rather than NetworkInfo,
                    // and the refresh below reads it the same way, so the two stay consistent.
                    if (!mHasInitDataFlags || (mCurrentWifiAvailable != BralatroNetworkTools.isWifiEnabled(mContext))){
                        // We're checking dynamically since on the Nexus some availability info is missing
                        // from the initial NetworkInfo snapshot.
                        mCurrentWifiAvailable = BralatroNetworkTools.isWifiEnabled(mContext);

                        changed = true;
                    }
                    if (!mHasInitDataFlags || mCurrentWifiConnected != wifiNetworkInfo.isConnected()){

                        mCurrentWifiConnected = wifiNetworkInfo.isConnected();

                        changed = true;
                    }

                }

                // Init done, we have the flags now
                mHasInitDataFlags = true;

                if (changed){
                    // Connectivity changes refresh the report without saving it, unlike
                    // service-state and cell changes.
                    refreshNetworkState(false);
                }

            }

        }
        catch (Exception e) {
        }
    }

    /**
     * Call appropriate default event generator callback.
     *
     * <p>Callback called anytime the <code>CALL_STATE</code> of the phone changes. Connectivity
     * managers used to report incomplete data for the duration of a voice call over
     * the network, this callback allows these reports to pickup any changes without
     * relying on connectivity events as their indicators.
     *
     * @param state
     *            The new call state
     *
     * @param incomingNumber
     *            The incoming phone number
     */
    public void callbackCallStateChanged(final int state, final String incomingNumber){

        // The override is only applied on GPRS and EDGE. On any other type it is cleared, so a
        // call on a faster network never hides mobile data.
        if (mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_EDGE || mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_GPRS) {
            //if can't do voice and data at the same time, mark mobile data disconnected for the duration of the call

            if (state == TelephonyManager.CALL_STATE_IDLE) {

                // If current call state is idle, turn the override off.
                mMobileDataStateOverride = false;
            }
            else {
                // Else set flag to indicate that we're overriding current mobile data state

                mMobileDataStateOverride = true;
                mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;  // same as usual
                // During the call the report shows mobile data as disconnected with an unknown
                // subtype, while availability is copied from the last known value.
                mMobileDataOverrideConnected = false;  // override - reported as disconnected for the duration of the call
                mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;  // override
            }
            refreshNetworkState(false);
        }
        else {
            mMobileDataStateOverride = false;
        }

    }

    /**
     * Set <code>mCurrentGpsOn</code> and call appropriate default event generator callback.
     */
    public void callbackGpsOn(boolean isGpsOn){

        refreshGpsOn(isGpsOn);
    }

    // *** REFRESH FUNCTIONS ***

    public void refreshPhoneState(){
        if (mListeners != null){
            mListeners.reinit();
        }
    }

    public void refreshBatteryInfo(boolean refreshTimings){

        if (mDataUsageReport != null){
            mDataUsageReport.refreshBatteryState(mCurrentBatteryLevel, mCurrentBatteryStatus);
        }
    }

    public void refreshScreenOn(boolean isScreenOn){

        if (mDataUsageReport != null){

            if (isScreenOn != mCurrentScreenOn){
                mCurrentScreenOn = isScreenOn;
                mDataUsageReport.refreshScreenOn(isScreenOn);
            }
        }
    }

    public void refreshGpsOn(boolean isGpsOn){

        if (mDataUsageReport != null){

            if (isGpsOn != mCurrentGpsOn){
                mCurrentGpsOn = isGpsOn;
                mDataUsageReport.refreshGpsOn(isGpsOn);
            }
        }
    }

    public void refreshNetworkState(final boolean saveReport){

        // Shared settings are refreshed on the calling thread, before the worker thread starts.
        MccServiceSettings.refreshSharedSettings(mContext);

        // The refresh runs on a new thread each time; each thread takes the manager's lock, so
        // refreshes do not overlap with each other or with a report reset.
        new Thread(new Runnable(){


            public void run(){
              synchronized (DataMonitorManager.this) {
                try {
                    refreshBatteryInfo(true);

                    TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);

                    int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);

                    if (tm != null){
                        String netOp = tm.getNetworkOperator();

                        // An operator string must hold a 3-digit MCC followed by an MNC. For
                        // example, "23415" gives MCC 234 and MNC 15.
                        if (netOp != null && netOp.length() > 3) {

                            // Check current Location permissions. Otherwise it'll crash.
                            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                CellLocation currentLoc = tm.getCellLocation();
                                if (currentLoc instanceof GsmCellLocation) {
                                    mCurrentGsmLoc = (GsmCellLocation) currentLoc;
                                }
                            }

                            try{
                                mCurrentMcc = Integer.parseInt(netOp.substring(0, 3));
                                mCurrentMnc = Integer.parseInt(netOp.substring(3));

                            }
                            catch (Exception e){
                                // A string that cannot be parsed leaves 0/0. A missing or
                                // too-short operator string gives -1/-1 instead.
                                mCurrentMcc = 0;
                                mCurrentMnc = 0;
                            }

                        }
                        else{
                            mCurrentMcc = -1;
                            mCurrentMnc = -1;
                        }
                    }

                    // Check permissions to make sure. Bail if the permission is missing.
					if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        boolean mobEnabled = true;

                        try {
                            // Check if mobile data is enabled - the method is not public, so call it through reflection
                            Class<?> c = Class.forName(cm.getClass().getName());
                            Method m = c.getDeclaredMethod("getMobileDataEnabled");
                            if (m != null) {
                                // Calling getMobileDataEnabled method through reflection
                                m.setAccessible(true);
                                mobEnabled = (Boolean) m.invoke(cm);
                            } else {
                                mobEnabled = true;
                            }
                        } catch (Exception e) {
                            mobEnabled = true;
                        }

                        // The same call-state rules as callbackCallStateChanged are re-checked
                        // here from the live network type and call state. This means an override
                        // started or missed there is still corrected on every refresh.
                        if (mMobileDataStateOverride && (networkType != TelephonyManager.NETWORK_TYPE_GPRS && networkType != TelephonyManager.NETWORK_TYPE_EDGE)) {
                            //the network type has changed, turn the override off.
                            mMobileDataStateOverride = false;
                        }
						// check if a call is active on a network that can't carry voice and data at the same time,
						// and set override if needed
                        else if (!mMobileDataStateOverride &&
                                tm.getCallState() != TelephonyManager.CALL_STATE_IDLE &&
                                (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE)) {

                            mMobileDataStateOverride = true;
                            mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;  // same as usual
                            mMobileDataOverrideConnected = false;  // override - reported as disconnected for the duration of the call
                            mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;  // override
                        }
                        // remove override if state changes to ended call
                        else if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && mMobileDataStateOverride) {
                            mMobileDataStateOverride = false;
                        }

                        DataMonitorNetworkInfo mobileNetInfo = new DataMonitorNetworkInfo(mobNetworkInfo);
                        // Only the connected flag and subtype are taken from wifiNetworkInfo;
                        // availability comes from BralatroNetworkTools.
                        DataMonitorNetworkInfo wifiNetInfo = new DataMonitorNetworkInfo(BralatroNetworkTools.isWifiEnabled(mContext), wifiNetworkInfo != null && wifiNetworkInfo.isConnected(), wifiNetworkInfo != null ? wifiNetworkInfo.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN);
                        DataMonitorNetworkInfo dataNetInfo;

                        if (mMobileDataStateOverride) {
                            dataNetInfo = new DataMonitorNetworkInfo(mMobileDataOverrideAvailability, mMobileDataOverrideConnected, mMobileDataOverrideSubtype);
                        }
                        else {
                            dataNetInfo = mobileNetInfo;
                        }

                        // mobEnabled is passed as read, even while the override reports data as
                        // disconnected.
                        mDataUsageReport.refreshServiceState(
                                mContext,
                                mCurrentServiceState,
                                mCurrentGsmLoc,
                                mCurrentMcc,
                                mCurrentMnc,
                                dataNetInfo, wifiNetInfo, mobEnabled);

                        if (saveReport) {

                            saveCurrentDataUsageReport();
                        }
                    }
                }
				catch (Exception e){
					BralatroTools.logException(getClass().getName(), e);
				}
              }
            }
        }).start();


    }

    // Function to close all connections of the current data usage report object
    public synchronized void stopDataUsageReport(){

        try
        {
            MccServiceSettings.refreshSharedSettings(mContext);


            // The live report is closed in place, unlike saveCurrentDataUsageReport, which closes
            // a copy. Callers must queue or reset the report afterwards.
            mDataUsageReport.stopAllConnections();
            mDataUsageReport.stopBatteryCollection(mCurrentBatteryLevel);
            mDataUsageReport.stopScreenTiming();
            mDataUsageReport.stopGpsTiming();

            saveCurrentDataUsageReport();
        }
        catch (Exception e){
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    // This is used for consecutive restoring of the current data report object
    // in case service gets killed. Note that we make a copy of the report object
    // and close its connections, so the live report object is left untouched.
    public synchronized void saveCurrentDataUsageReport(){
        try{
            MccServiceSettings.refreshSharedSettings(mContext);


            // The copy is what gets closed and written, so the live report keeps its open
            // connections and battery collection.
            DataUsageReport report = new DataUsageReport(mDataUsageReport);
            report.stopAllConnections();

            report.stopBatteryCollection(mCurrentBatteryLevel);

            FileTools.saveStorableToPrivateFile(mContext, DATA_MONITOR_TEMP_FN, report, true);
            // An OutOfMemoryError while copying or serialising only loses this snapshot; the live
            // report is left unchanged.
            System.gc();
        }
        catch (OutOfMemoryError out){
            System.gc();
            BralatroTools.logException(getClass().getName(), out);
        }
        catch (Exception e){
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * <p>Used to reset the current data usage report.</p>
     *
     * <p>This method is called when the manager is created and whenever a new report is started.
     * Note that it's important to have the report purged regularly since some of the services,
     * like the individual connection logger, can be memory consuming.</p>
     */
    public synchronized void resetDataUsageReport(){

        try {

            boolean wasScreenOn = false;
            boolean wasGpsOn = false;

            if (mDataUsageReport != null){

                // The screen and GPS states are carried over so the new report starts its timing
                // from the current state rather than from off.
                wasScreenOn = mDataUsageReport.isScreenOn();
                wasGpsOn = mDataUsageReport.isGpsOn();
            }

            mDataUsageReport = new DataUsageReport();


            String imei = BralatroTools.getImei(mContext);

            // If there is no IMEI, use the unique installation id as the UID prefix instead.
            if (imei == null) {
                imei = MccServiceSettings.getUniqueInstallationId(mContext);
            }

            // The UID is the device or installation id plus the current time in milliseconds. Two
            // resets in the same millisecond would give the same queue key.
            String uid = imei + "_" + BralatroTools.currentTimeMillis();
            mDataUsageReport.setUid(uid);

            // Clearing the service state and location makes the next state callback count as a
            // change.
            mCurrentServiceState = -1;
            mCurrentGsmLoc = null;

            refreshPhoneState();

            refreshNetworkState(true);

            // mCurrentScreenOn and mCurrentGpsOn are cleared to match the new report, so an on
            // state is forwarded to it by these calls.
            mCurrentScreenOn = false;
            mCurrentGpsOn = false;
            refreshScreenOn(wasScreenOn);
            refreshGpsOn(wasGpsOn);
        }
        catch (Exception e){
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * <p>Initiates routines for inserting the old current data usage report object in the queue
     * and starts a new report.</p>
     */
    public synchronized void startNewReport(){

        try {

            BralatroTools.log(getClass().getName(), "Generating XML Data Report ...");

            // If we're not registered, we should only reset the data report to keep the
            // start date and other information relevant. Otherwise, for example, if the
            // device is later registered, the amount of accumulated data would appear
            // suspicious to a casual observer.
            //
            if (RegistrationManager.getInstance(mContext).getRegistrationDetails().isRegistered() == false){

                BralatroTools.log(getClass().getName(), "Device not registered, ignoring data report");

                resetDataUsageReport();

            }
            else {
                // We're registered, we can continue.

                stopDataUsageReport();

                DataMonitorQueue queue = DataMonitorQueue.getInstance(mContext);
                // The report must be closed by stopDataUsageReport before it is serialised into
                // the queue, and reset only after it is queued.
                queue.addDataUsageReport(mDataUsageReport, mContext);

                {
                    try {

                        if (MccServiceSettings.DEBUG_MODE_ENABLED) {

                            // Delete the oldest files until we're below the max limit
                            int filesInDir = SdCardTools.filesInDirectory("MCC/reports");
                            // With 105 files in the directory, 5 of the oldest are deleted,
                            // leaving 100 before the new one is added.
                            if (filesInDir > MAX_LOG_FILES) {
                                int toDelete = filesInDir - MAX_LOG_FILES;
                                for (int i = 0; i < toDelete; i++) {
                                    String fileName = SdCardTools.deleteOldestFileInDirectory("MCC/reports");
                                    SdCardTools.registerFile(mContext, fileName);
                                }
                            }

                            // Create the bytes, if it fails we're never going to know - this
                            // is a debug function.
                            byte[] dataUsageReportBytes = mDataUsageReport.toXmlString(mDataUsageReport.getUid()).getBytes();

                            // Save a copy of the report to the SD card
                            String fileName = SdCardTools.savesBytesToFile("MCC/reports", "report_" + mDataUsageReport.getUid() + ".xml", dataUsageReportBytes);
                            SdCardTools.registerFile(mContext, fileName);
                        }


                    } catch (Exception e) {
                    }
                }

                resetDataUsageReport();
            }
        }
        catch (Exception e){
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    // ** GETTERS **

    public DataUsageReport getDataUsageReport(){
        return mDataUsageReport;
    }

    public void shutdown(){
        try{
            saveCurrentDataUsageReport();
            // The report is saved first, so shutdown failures in the listeners or scheduler cannot
            // lose it. Any exception stops the remaining steps silently.
            mListeners.shutdown();
            mScheduler.shutdown();
        }
        catch (Exception e){

        }
    }

    /**
     * The given value is kept until the next real service-state change overwrites it.
     */
    public void forceServiceState(int serviceState){

        mCurrentServiceState = serviceState;
        refreshNetworkState(true);
    }

    public int getMcc(){

        return mCurrentMcc;
    }

    public int getMnc(){

        return mCurrentMnc;
    }

    /**
     * Check whether the manager has required permissions.
     */
    public static boolean hasRequiredPermissions(Context context) {

        // Check permissions for basic recipe generator tasks.
        if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

}
