package com.callator.mobile.sdk.model.survey.ui;

/**
 * Options of a survey or of a question.
 */
public class SurveyOptions {
    public Boolean textOption;
    public String textOptionTitle;
    public Boolean textOptionRequired;
    public String autoSubmitRule;
}
