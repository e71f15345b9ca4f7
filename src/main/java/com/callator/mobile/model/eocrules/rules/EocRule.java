package com.callator.mobile.model.eocrules.rules;

/**
 * The end-of-call rule that applies to a dialled number.
 */
public interface EocRule {

    EocRuleAction getAction();

    /** @return the action's parameter, e.g. the campaign id of SHOW_CAMPAIGN. */
    String getParameter();
}
