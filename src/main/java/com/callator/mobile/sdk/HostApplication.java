package com.callator.mobile.sdk;

import android.os.Bundle;

import java.util.Map;

/**
 * Callbacks of the host application, passed to CallatorService.init.
 */
public interface HostApplication {

    enum CallatorEvent {
        REGISTERED, SURVEY_SUBMITTED
    }

    /**
     * @return ids of the host application sent with each request as x-app-&lt;key&gt; headers.
     */
    Map<String, String> onSupplyClientIds();

    void onCallatorEvent(CallatorEvent event, Bundle extras);

    void onHostAppOptOut(Long campaignId);

    /**
     * @return attributes sent with an acknowledged survey response of the campaign, or null.
     */
    Map<String, Object> onSupplySurveySubmissionAttributes(String campaignId, String tags);
}
