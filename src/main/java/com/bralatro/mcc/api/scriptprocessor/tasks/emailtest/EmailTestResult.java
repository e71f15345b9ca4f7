/*
 * Holds the outcome of one SMTP send measurement: the host, port, sender and recipient addresses,
 * payload size, whether TLS was used, the time to the first server reply and the time for the
 * whole exchange, plus the error code set through TestResult. EmailThread fills one in when a send
 * succeeds or fails, and EmailTestTask fills one in on timeout. Each of them copies the test
 * settings into the result before handing it to the listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class EmailTestResult extends TestResult{

    private String mHostName;
    private int mPort;
    private int mEmailSize;
    private boolean mIsSecure;
    private String mEmailAddressFrom;
    private String mEmailAddressTo;
    /**
     * Milliseconds from the socket being ready to the first reply line. EmailThread reports -1
     * when it fails before that reply arrives.
     */
    private long mPingTime = 0;
    /**
     * Milliseconds from the socket being ready until the final reply loop ends. It stays 0 in
     * timeout results and when an error is thrown before that point.
     */
    private long mTotalTime = 0;

    @Override
    public String toString() {
        return "HOST = " + mHostName + " (" + mPort + ")" + "EmailFrom = " + mEmailAddressFrom + " EmailTo = " + mEmailAddressTo + " size = " + mEmailSize + " secure = " + mIsSecure + " ping = " + mPingTime;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String mHostName) {
        this.mHostName = mHostName;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public int getEmailSize() {
        return mEmailSize;
    }

    public void setEmailSize(int mEmailSize) {
        this.mEmailSize = mEmailSize;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    public void setIsSecure(boolean mIsSecure) {
        this.mIsSecure = mIsSecure;
    }

    public String getEmailAddressFrom() {
        return mEmailAddressFrom;
    }

    public void setEmailAddressFrom(String mEmailAddressFrom) {
        this.mEmailAddressFrom = mEmailAddressFrom;
    }

    public String getEmailAddressTo() {
        return mEmailAddressTo;
    }

    public void setEmailAddressTo(String mEmailAddressTo) {
        this.mEmailAddressTo = mEmailAddressTo;
    }

    public long getPingTime() {
        return mPingTime;
    }

    public void setPingTime(long mPingTime) {
        this.mPingTime = mPingTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(long mTotalTime) {
        this.mTotalTime = mTotalTime;
    }
}
