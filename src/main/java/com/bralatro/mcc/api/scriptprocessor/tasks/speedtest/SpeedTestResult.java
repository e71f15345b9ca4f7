/*
 * Holds the download, upload and ping results of one speed test run, filled in one at a time
 * through the setters. It serialises them, together with the inherited timestamp, into a single
 * JSON object tagged with the type "speedtest".
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

import org.json.JSONObject;

public class SpeedTestResult extends TestResult {

    private DownloadTestResult mDownloadTestResult;
    private UploadTestResult mUploadTestResult;
    private PingTestResult mPingTestResult;

    public void setDownloadTestResult(DownloadTestResult downloadResult) {
        mDownloadTestResult = downloadResult;
    }

    public void setUploadTestResult(UploadTestResult uploadResult) {
        mUploadTestResult = uploadResult;
    }

    public void setPingTestResult(PingTestResult pingResult) {
        mPingTestResult = pingResult;
    }

    public DownloadTestResult getDownloadTestResult() {
        return mDownloadTestResult;
    }

    public UploadTestResult getUploadTestResult() {
        return mUploadTestResult;
    }

    public PingTestResult getPingTestResult() {
        return mPingTestResult;
    }

    /**
     * All three sub-results must be set before this is called. Calling toJson on a null field
     * throws, and the catch then returns null, so a run with any missing phase serialises to null
     * rather than to a partial object. The same happens if a nested toJson or a put throws.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject results = new JSONObject();
            results.put("type","speedtest");
            results.put("timestamp",getTimestamp());
            results.put("download_test_result",mDownloadTestResult.toJson());
            results.put("upload_test_result",mUploadTestResult.toJson());
            results.put("ping_test_result",mPingTestResult.toJson());
            return results;
        } catch (Exception e) {
            return null;
        }
    }

}
