package com.callator.mobile.sdk.model.survey.ui;

import java.util.ArrayList;

/**
 * A display/required/auto-submit rule. A leaf rule tests the answers of {@code question}: either
 * that {@code questionOption} is chosen, or that an answer value meets {@code expression} (an
 * operator) against {@code value}. A composite rule joins its {@code rules} with {@code andOr}.
 */
public class SurveyRule {
    public String id;
    public String question;
    public String questionOption;
    public String expression;
    public String value;
    public Boolean composite;
    public String andOr;
    public ArrayList<SurveyRule> rules;

    @Override
    public String toString() {
        return String.format("SurveyRule(id: %s, question: %s, option: %s, expression: %s %s)",
                id, question, questionOption, expression, value);
    }
}
