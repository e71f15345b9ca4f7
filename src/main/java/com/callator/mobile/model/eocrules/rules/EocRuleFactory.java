package com.callator.mobile.model.eocrules.rules;

/**
 * Turns a stored rule into the rule to apply.
 */
public class EocRuleFactory {

    public EocRule createRule(EocRuleDto dto) {
        return dto.getAction() == EocRuleAction.SHOW_STANDARD_AD ? new StandardAdRule() : dto;
    }
}
