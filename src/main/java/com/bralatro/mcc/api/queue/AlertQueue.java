/*
 * Holds pending AlertEvents in memory, keyed by the UID of each alert's start DataCollection, and
 * persists them as one serialized Hashtable in a private file. The first getInstance call builds
 * the single instance and loads that file. saveQueue writes the table back, or deletes the file
 * when the queue is empty. locationUpdated passes a location fix into every alert. processQueue
 * hands each alert whose end time is old enough to an EventQueue and drops it here. Neither of
 * those two methods saves, so their changes reach storage only on a later saveQueue.
 */
package com.bralatro.mcc.api.queue;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Queue of alert events, keyed by the UID of their start data collection.
 */
public class AlertQueue {

    /**
     * add refuses alerts once the table holds this many, even when the UID is already a key and
     * the put would only replace an entry.
     */
    public static final int QUEUE_SIZE_LIMIT = 2000;

    private static String EVENT_QUEUE_FILENAME = "alert_queue.ser";

    // Singleton instance
    private static AlertQueue mInstance = null;
    private Hashtable<String, AlertEvent> mAlerts;

    /**
     * Only the first call uses context, to load the saved queue; later calls return the same
     * instance whatever context they pass.
     */
    public final static synchronized AlertQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AlertQueue();
            mInstance.loadQueue(context);
        }

        return mInstance;
    }

    /**
     * Protected constructor.
     */
    protected AlertQueue() {
        mAlerts = new Hashtable<>();
    }

    public static String getEventQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    public synchronized boolean isEmpty() {
        return mAlerts.isEmpty();
    }

    public synchronized int size() {
        return mAlerts.size();
    }

    public synchronized void clear() {
        mAlerts.clear();
    }

    /**
     * Stores a new AlertEvent built from the argument rather than the caller's object, keyed by
     * its start UID, so a second alert with the same start UID replaces the first.
     */
    public synchronized boolean add(AlertEvent event) {
        boolean added = false;

        if (mAlerts.size() < QUEUE_SIZE_LIMIT) {
            try {
                String uid = event.getStartDataCollection().getUid();
                mAlerts.put(uid, new AlertEvent(event));

                BralatroTools.log(getClass().getName(), "Added alert event " + uid + " to the alert queue.");
            } catch (Exception e) {
            }

            added = true;
        } else {
            BralatroTools.log(getClass().getName(), "Alert queue full!");
        }

        return added;
    }

    /**
     * An empty queue deletes the file instead of writing an empty table, so queueExists then
     * returns false.
     */
    public synchronized void saveQueue(Context context) {
        if (isEmpty()) {
            FileTools.deletePrivateFile(context, getEventQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(context, getEventQueueFilename(), mAlerts, true);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public static boolean queueExists(Context context) {
        return FileTools.privateFileExists(context, getEventQueueFilename());
    }

    /**
     * A missing file, a null result, a stored object that is not a Hashtable, or any other read
     * failure each leave an empty table; only the non-cast failures are logged. The generic cast
     * checks just the Hashtable type, not its keys or values.
     */
    public synchronized void loadQueue(Context context) {
        try {
            if (FileTools.privateFileExists(context, getEventQueueFilename())) {
                Object loaded = FileTools.loadObjectFromPrivateFile(context, getEventQueueFilename());
                if (loaded == null) {
                    mAlerts = new Hashtable<>();
                } else {
                    mAlerts = (Hashtable<String, AlertEvent>)loaded;
                }
            } else {
                mAlerts = new Hashtable<>();
            }
        } catch (ClassCastException e) {
            mAlerts = new Hashtable<>();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mAlerts = new Hashtable<>();
        }
    }

    /**
     * Returns the table's live key view, not a copy; after loadQueue replaces the table, a view
     * taken earlier no longer reflects the queue.
     */
    public synchronized Set<String> uidsSet() {
        return mAlerts.keySet();
    }

    public synchronized Enumeration<String> uids() {
        return mAlerts.keys();
    }

    public synchronized void removeUids(ArrayList<String> uids) {
        try {
            for (String uid : uids) {
                mAlerts.remove(uid);
            }
        } catch (Exception e) {}
    }

    public synchronized AlertEvent getAlert(String uid) {
        return mAlerts.get(uid);
    }

    /**
     * Offers the location to both the start and the end of every alert and returns true if at
     * least one of them changed. An exception partway through is logged and ends the loop, and the
     * method then returns false even if earlier alerts were updated.
     */
    public boolean locationUpdated(Location lastLocation) {
        try {
            int updates = 0;

            Enumeration<String> en = mAlerts.keys();
            while (en.hasMoreElements()) {
                String uid = en.nextElement();
                AlertEvent alert = mAlerts.get(uid);

                if (alert.updateStartLocation(lastLocation)) {
                    ++updates;
                    BralatroTools.log(getClass().getName(), "Updated start location for AlertEvent " + uid);
                }
                if (alert.updateEndLocation(lastLocation)) {
                    ++updates;
                    BralatroTools.log(getClass().getName(), "Updated end location for AlertEvent " + uid);
                }
            }

            if (updates > 0) {
                return true;
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        return false;
    }

    /**
     * Moves AlertEvents whose end time is older than twice ALERT_LOCATION_AGE_THRESHOLD
     * to the given event queue.
     * @return true if any AlertEvents were moved
     */
    public boolean processQueue(Context context, EventQueue eventQueue) {
        boolean newEventObjectsAdded = false;

        try {
            long now = BralatroTools.currentTimeMillis();

            Enumeration<String> en = mAlerts.keys();
            while (en.hasMoreElements()) {

                // Add any old AlertEvents to send queue
                String uid = en.nextElement();
                AlertEvent alert = mAlerts.get(uid);
                // The comparison is strict: if the threshold were 60000 ms, an alert that ended
                // 120001 ms ago would move, while one that ended exactly 120000 ms ago would stay.
                if ((now - alert.getEndTime()) > (MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD * 2L)) {
                    BralatroTools.log(getClass().getName(), "Adding good alert " + uid + " to event send queue");
                    eventQueue.add(context, alert);
                    newEventObjectsAdded = true;

                    mAlerts.remove(uid);
                    newEventObjectsAdded = true;
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        return newEventObjectsAdded;
    }
}
