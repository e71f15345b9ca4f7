/*
 * Holds the outcome of one download test (URL, byte count, duration, speeds, ping, technology and
 * threading flag) along with two kinds of speed samples. Timed chunks are merged into fixed-length
 * windows by setSpeedSamples. JSON strings are stored by setJsonSpeedSamples and parsed back into
 * a JSONArray on demand. toJson writes a subset of these fields, plus the inherited timestamp,
 * timeout flag and error code, into a flat object tagged "download". All members share plain
 * fields with no checks or synchronization.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadTestResult extends TestResult {

    private String mTechnology = "Unknown";
    private int mTechnologyType = 0;
    private String mUrl;
    private long mSize;
    private long mDuration;
    private long mAvgSpeed;
    private long mMinSpeed;
    private long mMaxSpeed;
    private long mPingTime;
    private boolean mMultithreaded = false;
    /**
     * Stays null until setSpeedSamples receives a non-empty list and a non-negative window, and is
     * set back to null if merging throws.
     */
    private java.util.ArrayList<TimedDataChunk> mSpeedSamples = null;
    /**
     * Null until setJsonSpeedSamples runs; hasSpeedSamples looks only at this list, never at
     * mSpeedSamples.
     */
    private java.util.ArrayList<String> mJsonSpeedSamples = null;

    public String toString() {
        String str = "URL="+ mUrl +" size="+ mSize +" duration="+ mDuration +" avgSpeed="+ mAvgSpeed +" maxSpeed="+ mMaxSpeed +" tech="+ mTechnology;
        return str;
    }

    /**
     * Parses each stored string as a JSONObject in order; if one fails, the exception is logged
     * and the objects parsed before it are still returned, and a null list gives an empty array.
     */
    public JSONArray getJsonSpeedSamples() {
        JSONArray jsonArray = new JSONArray();
        try {
            if (mJsonSpeedSamples != null) {
                Iterator<String> iterator = mJsonSpeedSamples.iterator();
                while (iterator.hasNext()) {
                    String ssjs = iterator.next();
                    JSONObject jsonObj = new JSONObject(ssjs);
                    jsonArray.put(jsonObj);
                }
            }
        } catch (Exception e) {
            com.bralatro.mcc.api.tools.BralatroTools.logException(this.getClass().getName(), e);
        }
        return jsonArray;
    }

    public void setJsonSpeedSamples(java.util.ArrayList<String> samples) {
        // A new list always replaces the old one, so null or empty input leaves an empty list
        // rather than null. Later changes to the caller's list are not seen here.
        mJsonSpeedSamples = new java.util.ArrayList<String>();
        try {
            if (samples != null && samples.size() > 0) {
                Iterator<String> iterator = samples.iterator();
                while (iterator.hasNext()) {
                    String sample = iterator.next();
                    mJsonSpeedSamples.add(sample);
                }
            }
        } catch (Exception e) {
            com.bralatro.mcc.api.tools.BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public boolean hasSpeedSamples() {
        boolean ret = false;
        if (mJsonSpeedSamples != null && mJsonSpeedSamples.size() > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Sums consecutive chunks until the summed duration reaches sampleSizeMsec, then emits one
     * merged chunk built from the running offset, that duration, those bytes and the window's
     * first service point string. With durations 300, 400 and 500 and window 600, the first two
     * give (0, 700, ...) and the last is left over as (700, 500, ...). A window of 0 emits every
     * chunk on its own.
     */
    public void setSpeedSamples(java.util.ArrayList<TimedDataChunk> ss, long sampleSizeMsec) {
        try {
            // Null or empty input, or a negative window, leaves any earlier mSpeedSamples
            // untouched.
            if (ss != null && ss.size() > 0 && sampleSizeMsec >= 0) {
                mSpeedSamples = new java.util.ArrayList<TimedDataChunk>();
                // Running offset, which is the total duration of the windows already emitted; the
                // long sum is narrowed to int at each update.
                int mergedDurationMsec = 0;
                long mergedDuration = 0;
                long mergedBytes = 0;
                String mergedServicePointJsonString = null;
                for (int i = 0; i < ss.size(); i++) {
                    TimedDataChunk tdc = ss.get(i);
                    mergedDuration = mergedDuration + tdc.getDuration();
                    mergedBytes = mergedBytes + tdc.getBytes();
                    // Only the first chunk of each window supplies the service point string; later
                    // chunks' strings are ignored until the window resets.
                    if (mergedServicePointJsonString == null) {
                        mergedServicePointJsonString = tdc.getServicePointJsonString();
                    }
                    if (mergedDuration >= sampleSizeMsec) {
                        TimedDataChunk mergedTdc = new TimedDataChunk(mergedDurationMsec, mergedDuration, mergedBytes, mergedServicePointJsonString);
                        mSpeedSamples.add(mergedTdc);
                        mergedDurationMsec = (int) (mergedDurationMsec + mergedDuration);
                        mergedDuration = 0;
                        mergedBytes = 0;
                        mergedServicePointJsonString = null;
                    }
                }
                // The final partial window is kept only if it has both bytes and time; otherwise
                // it is dropped.
                if (mergedBytes > 0 && mergedDuration > 0) {
                    TimedDataChunk mergedTdc = new TimedDataChunk(mergedDurationMsec, mergedDuration, mergedBytes, mergedServicePointJsonString);
                    mSpeedSamples.add(mergedTdc);
                }
            }
        } catch (Exception e) {
            mSpeedSamples = null;
            com.bralatro.mcc.api.tools.BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public java.util.ArrayList<TimedDataChunk> getSpeedSamples() {
        return mSpeedSamples;
    }

    public int getTechnologyType() {
        return mTechnologyType;
    }

    public void setTechnologyType(int mTechnologyType) {
        this.mTechnologyType = mTechnologyType;
    }

    public void setTechnology(String technology) {
        this.mTechnology = technology;
    }

    public String getTechnology() {
        return this.mTechnology;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public long getSize() {
        return mSize;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setAvgSpeed(long speed) {
        this.mAvgSpeed = speed;
    }

    public void setMinSpeed(long speed) {
        this.mMinSpeed = speed;
    }

    public void setMaxSpeed(long speed) {
        this.mMaxSpeed = speed;
    }

    public long getAvgSpeed() {
        return this.mAvgSpeed;
    }

    public long getMinSpeed() {
        return this.mMinSpeed;
    }

    public long getMaxSpeed() {
        return this.mMaxSpeed;
    }

    public void setPingTime(long pingTime) {
        this.mPingTime = pingTime;
    }

    public long getPingTime() {
        return this.mPingTime;
    }

    public void setMultithreaded(boolean multithreaded) {
        this.mMultithreaded = multithreaded;
    }

    public boolean getMultithreaded() {
        return this.mMultithreaded;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("type","download");
            jsonObject.put("timestamp", getTimestamp());
            jsonObject.put("download_avg", getAvgSpeed());
            jsonObject.put("download_max", getMaxSpeed());
            jsonObject.put("download_duration", getDuration());
            jsonObject.put("download_url", getUrl());
            jsonObject.put("network_type", getTechnology());
            // The same technology string is written under both keys.
            jsonObject.put("mobile_data_subtype", getTechnology());
            jsonObject.put("download_multithreaded", getMultithreaded());
            jsonObject.put("timeout", hasTimedOut());
            jsonObject.put("error_code", getErrorCode());
        }
        catch (Exception e) {
            // Any failure while building yields null rather than a partial object, so callers must
            // handle a null result.
            jsonObject = null;
        }
        return jsonObject;
    }
}
