package com.callator.mobile.model.eocrules.rules;

/**
 * What to do at the end of a call to a dialled number: show the standard ad choice, show the
 * campaign named by the rule's parameter, or show no ad.
 */
public enum EocRuleAction {
    SHOW_STANDARD_AD, SHOW_CAMPAIGN, SHOW_NO_AD
}
