package com.callator.mobile.sdk.fragments.survey;

import android.util.DisplayMetrics;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;

/**
 * Look of the scale labels of a question, from the theme's label values. A null field keeps the
 * layout's look.
 */
public class CallatorLabelStyleOverrides {

    public String textColor;
    /** Text size in px. */
    public Float textSizeOverride;

    /**
     * @param styleId the callers' style id; every caller uses the same set of theme values
     */
    public void setStylesOverrides(int styleId, SurveyTheme theme, DisplayMetrics displayMetrics) {
        if (theme == null) {
            return;
        }
        textColor = theme.nps_label_text_color;
        if (theme.nps_label_text_size != null) {
            textSizeOverride = (float) SurveyTheme.getPixelDimension(theme.nps_label_text_size, displayMetrics);
        }
    }
}
