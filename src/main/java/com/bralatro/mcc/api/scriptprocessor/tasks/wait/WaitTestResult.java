/*
 * Result of a wait step, which records how long it waited and reports itself as JSON.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class WaitTestResult extends TestResult
{   
    public long mDuration = 0;
    
    public WaitTestResult() {
    }
    
    public void setDuration(long duration) {
        mDuration = duration;
    }
    
    public long getDuration() {
        return mDuration;
    }
    
    /**
     * Only the type and the inherited timestamp are written, not the duration. Any failure returns
     * null rather than a partly filled object.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = null;
        try {                        
            result = new JSONObject();
            
            result.put("type", "wait");            
            result.put("timestamp", getTimestamp());
        } catch (Exception e) {
            result = null;
        }
        
        return result;
    }

}
