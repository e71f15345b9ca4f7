/*
 * Holds one speed-test result as plain values: download and upload average and peak speed,
 * duration, size and technology label, plus ping and jitter. The three setters fill each group
 * separately, the getters expose the speeds and ping, and toXmlString writes every value into a
 * <speedtest> element. Nothing converts units, so values are stored and written exactly as passed
 * in.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteSpeedTest implements Serializable {
    private static final long serialVersionUID = 1444994629722866353L;

    private long mDownloadAvgSpeed;
    private long mDownloadMaxSpeed;
    private long mDownloadDuration;
    private long mDownloadSize;
    private String mDownloadTechnology;

    private long mUploadAvgSpeed;
    private long mUploadMaxSpeed;
    private long mUploadDuration;
    private long mUploadSize;
    private String mUploadTechnology;

    private long mPingSpeed;
    private long mPingJitter;

    /**
     * Every numeric field starts at 0 and each technology label at null until the matching setter
     * runs.
     */
    public RouteSpeedTest () {

    }

    public long getDownloadMaxSpeed() {
        return mDownloadMaxSpeed;
    }

    public long getDownloadAvgSpeed() {
        return mDownloadAvgSpeed;
    }

    public long getUploadMaxSpeed() {
        return mUploadMaxSpeed;
    }

    public long getUploadAvgSpeed() {
        return mUploadAvgSpeed;
    }

    public long getPingSpeed() {
        return mPingSpeed;
    }

    public long getPingJitter() {
        return mPingJitter;
    }

    /**
     * Each call replaces all five download values together, and the upload and ping setters work
     * the same way for their groups.
     */
    public void setDownloadStats(long avgSpeed, long maxSpeed, long duration, long size, String technology) {
        mDownloadAvgSpeed = avgSpeed;
        mDownloadMaxSpeed = maxSpeed;
        mDownloadDuration = duration;
        mDownloadSize = size;
        mDownloadTechnology = technology;
    }

    public void setUploadStats(long avgSpeed, long maxSpeed, long duration, long size, String technology) {
        mUploadAvgSpeed = avgSpeed;
        mUploadMaxSpeed = maxSpeed;
        mUploadDuration = duration;
        mUploadSize = size;
        mUploadTechnology = technology;
    }

    public void setPingStats(long speed, long jitter) {
        mPingSpeed = speed;
        mPingJitter = jitter;
    }

    // to xml
    public String toXmlString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<speedtest>");

        buffer.append("<download_avg>"+mDownloadAvgSpeed+"</download_avg>");
        buffer.append("<download_max>"+mDownloadMaxSpeed+"</download_max>");
        buffer.append("<download_size>"+mDownloadSize+"</download_size>");
        buffer.append("<download_duration>"+mDownloadDuration+"</download_duration>");
        buffer.append("<download_technology>"+mDownloadTechnology+"</download_technology>");

        buffer.append("<upload_avg>"+mUploadAvgSpeed+"</upload_avg>");
        buffer.append("<upload_max>"+mUploadMaxSpeed+"</upload_max>");
        buffer.append("<upload_size>"+mUploadSize+"</upload_size>");
        buffer.append("<upload_duration>"+mUploadDuration+"</upload_duration>");
        buffer.append("<upload_technology>"+mUploadTechnology+"</upload_technology>");

        buffer.append("<ping>"+mPingSpeed+"</ping>");
        // Jitter is written only when it is zero or more, so a negative jitter leaves the
        // ping_jitter element out while ping is still written.
        if (mPingJitter >= 0) {
            buffer.append("<ping_jitter>"+mPingJitter+"</ping_jitter>");
        }

        buffer.append("</speedtest>");
        return buffer.toString();
    }
}
