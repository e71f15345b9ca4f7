package com.callator.mobile.sdk.model.survey.ui;

/**
 * Settings of a single answer option.
 */
public class SurveyQuestionOptionOptions {
    public Boolean textOptionRequired;
}
