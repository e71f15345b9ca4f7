/*
 * Keeps outgoing events as JSON strings in one Hashtable keyed by event UID, capped at
 * QUEUE_SIZE_LIMIT entries and persisted as a serialized table in a private file. The first
 * getInstance call converts any legacy file of DataCollection objects into the JSON file, then
 * loads that file. A DataCollection is queued as one entry, and an AlertEvent as its end event
 * alone or as start plus end. toJsonEventQueueString joins the oldest entries into one JSON array
 * and records their UIDs; removeUids deletes entries by UID. In debug mode each queued event is
 * also written to external storage on a background thread.
 */
package com.bralatro.mcc.api.queue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;

/**
 * Queue of events stored as JSON strings, keyed by event UID.
 */
public class EventQueue {

    public static final int QUEUE_SIZE_LIMIT = 2000;
    public static final int SEND_MAX_EVENTS = 500;
    /**
     * logDataCollection keeps each event-type folder near this many files by deleting the oldest
     * ones before writing a new one.
     */
    public static final int MAX_LOG_FILES = 500;

    private static String EVENT_QUEUE_FILENAME = "event_queue.ser";
    private static String JSON_EVENT_QUEUE_FILENAME = "json_event_queue.ser";

    private static EventQueue mInstance = null;
    private Hashtable<String, String> mEvents;

