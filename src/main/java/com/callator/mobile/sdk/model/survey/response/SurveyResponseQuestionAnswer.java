package com.callator.mobile.sdk.model.survey.response;

/**
 * One answer: the id of a chosen option, or a value (text or number) without an id.
 */
public class SurveyResponseQuestionAnswer {
    private final String id;
    private final Object value;

    public SurveyResponseQuestionAnswer(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
