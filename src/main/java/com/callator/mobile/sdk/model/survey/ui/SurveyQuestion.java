package com.callator.mobile.sdk.model.survey.ui;

import java.util.ArrayList;
import java.util.Map;

/**
 * A survey question. {@code type} selects the control (checkbox, dropdown, nps); {@code required}
 * is the static flag, {@code requiredRule}/{@code displayRule} name rules that override it or
 * decide the question's visibility.
 */
public class SurveyQuestion {
    public String id;
    public String type;
    public String title;
    public Boolean required;
    public String requiredRule;
    public String displayRule;
    public SurveyOptions options;
    public ArrayList<SurveyQuestionOption> questionOptions;
    /** Text shown for a chosen value, keyed by the value. */
    public Map<String, String> valueTexts;
}
