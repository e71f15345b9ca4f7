package com.callator.mobile.model.eocrules.rules;

/**
 * The rule for numbers without a rule of their own: the standard ad choice.
 */
public class StandardAdRule implements EocRule {

    @Override
    public EocRuleAction getAction() {
        return EocRuleAction.SHOW_STANDARD_AD;
    }

    @Override
    public String getParameter() {
        return null;
    }
}
