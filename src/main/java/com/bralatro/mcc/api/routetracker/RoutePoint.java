/*
 * Captures one sample along a route: service, call and screen state, the best location, the
 * serving cell and each neighbouring cell with their signal readings, battery and data-connection
 * state, and an optional speed-test result. The constructor records only the tag, trigger and
 * time. refresh then pulls every reading from a DataCollection and the power service, and
 * toXmlString joins the child objects' XML into one <point> element. Setters can later replace the
 * location or the serving-cell signal, or attach speed-test stats. The getters read through the
 * child objects and fall back to defaults when a child is absent.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class RoutePoint implements Serializable {
    private static final long serialVersionUID = 7988626866370838333L;

    private String mTag = "";

    /**
     * A single trigger bit, turned into a name for the XML by RouteTrackerSetup.triggerToString.
     */
    private int mTrigger = 1;
    private long mTime = 0;
    private String mServiceState = "unknown";
    private String mCallState = "idle";

    /**
     * Stays SCREEN_STATE_UNKNOWN until refresh reads the power service, and toXmlString leaves out
     * screen_on while it is unknown.
     */
    private int mScreenState = -1;
    public static final int SCREEN_STATE_UNKNOWN = -1;
    public static final int SCREEN_STATE_OFF = 0;
    public static final int SCREEN_STATE_ON = 1;

    private RouteLocation mLocation = null;
    private RouteBattery mBattery = null;
    private RouteData mData = null;
    private RouteSpeedTest mSpeedTest = null;
    private RouteCell mConnectedCell = null;
    /**
     * The constructor creates this list and it is never reassigned, so toXmlString iterates it
     * without a null check; refresh only appends to it and never clears it.
     */
    private ArrayList<RouteCell> mNeighbouringCells = null;

    // Constructor
    public RoutePoint(String tag, int trigger, DataCollection dc, long updateTime) {
        this.mTag = tag;
        this.mTrigger = trigger;
        this.mTime = updateTime;
        this.mNeighbouringCells = new ArrayList<>();
    }

    /**
     * Every read sits in one try block. An exception at any step is logged and leaves the later
     * fields (location, cells, battery, data) at their previous values, which are null on a fresh
     * point. Missing DataCollection entries fall back to -1 for cell identifiers, 0 for signal and
     * Integer.MIN_VALUE for the optional LTE and GSM quality metrics.
     */
    public void refresh(Context context, DataCollection dc) {
        //Get the current state of services and receivers from the Data Collector
        try {
            mServiceState = dc.getString("service_state", "unknown");
            // A telephony_off state is reported as flight_mode, and any other string passes
            // through unchanged.
            if (mServiceState.equalsIgnoreCase("telephony_off"))
                mServiceState = "flight_mode";
            mCallState = dc.getString("call_state", "idle");

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            if (isScreenOn) {
                mScreenState = SCREEN_STATE_ON;
            } else {
                mScreenState = SCREEN_STATE_OFF;
            }

            Location tempLocation = dc.getBestLocationForNavigation();
            // Without a best location the previous mLocation is kept, which is null unless
            // setLocationOverride or an earlier refresh set one.
            if (tempLocation != null) {
                boolean isGpsEnabled = dc.getBoolean("gps_hardware_enabled", false);
                boolean isNetworkEnabled = dc.getBoolean("network_location_enabled", false);
                mLocation = new RouteLocation(tempLocation, isGpsEnabled, isNetworkEnabled);
            }

            //Setup Serving Cell and Signal Strength
            int cid = dc.getInt("cell_location_gsm_cid", -1);
            int lac = dc.getInt("cell_location_gsm_lac", -1);
            int psc = dc.getInt("cell_location_gsm_psc", -1);
            int rnc = dc.getInt("cell_location_gsm_rnc", -1);
            int pci = dc.getInt("cell_location_gsm_pci", -1);
            int tac = dc.getInt("cell_location_gsm_tac", -1);
            String clTypeString = dc.getString("cell_location_type", "unknown");

            int signal = dc.getInt("signal_strength", 0);
            int signalLevel = dc.getInt("signal_strength_level", 0);

            String operatorId = dc.getString("network_operator_id");
            int mnc = -1;
            int mcc = -1;
            // The operator id is split into three MCC digits and the remainder as MNC, so 310260
            // gives mcc 310 and mnc 260. A null, short or non-numeric id throws inside this inner
            // try and leaves -1 for whichever part did not parse.
            try {
                mcc = Integer.parseInt(operatorId.substring(0, 3));
                mnc = Integer.parseInt(operatorId.substring(3));
            } catch (Exception e) {

            }

            int rsrq = dc.getInt("signal_lte_rsrq", Integer.MIN_VALUE);
            int cqi = dc.getInt("signal_lte_cqi", Integer.MIN_VALUE);
            int snr = dc.getInt("signal_lte_rssnr", Integer.MIN_VALUE);

            int ecno = dc.getInt("signal_gsm_ecno", Integer.MIN_VALUE);
            int bitErrorRate = dc.getInt("signal_gsm_bit_error_rate", Integer.MIN_VALUE);

            mConnectedCell = new RouteCell("serving", cid, lac, tac, rnc, psc, pci, mcc, mnc, clTypeString);
            mConnectedCell.setSignal(signal, signalLevel, ecno, bitErrorRate, rsrq, cqi, snr);

            // The cast expects cell_neighbours to hold a NeighbouringCellList; any other type
            // throws ClassCastException and ends refresh through the outer catch.
            NeighbouringCellList neighbouringCells = (NeighbouringCellList) dc.get("cell_neighbours");
            //Add Neighbours
            if (neighbouringCells != null) {
                for (int i = 0; i < neighbouringCells.size(); i++) {
                    NeighbouringCell nc = neighbouringCells.get(i);
                    if (nc != null) {
                        int cid_ = nc.mCid;
                        int rnc_ = -1;
                        int lac_ = nc.mLac;
                        int psc_ = nc.mPsc;
                        int rssi_ = nc.mRssi;
                        int pci_ = nc.mPci;
                        int tac_ = -1;
                        int rsrq_ = Integer.MIN_VALUE;
                        String clType_ = "unknown";
                        // The neighbour's type decides which ids are kept. 2G keeps cid and lac.
                        // LTE swaps lac for tac and treats an RSRQ of 0 as absent. An unknown type
                        // keeps the values as read, and every other type is handled as UMTS.
                        if (nc.mIs2G) {
                            clType_ = "gsm";
                            rsrq_ = Integer.MIN_VALUE;
                        } else if (nc.mType == TelephonyManager.NETWORK_TYPE_LTE) {
                            clType_ = "lte";
                            lac_ = -1;
                            tac_ = nc.mTac;
                            rsrq_ = (nc.mRsrq != 0) ? nc.mRsrq : Integer.MIN_VALUE;
                        } else if (nc.mType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            clType_ = "unknown";
                        } else {
                            clType_ = "umts";
                            rsrq_ = Integer.MIN_VALUE;
                            // UMTS cell id carries the RNC in its upper 16 bits
                            rnc_ = (cid_ & 0xFFFF0000) >> 16;
                            // Example: cid 0x0123ABCD gives rnc 0x0123 (291) and cid 0xABCD
                            // (43981). A raw -1 gives rnc -1 through sign extension and cid 65535,
                            // which the check below turns back into -1.
                            cid_ = (cid_) & 0x0000FFFF;
                        }

                        // 0, 65535 and -1 all mean no cell id. rnc is cleared as well because it
                        // was derived from the same raw value.
                        if (cid_ == -1 || cid_ == 65535 || cid_ == 0) {
                            cid_ = -1;
                            rnc_ = -1;
                        }

                        if (lac_ == -1 || lac_ == 0) {
                            lac_ = -1;
                        }

                        if (psc_ == -1 || psc_ == 0) {
                            psc_ = -1;
                        }

                        // Neighbours get -1 for MCC and MNC because no operator is read per
                        // neighbour. Their rssi is passed as the signal with a level of 0.
                        RouteCell c = new RouteCell("neighbour", cid_, lac_, tac_, rnc_, psc_, pci_, -1, -1, clType_);

                        c.setSignal(rssi_, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, rsrq_, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        mNeighbouringCells.add(c);
                    }
                }
            }

            //Setup Battery Stats
            String status = dc.getString("battery_status");
            String plugged = dc.getString("battery_plugged");
            int level = dc.getInt("battery_level");

            mBattery = new RouteBattery(status, level, plugged);

            // RouteData reads its state from the context, and it is reached only when every
            // earlier step in the try succeeded.
            this.mData = new RouteData(context);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Attaching speed-test stats also overwrites the trigger with TRIGGER_SPEED_TEST_MASK,
     * whatever trigger the constructor was given.
     */
    public void setSpeedTestStats(long downloadAvgSpeed, long downloadMaxSpeed, long downloadDuration, long downloadSize, String downloadTechnology,
                                  long uploadAvgSpeed, long uploadMaxSpeed, long uploadDuration, long uploadSize, String uploadTechnology,
                                  long pingSpeed, long pingJitter) {
        mSpeedTest = new RouteSpeedTest();
        mSpeedTest.setDownloadStats(downloadAvgSpeed, downloadMaxSpeed, downloadDuration, downloadSize, downloadTechnology);
        mSpeedTest.setUploadStats(uploadAvgSpeed, uploadMaxSpeed, uploadDuration, uploadSize, uploadTechnology);
        mSpeedTest.setPingStats(pingSpeed, pingJitter);
        mTrigger = RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK;
    }

    public String getServiceState() {
        return this.mServiceState;
    }

    /**
     * Does nothing before refresh has built mConnectedCell. Otherwise it updates signal and bars
     * and resets ecno, bit error rate, RSRQ, CQI and SNR to Integer.MIN_VALUE.
     */
    public void setSignalStrength(int signalLevel, int bars) {
        if (mConnectedCell != null) {
            mConnectedCell.setSignal(signalLevel, bars, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    public boolean isScreenOn() {
        if (mScreenState == SCREEN_STATE_ON) {
            return true;
        } else {
            return false;
        }
    }


    public String toXmlString() {
        StringBuffer buffer = new StringBuffer();
        // Elements follow a fixed order. First come the attributes, service and call state and the
        // optional screen_on. Location, battery, data and speed test follow, each only when
        // present. detected_cells comes last, with the serving cell ahead of all neighbours, and
        // is always emitted, even empty when refresh never ran.
        buffer.append("<point time=\"" + mTime + "\" ");
        // The tag attribute is left out for a null or empty tag.
        if (mTag != null && mTag.length() > 0)
            buffer.append("tag=\"" + mTag + "\" ");
        buffer.append("trigger=\"" + RouteTrackerSetup.triggerToString(mTrigger) + "\">");

        buffer.append("<service_state>" + mServiceState + "</service_state>");
        buffer.append("<call_state>" + mCallState + "</call_state>");
        if (mScreenState == SCREEN_STATE_ON) {
            buffer.append("<screen_on>true</screen_on>");
        } else if (mScreenState == SCREEN_STATE_OFF) {
            buffer.append("<screen_on>false</screen_on>");
        }
        if (mLocation != null) {
            buffer.append(mLocation.toXmlString());
        }

        if (mBattery != null) {
            buffer.append(mBattery.toXmlString());
        }

        if (this.mData != null) {
            buffer.append(this.mData.toXmlString());
        }

        if (mSpeedTest != null) {
            buffer.append(mSpeedTest.toXmlString());
        }

        buffer.append("<detected_cells>");
        if (this.mConnectedCell != null) {
            buffer.append(this.mConnectedCell.toXmlString());
        }
        for (int i = 0; i < mNeighbouringCells.size(); i++) {
            RouteCell nc = mNeighbouringCells.get(i);
            buffer.append(nc.toXmlString());
        }
        buffer.append("</detected_cells>");

        buffer.append("</point>");
        return buffer.toString();
    }

    // get methods
    public long getTime() {
        return this.mTime;
    }

    public RouteLocation getRouteLocation() {
        return mLocation;
    }

    /**
     * A coordinate of exactly 0 on either axis counts as no location, so this returns false
     * whenever latitude or longitude is 0, even if mLocation is set.
     */
    public boolean hasLocation() {
        return mLocation != null && mLocation.getLatitude() != 0 && mLocation.getLongitude() != 0;
    }

    public double getLatitude() {
        double latitude = 0;
        // A null mLocation throws here and the exception is swallowed, so the result is 0.
        try {
            latitude = mLocation.getLatitude();
        } catch (Exception e) {

        }
        return latitude;
    }

    public double getLongitude() {
        double longitude = 0;
        // Same fallback as getLatitude: 0 when no location is set.
        try {
            longitude = mLocation.getLongitude();
        } catch (Exception e) {

        }
        return longitude;
    }

    public int getSignal() {
        int signal = 0;
        // Falls back to 0 when no serving cell has been built yet.
        try {
            signal = mConnectedCell.getSignal();
        } catch (Exception e) {

        }
        return signal;
    }

    public int getSignalLevel() {
        // Falls back to -1, not 0, when there is no serving cell.
        int level = -1;
        try {
            level = mConnectedCell.getSignalLevel();
        } catch (Exception e) {

        }
        return level;
    }

    public int getTrigger() {
        return mTrigger;
    }

    public String getTag() {
        return mTag;
    }

    public RouteSpeedTest getSpeedtestResults() {
        return mSpeedTest;
    }

    public int getTechnologyType() {
        // Before refresh builds RouteData, or when refresh stopped earlier, this reports
        // NETWORK_TYPE_UNKNOWN.
        if (mData != null) {
            return mData.getTechnologyType();
        } else {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public boolean getWifiConnected() {
        if (mData != null) {
            return mData.isWifiConnected();
        } else {
            return false;
        }
    }

    /**
     * Invokes a public no-argument method by name and unboxes its result as an Integer.
     * Integer.MAX_VALUE is returned for a null object and for any failure, such as a missing
     * method, a null or non-Integer result, or an exception thrown by the method.
     */
    public int callMethodThroughReflection(Object o, String method) {
        int returnValue = Integer.MAX_VALUE;
        if (o != null) {
            try {
                //Get Method from passed object
                Method lteSignal = o.getClass().getMethod(method, (Class[]) null);

                //Invoke Method to retrieve value
                if (lteSignal != null) {
                    returnValue = (Integer) lteSignal.invoke(o, (Object[]) null);
                } else {
                    returnValue = Integer.MAX_VALUE;
                }
            } catch (Exception e) {

            }
        }
        return returnValue;
    }

    /**
     * Replaces the location with a synthetic GPS fix stamped with the current time, accuracy 1 and
     * zero altitude, speed and bearing. Because its provider is GPS, the XML includes those zero
     * values, and both enabled flags are written as false.
     */
    public void setLocationOverride(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(System.currentTimeMillis());
        l.setAccuracy(1);
        l.setAltitude(0);
        l.setSpeed(0);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setBearing(0);
        this.mLocation = new RouteLocation(l, false, false);
    }
}
