package com.callator.mobile.sdk.model.survey.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * A survey response as submitted (JSON, written with Gson).
 */
public class SurveyResponse {
    private final String date;
    private final String timeZone;
    private final String language;
    private final String submitStatus;
    private final String lifetimeId;
    private final ArrayList<SurveyResponseQuestion> questions = new ArrayList<SurveyResponseQuestion>();
    private Map<String, Object> attributes;

    public SurveyResponse(String date, String timeZone, String language, String submitStatus, String lifetimeId) {
        this.date = date;
        this.timeZone = timeZone;
        this.language = language;
        this.submitStatus = submitStatus;
        this.lifetimeId = lifetimeId;
    }

    public void addQuestion(SurveyResponseQuestion question) {
        questions.add(question);
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
