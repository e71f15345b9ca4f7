package com.callator.mobile.sdk.fragments.survey;

import java.util.Map;

/**
 * Callbacks of the survey UI to the screen that shows it.
 */
public interface SurveyUiListener {

    void onSetSurveyTitle(CharSequence title);

    void onSurveySubmitClicked();

    void onSurveyUserInteraction();

    void onShowPageNavigationBar(boolean visible);

    /**
     * @return attributes to add to an acknowledged response, or null
     */
    Map<String, Object> onSupplySurveySubmissionAttributes();
}
