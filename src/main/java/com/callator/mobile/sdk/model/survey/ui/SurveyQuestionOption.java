package com.callator.mobile.sdk.model.survey.ui;

/**
 * One answer option of a question.
 */
public class SurveyQuestionOption {
    public String id;
    public String text;
    public SurveyQuestionOptionOptions options;

    /** Adapters show the text. */
    @Override
    public String toString() {
        return text;
    }
}
