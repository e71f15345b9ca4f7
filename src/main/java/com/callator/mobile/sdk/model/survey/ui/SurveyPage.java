package com.callator.mobile.sdk.model.survey.ui;

import java.util.List;

/**
 * One page of a survey.
 */
public class SurveyPage {
    public List<SurveyQuestion> questions;
}
