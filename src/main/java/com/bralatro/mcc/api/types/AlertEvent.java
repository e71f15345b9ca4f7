/*
 * Tracks one alert as a pair of DataCollection snapshots, a start copy made at construction and an
 * end copy made by endEvent, which links the two by uid and stores the duration between their
 * "time_stamp" values. The start and end subtypes live in fields and are written into whichever
 * collection exists, so a subtype set before endEvent is applied when the end copy is built. The
 * location update methods swap in a better fix on either side. Most readers catch every exception
 * and return a default (null, 0 or "Unknown"), so calling them before endEvent or on a copy
 * without data does not throw.
 */
package com.bralatro.mcc.api.types;

import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class AlertEvent implements Serializable {

    private static final long serialVersionUID = -2330219138771585811L;
    
    /**
     * Start and end subtypes; -1 is the unset value, and endEvent falls back to mType when
     * mEndType is still -1.
     */
    private int mType = -1;
    private int mEndType = -1;
    
    private DataCollection startDataCollection = null;
    private DataCollection endDataCollection = null;
    
    /**
     * Set only by endEvent; once true, a further endEvent call is refused unless generateAsap is
     * passed.
     */
    private boolean mEventFinished = false;

    /**
     * Stores a new DataCollection built from data rather than the caller's instance, and tags it
     * with setEventType(1, ...); the end collection stays null until endEvent.
     */
    public AlertEvent(int eventType, DataCollection data) {
        mEndType = eventType;
        mType = eventType;
        
        startDataCollection = new DataCollection(data);
        startDataCollection.setEventType(1, mType);
        
        mEventFinished = false;
    }
    
    /**
     * Copy constructor; a null start or end collection in the source stays null here instead of
     * being passed to the DataCollection copy constructor.
     */
    public AlertEvent(AlertEvent newAlertEvent) {
        mType = newAlertEvent.getType();
        mEndType = newAlertEvent.getEndType();
        mEventFinished = newAlertEvent.hasFinished();
        
        DataCollection newData = newAlertEvent.getStartDataCollection();
        if (newData == null) {
            startDataCollection = null;
        } else {
            startDataCollection = new DataCollection(newData);
        }
        
        newData = newAlertEvent.getEndDataCollection();
        if (newData == null) {
            endDataCollection = null;
        } else {
            endDataCollection = new DataCollection(newData);
        }
    }
    
    /**
     * Preempt the automatic determined alert event type and set it to this eventAlertType
     */
    public void setAlertSubtype(int eventAlertType) {
        // Updates both halves; if the end collection does not exist yet, only mEndType changes and
        // endEvent applies it later.
        setStartAlertSubtype(eventAlertType);
        setEndAlertSubtype(eventAlertType);
    }
    
    public void setStartAlertSubtype(int eventAlertType) {
        mType = eventAlertType;
        // Without a start collection only the field changes.
        if (startDataCollection != null) {
            startDataCollection.setEventType(1, mType);
        }
    }
    
    public void setEndAlertSubtype(int eventAlertType) {
        mEndType = eventAlertType;
        // Before endEvent there is no end collection, so the value waits in mEndType.
        if (endDataCollection != null) {
            endDataCollection.setEventType(2, mEndType);
        }
    }
    
    public int getEndType() {
        return mEndType;
    }
    
    public boolean endEvent(DataCollection endDataCollection) {
        return endEvent(endDataCollection, false);
    }
    
    /**
     * Applies only when a start collection exists and the event is not yet finished, or when
     * generateAsap forces a re-end; returns true exactly when the end data was applied.
     */
    public boolean endEvent(DataCollection endDataCollection, boolean generateAsap) {
        boolean isValid = false;
        if (startDataCollection != null && (generateAsap || !mEventFinished)) {
            isValid = true;
            
            if (mEndType == -1) {
                mEndType = mType;
            }
            
            long asapTimestamp = -1;
            // On a forced re-end the previous end time is kept: if the first end was at 5000 and
            // the new data says 7000, the stored "time_stamp" is put back to 5000, while the rest
            // of the end data is replaced.
            if (generateAsap && this.endDataCollection != null) {
                asapTimestamp = this.endDataCollection.getLong("time_stamp");
            }
            
            this.endDataCollection = new DataCollection(endDataCollection);
            this.endDataCollection.setEventType(2, mEndType);
            this.endDataCollection.setAssociatedUid(startDataCollection.getUid());
            
            if (asapTimestamp != -1) {
                this.endDataCollection.putLong("time_stamp", asapTimestamp, false);
            }
            
            // Computed after the timestamp is restored, e.g. start 1000 and end 4000 give 3000.
            long duration = getEndTime() - getStartTime();
            
            // Only call or auto events get the duration on both sides and a back-link from start
            // to end; otherwise only the end points at the start.
            if (this.endDataCollection.containsKey("json_call_type")) {
                this.endDataCollection.putLong("json_call_duration", duration, false);
                this.startDataCollection.putLong("json_call_duration", duration, false);
                startDataCollection.setAssociatedUid(this.endDataCollection.getUid());
            } else if (this.endDataCollection.containsKey("json_auto_event_type")) {
                this.endDataCollection.putLong("json_auto_duration", duration, false);
                this.startDataCollection.putLong("json_auto_duration", duration, false);
                startDataCollection.setAssociatedUid(this.endDataCollection.getUid());
            }
            
            mEventFinished = true;
        }
        return isValid;
    }
    
    public DataCollection getEndDataCollection() {
        return endDataCollection;
    }
    
    public DataCollection getStartDataCollection() {
        return startDataCollection;
    }
    
    /**
     * This getter and the two uid getters return null on any exception, including a missing
     * collection.
     */
    public Location getStartLocation() {
        Location location = null;
        try {
            location = startDataCollection.getBestLocation();
        } catch (Exception ignore) {}
        return location;
    }
    
    public String getStartUid() {
        String uid = null;
        try {
            uid = startDataCollection.getUid();
        } catch (Exception ignore) {}
        return uid;
    }
    
    public String getEndUid() {
        String uid = null;
        try {
            uid = endDataCollection.getUid();
        } catch (Exception ignore) {}
        return uid;
    }
    
    /**
     * True only when the start collection has a best location whose fix time is within
     * ALERT_LOCATION_AGE_THRESHOLD of the start timestamp, before or after, and whose accuracy
     * value is at most ALERT_LOCATION_ACCURACY_THRESHOLD; with no location, or on an exception, it
     * is false.
     */
    public boolean isValidToEnqueue() {
        boolean valid = false;
        try {
            long startTimestamp = startDataCollection.getLong("time_stamp");
            Location location = startDataCollection.getBestLocation();
            if (location != null) {
                long locationAge = Math.abs(startTimestamp - location.getTime());
                float accuracy = location.getAccuracy();
                if (locationAge <= MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && accuracy <= MccServiceSettings.ALERT_LOCATION_ACCURACY_THRESHOLD) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return valid;
    }
    
    /**
     * With no current location the candidate is accepted outright. If the current fix predates the
     * start by more than the threshold, any candidate within the threshold either side wins.
     * Otherwise the candidate must also report a strictly smaller accuracy value. Returns whether
     * the location was written.
     */
    public boolean updateStartLocation(Location location) {
        boolean success = true;
        try {
            long startTimestamp = startDataCollection.getLong("time_stamp");
            
            Location currentLocation = startDataCollection.getBestLocation();
            if (currentLocation != null) {
                boolean newLocationBetter = false;
                long deltaStart = (startTimestamp - currentLocation.getTime());
                if (deltaStart > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    // current location is too old, accept the new one if it is close in time to the start time
                    deltaStart = Math.abs(location.getTime() - startTimestamp);
                    if (deltaStart < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        newLocationBetter = true;
                    }
                } else {
                    // current location is within threshold. Check that the location is within threshold
                    // and accuracy is better
                    deltaStart = Math.abs(location.getTime() - startTimestamp);
                    if (deltaStart < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && location.getAccuracy() < currentLocation.getAccuracy()) {
                        newLocationBetter = true;
                    }
                }
                
                success = newLocationBetter;
            }
        } catch (Exception e) {
            // Failures while comparing, such as a null argument or a missing start collection,
            // return false before anything is written.
            success = false;
            BralatroTools.logException(this.getClass().getName(), e);
            return success;
        }
        try {
            if (success) {
                startDataCollection.setLocation(location, false);
            }
        } catch (Exception e) {
            // A failure in setLocation is only logged, so the method can still return true.
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return success;
    }
    
    /**
     * Same rules as updateStartLocation but measured against the end timestamp; before endEvent
     * the end collection is null, so the call fails into the catch and returns false.
     */
    public boolean updateEndLocation(Location location) {
        boolean success = true;
        try {
            long endTimestamp = endDataCollection.getLong("time_stamp");
            
            Location currentLocation = endDataCollection.getBestLocation();
            if (currentLocation != null) {
                boolean newLocationBetter = false;
                long deltaStart = (endTimestamp - currentLocation.getTime());
                if (deltaStart > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    // current location is too old, accept the new one if it is close in time to the end time
                    deltaStart = Math.abs(location.getTime() - endTimestamp);
                    if (deltaStart < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        newLocationBetter = true;
                    }
                } else {
                    // current location is within threshold. Check that the location is within threshold
                    // and accuracy is better
                    deltaStart = Math.abs(location.getTime() - endTimestamp);
                    if (deltaStart < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && location.getAccuracy() < currentLocation.getAccuracy()) {
                        newLocationBetter = true;
                    }
                }
                
                success = newLocationBetter;
            }
        } catch (Exception e) {
            success = false;
            BralatroTools.logException(this.getClass().getName(), e);
            return success;
        }
        try {
            if (success) {
                endDataCollection.setLocation(location, false);
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return success;
    }
    
    /**
     * Both time getters return 0 when the collection is missing or the read throws.
     */
    public long getStartTime() {
        long time = 0;
        try {
            time = startDataCollection.getLong("time_stamp");
        } catch (Exception ignore) {}
        return time;
    }
    
    public long getEndTime() {
        long time = 0;
        try {
            time = endDataCollection.getLong("time_stamp");
        } catch (Exception ignore) {}
        return time;
    }
    
    public int getType() {
        return mType;
    }
    
    /**
     * mType indexes DataCollection.EVENT_SUBTYPES directly, so -1 or any out-of-range value throws
     * and yields "Unknown".
     */
    public String getTypeString() {
        String strType = "Unknown";
        try {
            strType = DataCollection.EVENT_SUBTYPES[mType];
        } catch (Exception ignore) {}
        return strType;
    }
    
    /**
     * Recomputes end minus start on each call and stores nothing; 0 until both collections exist.
     */
    public long getDuration() {
        try {
            if (startDataCollection != null && endDataCollection != null) {
                long startTime = startDataCollection.getLong("time_stamp");
                long endTime = endDataCollection.getLong("time_stamp");
                return (endTime - startTime);
            }
        } catch (Exception ignore) {}
        return 0;
    }
    
    /**
     * Elapsed time from the start timestamp to BralatroTools.currentTimeMillis(), usable while the
     * event is still open.
     */
    public long getRunningDuration() {
        try {
            if (startDataCollection != null) {
                long startTime = startDataCollection.getLong("time_stamp");
                long currentTime = BralatroTools.currentTimeMillis();
                return (currentTime - startTime);
            }
        } catch (Exception ignore) {}
        return 0;
    }
    
    public boolean hasFinished() {
        return mEventFinished;
    }
}
