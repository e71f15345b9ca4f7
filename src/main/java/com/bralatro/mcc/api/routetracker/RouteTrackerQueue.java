/*
 * Keeps finished routes as XML strings in a Hashtable keyed by uid, held in one lazily created
 * instance and persisted as a serialized object in a private file. getInstance loads the file on
 * first use, and add converts a route and stores it while fewer than QUEUE_SIZE_LIMIT are queued.
 * getRoutesXml packs up to SEND_MAX_ROUTES entries into one <drivetests> document and records
 * their uids. removeUids drops the given entries, and save writes the table back or deletes the
 * file when it is empty.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class RouteTrackerQueue {

    private static String EVENT_QUEUE_FILENAME = "routes_queue.ser";

    private static RouteTrackerQueue mInstance = null;

    private Hashtable<String, String> mRoutes;

    public static final int QUEUE_SIZE_LIMIT = 100;
    public static final int SEND_MAX_ROUTES = 100;

    /**
     * Synchronized on the class, so only one instance is created and load runs once before the
     * first caller receives it.
     */
    public static synchronized RouteTrackerQueue getInstance(Context parentContext) {
        if (mInstance == null) {
            mInstance = new RouteTrackerQueue();
            mInstance.load(parentContext);
        }
        return mInstance;
    }

    protected RouteTrackerQueue() {
        mRoutes = new Hashtable<String, String>();
    }

    public static String getQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    public synchronized boolean isEmpty() {
        return mRoutes.isEmpty();
    }

    public synchronized int size() {
        return mRoutes.size();
    }

    public synchronized void clear() {
        mRoutes.clear();
    }

    /**
     * Returns the route XML even when the queue is full and nothing was stored, and returns null
     * only when conversion throws. A uid already in the queue is overwritten, which does not raise
     * the size.
     */
    public synchronized String add(Context context, Route route) {
        String routeXml = null;
        try {
            routeXml = route.toXmlString(context);
            if (mRoutes.size() < QUEUE_SIZE_LIMIT) {
                String uid = route.getUid();
                mRoutes.put(uid, routeXml);

                BralatroTools.log(
                        getClass().getName(), "Added route " + uid + " to the route tracker queue.");
            } else {
                BralatroTools.log(getClass().getName(), "Event queue full!");
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            routeXml = null;
        }

        return routeXml;
    }

    public synchronized void save(Context parentContext) {
        // An empty queue deletes the queue file instead of writing an empty table.
        if (this.isEmpty()) {
            FileTools.deletePrivateFile(parentContext, getQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(
                        parentContext, getQueueFilename(), mRoutes, true);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public static boolean queueExists(Context context) {
        return FileTools.privateFileExists(context, getQueueFilename());
    }

    /**
     * Every failure path ends with an empty table: no file, a null object, a stored object that is
     * not a Hashtable (ClassCastException, not logged), or any other error (logged).
     */
    public synchronized void load(Context parentContext) {
        try {
            if (FileTools.privateFileExists(parentContext, getQueueFilename())) {

                Object o = FileTools.loadObjectFromPrivateFile(parentContext, getQueueFilename());
                if (o == null) {
                    mRoutes = new Hashtable<String, String>();
                } else {
                    mRoutes = (Hashtable<String, String>) o;
                }
            } else {
                mRoutes = new Hashtable<String, String>();
            }
        } catch (ClassCastException cce) {
            mRoutes = new Hashtable<String, String>();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mRoutes = new Hashtable<String, String>();
        }
    }

    /**
     * Hashtable.keySet is backed by the live table, so removing a key through this set removes the
     * queued route.
     */
    public synchronized Set<String> uidsSet() {
        return mRoutes.keySet();
    }

    public synchronized Enumeration<String> uids() {
        return mRoutes.keys();
    }

    public synchronized void removeUids(ArrayList<String> uids) {
        for (String u : uids) {
            this.mRoutes.remove(u);
        }
    }

    public synchronized String getRouteXml(String uid) {
        return mRoutes.get(uid);
    }

    /**
     * Hashtable enumeration does not follow insertion order, so which routes land in a batch of
     * SEND_MAX_ROUTES is not fixed. The routes are not removed here; they stay queued until
     * removeUids drops them.
     */
    public RouteTrackerQueueString getRoutesXml() {
        RouteTrackerQueueString routesObject = new RouteTrackerQueueString("text/xml");

        StringBuffer buffer = new StringBuffer();

        buffer.append("<drivetests>");

        Enumeration<String> en = mRoutes.keys();
        int counter = 0;
        String uid;
        while (en.hasMoreElements()) {
            uid = en.nextElement();
            buffer.append(mRoutes.get(uid));
            routesObject.addUid(uid);
            counter++;
            if (counter == SEND_MAX_ROUTES) break;
        }

        buffer.append("</drivetests>");

        routesObject.setString(buffer.toString());

        return routesObject;
    }
}
