package com.bralatro.mcc.api.datamonitor;

import java.util.ArrayList;

/**
 * A batch of data usage reports (XML) ready to send: the request body and the uids of the
 * queue entries it holds, so they can be removed from the queue once the send succeeds.
 */
public class DataMonitorQueueString {

    private String mString = "";
    private final ArrayList<String> mUids = new ArrayList<>();

    /** contentType names the body's format (e.g. "text/xml"); the HTTP sender sets its own header. */
    public DataMonitorQueueString(String contentType) {
    }

    public void addUid(String uid) {
        mUids.add(uid);
    }

    public ArrayList<String> getUids() {
        return mUids;
    }

    /** Number of queue entries in the batch. */
    public int size() {
        return mUids.size();
    }

    public void setString(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }

    @Override
    public String toString() {
        return mString;
    }
}
