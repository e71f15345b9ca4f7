package com.callator.mobile.sdk.model.survey.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey definition as downloaded (JSON, read with Gson).
 */
public class SurveyDef {
    public String id;
    public String title;
    public String language;
    public String responseUri;
    public SurveyOptions options;
    public ArrayList<SurveyRule> rules;
    public List<SurveyPage> pages;

    public boolean hasPages() {
        return pages != null && !pages.isEmpty();
    }

    public String getResponseUri() {
        return responseUri;
    }
}
