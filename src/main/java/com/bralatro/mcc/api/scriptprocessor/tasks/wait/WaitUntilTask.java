/*
 * A task built with no listener whose run and cancel steps both do nothing, so running it performs
 * no work.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

public class WaitUntilTask extends TestTask
{
    public WaitUntilTask(BaseTest test) {
        super(test, null);
    }

    @Override
    protected void doTask() {
    }

    @Override
    protected void cancelTask() {
        //Nothing to cancel
    }
}
