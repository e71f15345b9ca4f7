package com.callator.mobile.sdk.activity;

/**
 * Shows a survey ad (SurveyFragment) with the action bar that holds the survey header.
 */
public class SurveyActivity extends AdActivity {
}