    /**
     * convertLegacyEventQueue must run before loadQueue: the conversion writes the JSON queue file
     * that loadQueue then reads, and swapping them would leave converted events out of this
     * instance's memory.
     */
    public final static synchronized EventQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EventQueue();
            mInstance.convertLegacyEventQueue(context);
            mInstance.loadQueue(context);
        }

        return mInstance;
    }

    /**
     * Protected constructor.
     */
    protected EventQueue() {
        mEvents = new Hashtable<>();
    }

    public static String getLegacyEventQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    public static String getJsonEventQueueFilename() {
        return JSON_EVENT_QUEUE_FILENAME;
    }

    public synchronized boolean isEmpty() {
        return mEvents.isEmpty();
    }

    public synchronized int size() {
        return mEvents.size();
    }

    public synchronized void clear() {
        mEvents.clear();
    }

    /**
     * Delegates with a null context, which skips the debug file write.
     */
    public synchronized boolean add(DataCollection event) {
        return add(null, event);
    }

    /**
     * A put for an existing UID replaces its JSON, but the size check still rejects it when the
     * table is full. The stored value is the event's JSON string at the time of the call, so later
     * changes to the DataCollection are not queued.
     */
    public synchronized boolean add(Context context, DataCollection event) {
        boolean added = false;

        if (mEvents.size() < QUEUE_SIZE_LIMIT) {
            String uid = event.getUid();
            mEvents.put(uid, event.toJsonString());

            BralatroTools.log(getClass().getName(), "Added event report " + uid + " to the event queue.");

            // Add JSON file to SDCard
            if (MccServiceSettings.DEBUG_MODE_ENABLED && (context != null)) {
                logDataCollection(context, event);
            }

            added = true;
        } else {
            BralatroTools.log(getClass().getName(), "Event queue full!");
        }

        return added;
    }

    /**
     * The permission check runs on the calling thread and returns without writing when storage
     * access is not granted. The file work then runs on a new thread, so the caller, which may
     * hold this queue's lock from add, does not wait for storage I/O.
     */
    public void logDataCollection(final Context context, final DataCollection dataCollection) {
        int res = BralatroTools.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            BralatroTools.logWarning(getClass().getName(), "Insufficient permissions to write to external storage");
            return;
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Determine event type
                    String eventType = dataCollection.getString("json_event_type");
                    if (eventType == null) eventType = "unknown";

                    String filename = "";
                    // Only these four event types have a subtype field; for any other type
                    // filename stays empty and the file is named by its time stamp alone.
                    if (eventType.equals("auto")) {
                        filename = dataCollection.getString("json_auto_event_type");
                    } else if (eventType.equals("call")) {
                        filename = dataCollection.getString("json_call_type");
                    } else if (eventType.equals("marked")) {
                        filename = dataCollection.getString("json_marked_event_type");
                    } else if (eventType.equals("network_change")) {
                        filename = dataCollection.getString("json_network_change_type");
                    }

                    // Remove old files if folder is too long
                    String dest = "MCC/events/misc";
                    // eventType was already set to "unknown" when null, so events without a type
                    // are written under MCC/events/unknown.
                    if (eventType != null) dest = "MCC/events/" + eventType;
                    int files = SdCardTools.filesInDirectory(dest);

                    // Worked example: with 503 files, the 3 oldest are deleted, leaving 500 before
                    // the new file makes 501.
                    if (files > MAX_LOG_FILES) {
                        int del = files - MAX_LOG_FILES;
                        for (int i = 0; i < del; ++i) {
                            String del_path = SdCardTools.deleteOldestFileInDirectory(dest);
                            SdCardTools.registerFile(context, del_path);
                        }
                    }

                    // Save new file
                    String path = SdCardTools.savesBytesToFile(dest, filename.length() == 0 ? dataCollection.get("time_stamp") + ".json.txt" : filename + "_" + dataCollection.get("time_stamp") + ".json.txt", dataCollection.toJsonString(true).getBytes());
                    SdCardTools.registerFile(context, path);
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        };

        t.start();
    }

    public synchronized boolean add(AlertEvent alert) {
        return add(null, alert);
    }

    /**
     * Entries are keyed by each DataCollection's own UID, so the start and end events of one alert
     * become two independent entries that are sent and removed separately.
     */
    public synchronized boolean add(Context context, AlertEvent alert) {
        boolean added = false;

        if (mEvents.size() < QUEUE_SIZE_LIMIT) {
            // Get start and end events
            DataCollection startEvent = alert.getStartDataCollection();
            DataCollection endEvent = alert.getEndDataCollection();

            // If the call failed during setup then only queue the end event
            if (endEvent.getString("json_call_type") != null && endEvent.getString("json_call_type").equals("call_setup_fail")) {
                String uid = endEvent.getUid();
                mEvents.put(uid, endEvent.toJsonString());
                BralatroTools.log(getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");

                // Add JSON file to SDCard
                if (MccServiceSettings.DEBUG_MODE_ENABLED && (context != null)) {
                    logDataCollection(context, endEvent);
                }
            } else {
                String uid = startEvent.getUid();
                mEvents.put(uid, startEvent.toJsonString());
                BralatroTools.log(getClass().getName(), "Added alert_start event report " + uid + " to the event queue.");

                String endUid = endEvent.getUid();
                mEvents.put(endUid, endEvent.toJsonString());
                BralatroTools.log(getClass().getName(), "Added alert_end event report " + endUid + " to the event queue.");

                // Add JSON file to SDCard
                if (MccServiceSettings.DEBUG_MODE_ENABLED && (context != null)) {
                    logDataCollection(context, startEvent);
                    logDataCollection(context, endEvent);
                }
            }

            added = true;
        } else {
            BralatroTools.log(getClass().getName(), "Event queue full!");
        }

        return added;
    }

    /**
     * An empty queue deletes the JSON file instead of writing an empty table, so queueExists then
     * returns false and the next load starts empty.
     */
    public synchronized void saveQueue(Context context) {
        if (isEmpty()) {
            FileTools.deletePrivateFile(context, getJsonEventQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), mEvents, true);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public static boolean queueExists(Context context) {
        return FileTools.privateFileExists(context, getJsonEventQueueFilename());
    }

    /**
     * A missing file, a null result, a stored object that is not a Hashtable, or any other failure
     * leaves an empty table, and any entries already in memory are replaced. The generic cast
     * checks only the Hashtable type, not its keys or values.
     */
    public synchronized void loadQueue(Context context) {
        try {
            if (FileTools.privateFileExists(context, getJsonEventQueueFilename())) {
                Object loaded = FileTools.loadObjectFromPrivateFile(context, getJsonEventQueueFilename());
                if (loaded == null) {
                    mEvents = new Hashtable<>();
                } else {
                    mEvents = (Hashtable<String, String>)loaded;
                }
            } else {
                mEvents = new Hashtable<>();
            }
        } catch (ClassCastException e) {
            mEvents = new Hashtable<>();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mEvents = new Hashtable<>();
        }
    }

    /**
     * Returns the table's live key view, not a copy; after loadQueue replaces the table, a view
     * taken earlier no longer reflects the queue.
     */
    public synchronized Set<String> uidsSet() {
        return mEvents.keySet();
    }

    public synchronized Enumeration<String> uids() {
        return mEvents.keys();
    }

    public synchronized void removeUids(ArrayList<String> uids) {
        for (String uid : uids) {
            mEvents.remove(uid);
        }
    }

    /**
     * Builds JSON array text from the oldest entries and records each included UID in the result;
     * a maxMessages of zero or less takes every entry. An entry whose JSON cannot be parsed, or
     * that lacks utc_timestamp, never enters the sorted list, so it stays queued but is never
     * included.
     */
    public synchronized EventQueueString toJsonEventQueueString(int maxMessages) {
        int count = 0;

        ArrayList<String> uidList = new ArrayList<>();
        ArrayList<Long> timeList = new ArrayList<>();

        // Sort events by time and get a list of UIDs with the oldest event first
        Enumeration<String> en = mEvents.keys();
        while (en.hasMoreElements()) {
            String uid = en.nextElement();
            String json = mEvents.get(uid);

            try {
                JSONObject obj = new JSONObject(json);
                long timestamp = obj.getLong("utc_timestamp");

                boolean inserted = false;
                // Insertion sort: each timestamp goes before the first strictly larger one, so
                // equal timestamps keep enumeration order. Example: entries with timestamps 30,
                // 10, 20 end up ordered 10, 20, 30.
                for (int i = 0; i < timeList.size(); ++i) {
                    if (timeList.get(i).longValue() > timestamp) {
                        timeList.add(i, timestamp);
                        uidList.add(i, uid);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    timeList.add(timestamp);
                    uidList.add(uid);
                }
            } catch (Exception e) {}
        }

        // Create JSON object using the oldest events up to maxMessages or all events if zero
        EventQueueString requestString = new EventQueueString("text/plain");

        StringBuilder s = new StringBuilder();
        s.append('[');

        for (int i = 0; i < uidList.size(); ++i) {
            String uid = uidList.get(i);

            // Get event JSON from entry table
            String json = mEvents.get(uid);
            if (json != null) {
                // Add string to request
                requestString.addUid(uid);

                // Add event to JSON array object
                if (count > 0) s.append(',');
                s.append(json);

                ++count;
            }

            // Example: with maxMessages 2 and sorted UIDs A, B, C, the loop stops after B and the
            // array holds only A and B.
            if ((maxMessages > 0) && (count >= maxMessages)) break;
        }

        s.append(']');

        requestString.setString(s.toString());
        return requestString;
    }

    /**
     * Returns at once when no legacy file exists. Otherwise the legacy file is deleted whatever
     * the read gave, so an unreadable file is lost rather than retried. Each DataCollection
     * becomes its JSON string under the same key, and the result is saved under the JSON file
     * name. An empty legacy table writes nothing, and the outer catch swallows any remaining
     * failure.
     */
    private synchronized void convertLegacyEventQueue(Context context) {
        try {
            Hashtable<String, DataCollection> events = new Hashtable<>();
            Hashtable<String, String> jsonEvents = new Hashtable<>();

            try {
                // Try and read any existing event_queue based on DataCollections
                if (!FileTools.privateFileExists(context, getLegacyEventQueueFilename())) {
                    return;
                }

                BralatroTools.log(getClass().getName(), "Converting legacy events to JSON ...");

                Object loaded = FileTools.loadObjectFromPrivateFile(context, getLegacyEventQueueFilename());
                if (loaded == null) {
                    events = new Hashtable<>();
                } else {
                    events = (Hashtable<String, DataCollection>)loaded;
                }
            } catch (ClassCastException e) {
                events = new Hashtable<>();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
                events = new Hashtable<>();
            }

            // Delete the old event queue
            FileTools.deletePrivateFile(context, getLegacyEventQueueFilename());

            // Add DataCollection entries to JSON entry table
            if (events.size() > 0) {
                try {
                    Set<String> keys = events.keySet();
                    for (String key : keys) {
                        DataCollection event = events.get(key);
                        jsonEvents.put(key, event.toJsonString());
                    }

                    // Save the new JSON event queue
                    FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), jsonEvents, true);
                    BralatroTools.log(getClass().getName(), "Converted " + jsonEvents.size() + " legacy events to JSON");
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        } catch (Exception e) {}
    }
}
