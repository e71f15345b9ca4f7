/*
 * Serialises an upload measurement to JSON, reusing the values and getters inherited from the
 * download result but writing them under upload-specific keys; any exception while building gives
 * null rather than a partial object.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import org.json.JSONObject;

public class UploadTestResult extends DownloadTestResult {

    public UploadTestResult() {

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("type", "upload");
            json.put("timestamp", getTimestamp());
            json.put("upload_avg", getAvgSpeed());
            json.put("upload_max", getMaxSpeed());
            json.put("network_type", getTechnology());
            // Both network keys carry the same technology string.
            json.put("mobile_data_subtype", getTechnology());
            json.put("upload_duration", getDuration());
            json.put("upload_url", getUrl());
            json.put("timeout", hasTimedOut());
            json.put("error_code", getErrorCode());
        } catch (Exception exception) {
            json = null;
        }
        return json;
    }
}
