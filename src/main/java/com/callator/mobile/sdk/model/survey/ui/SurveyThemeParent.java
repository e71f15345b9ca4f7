package com.callator.mobile.sdk.model.survey.ui;

/**
 * Wrapper of the downloaded theme JSON: {"definition": {...}}.
 */
public class SurveyThemeParent {
    public SurveyTheme definition;
}
