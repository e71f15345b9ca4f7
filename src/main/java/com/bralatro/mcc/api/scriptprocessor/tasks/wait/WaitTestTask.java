/*
 * A task that blocks for the test's configured duration, then reports a result carrying that
 * duration to its listener. Cancelling interrupts the task, and a cancelled task reports neither
 * completion nor error.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class WaitTestTask extends TestTask
{
    public WaitTestTask(BaseTest test, TestTaskListener listener) {
        super(test, listener);
    }

    @Override
    protected void doTask() {
        try {
            getListener().taskStarted(this);
            
            BralatroTools.log(this.getClass().getName(), "Waiting for "+getTest().getDuration()+" ms ...");
            // Blocks the calling thread for the whole duration; an interrupt from cancelTask ends
            // the sleep early and jumps to the catch.
            Thread.sleep(getTest().getDuration());
            
            // A cancelled wait sends nothing, even if the sleep ran to its end.
            if (!isCancelled()) {
                WaitTestResult result = new WaitTestResult();
                result.setDuration(getTest().getDuration());
                getListener().taskComplete(this, result);
            }
        } catch (Exception ex) {
            // An interrupted sleep caused by cancellation lands here too, and this check keeps it
            // from being reported as an error.
            if (!isCancelled()) {
                BralatroTools.logException(this.getClass().getName(), ex);

                WaitTestResult result = new WaitTestResult();
                result.setDuration(getTest().getDuration());
                result.setErrorCode(1);
                
                getListener().taskError(this, ex, result);
            }
        }
    }

    @Override
    protected void cancelTask() {
        this.interrupt();
    }

}
