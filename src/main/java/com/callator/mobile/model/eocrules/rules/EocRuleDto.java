package com.callator.mobile.model.eocrules.rules;

import com.callator.mobile.sdk.model.DataObject;

import java.util.Date;

/**
 * An end-of-call rule as the server sends it and the EocRules table stores it.
 */
public class EocRuleDto extends DataObject implements EocRule {

    private String dialledNumber;
    private EocRuleAction action;
    private String parameter;
    private Date startDate;
    private Date endDate;
    private boolean run;
    private boolean runOnce;

    public String getDialledNumber() {
        return dialledNumber;
    }

    public void setDialledNumber(String dialledNumber) {
        this.dialledNumber = dialledNumber;
    }

    @Override
    public EocRuleAction getAction() {
        return action;
    }

    public void setAction(EocRuleAction action) {
        this.action = action;
    }

    @Override
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** @return true once the rule's ad was shown. */
    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    public boolean isRunOnce() {
        return runOnce;
    }

    public void setRunOnce(boolean runOnce) {
        this.runOnce = runOnce;
    }

    @Override
    public String toString() {
        return String.format("id=%s, dialledNumber=%s, action=%s, param=%s, start=%s, end=%s, runOnce=%s, run=%s",
                getId(), dialledNumber, action, parameter, startDate, endDate, runOnce, run);
    }
}
