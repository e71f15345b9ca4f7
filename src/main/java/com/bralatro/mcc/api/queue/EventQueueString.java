package com.bralatro.mcc.api.queue;

import java.util.ArrayList;

/**
 * A batch of queued events (a JSON array) ready to send: the request body and the uids of the
 * queue entries it holds, so they can be removed from the queue once the send succeeds.
 */
public class EventQueueString {

    private String mString = "";
    private final ArrayList<String> mUids = new ArrayList<>();

    /** contentType names the body's format (e.g. "text/xml"); the HTTP sender sets its own header. */
    public EventQueueString(String contentType) {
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
