/*
 * Keeps pending data usage reports as XML strings keyed by report uid in one shared Hashtable,
 * saved to a private file so they outlast restarts. getInstance creates the instance and loads the
 * file. addDataUsageReport stores a report and rewrites the file at once. getDataReportsXml
 * batches up to SEND_MAX_REPORTS entries with their uids, and removeUids then drops them, which
 * reaches disk only on the next save.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class DataMonitorQueue implements Serializable {


    private static final long serialVersionUID = -1221343999622317225L;
    private static String EVENT_QUEUE_FILENAME = "datamonitor_queue.ser";
    public static final int QUEUE_SIZE_LIMIT = 2000;
    public static final int SEND_MAX_REPORTS = 10;

    private static DataMonitorQueue mInstance = null;

    // This class is a singleton wrapper for a Hashtable of data usage reports (uid -> XML).
    //

    private Hashtable<String,String> mDataReports;

    /**
     * Starts with an empty table so it is never null, even when the load finds no file or fails.
     */
    protected DataMonitorQueue (Context context) {

        mDataReports = new Hashtable<String,String>();

        load(context);
    }

    /**
     * Creates the shared instance on the first call; later calls ignore the context and return the
     * same object.
     */
    public static DataMonitorQueue getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DataMonitorQueue(context);
            mInstance.load(context);
        }

        return mInstance;
    }

    public synchronized int size(){
        return mDataReports.size();
    }

    // Return whether the queue is empty or not
    public synchronized boolean isEmpty(){

        return mDataReports.isEmpty();
    }

    public synchronized void clear(){

        mDataReports.clear();
    }

    public static String getReportQueueFilename(){

        return EVENT_QUEUE_FILENAME;
    }

    /**
     * The XML is stored under the report's uid, so adding a report whose uid is already queued
     * replaces the earlier entry; the whole table is written to disk after every add.
     */
    public void addDataUsageReport(DataUsageReport dataReport, Context context) {

        mDataReports.put(dataReport.getUid(), dataReport.toXmlString(dataReport.getUid()));

        save(context);
    }

    public synchronized void save(Context context){

        // An empty queue deletes the file instead of writing an empty table, so the next load
        // starts fresh.
        if (isEmpty()) {
            FileTools.deletePrivateFile(context, getReportQueueFilename());
        }
        else {
            try{
                FileTools.saveObjectToPrivateFile(context, getReportQueueFilename(), mDataReports, true);
            }
            catch (Exception e){}
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void load(Context context){

        try{
            // A missing file or a null result leaves the queue empty; if reading throws, the
            // current table is kept as it was.
            if (FileTools.privateFileExists(context, getReportQueueFilename())) {
                Object deserialisedObj = FileTools.loadObjectFromPrivateFile(context, getReportQueueFilename());
                if (deserialisedObj == null){

                    mDataReports = new Hashtable<String,String>();
                }
                else {

                    mDataReports = (Hashtable<String,String>) deserialisedObj;
                }
            }
            else{
                mDataReports = new Hashtable<String,String>();
            }
        }
        catch (Exception e){}
    }

    /**
     * Returns the table's live key view, not a copy, so later adds and removals show through it.
     */
    public synchronized Set<String> uidsSet(){
        return mDataReports.keySet();
    }

    public synchronized Enumeration<String> uids(){
        return mDataReports.keys();

    }

    public synchronized String getDataUsageReport(String uid){

        return mDataReports.get(uid);
    }

    /**
     * Changes memory only; save must be called to make the removal last.
     */
    public synchronized void removeUids(ArrayList<String> uids){

        for (String uid : uids){
            mDataReports.remove(uid);

        }
    }

    // Use this method to get a list of reports to send.
    // It will enumerate the queue and collect uids + data for at most
    // SEND_MAX_REPORTS reports.
    public DataMonitorQueueString getDataReportsXml(){

        DataMonitorQueueString queueString = new DataMonitorQueueString("text/xml");
        StringBuffer data = new StringBuffer();

        // Counts the collected reports: with 25 queued the loop stops after the tenth, in
        // Hashtable enumeration order rather than insertion order.
        int i = 0;

        Enumeration<String> keys = mDataReports.keys();

        while (keys.hasMoreElements()) {

            String uid = keys.nextElement();

            data.append(mDataReports.get(uid));
            queueString.addUid(uid);

            i++;

            if (i == SEND_MAX_REPORTS) break;

        }

        // This sets the concatenated data for all collected uids
        queueString.setString(data.toString());

        return queueString;
    }

}
