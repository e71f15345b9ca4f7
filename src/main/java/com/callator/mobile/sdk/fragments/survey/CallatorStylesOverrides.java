package com.callator.mobile.sdk.fragments.survey;

import android.util.DisplayMetrics;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;

/**
 * Look of check box/radio options: the theme's values over the resource default of tile mode.
 * A null field keeps the layout's look.
 */
public class CallatorStylesOverrides {

    /** 1: options are drawn as tiles instead of buttons. */
    public Integer tileEnabled;
    /** Text size in px. */
    public Float textSizeOverride;
    public String questionTextColor;
    public String color;
    public String colorActivated;
    public String tileUncheckedTextColor;
    public String tileCheckedTextColor;
    public String tileUncheckedBackground;
    public String tileCheckedBackground;
    public String tileBorderRadius;
    public String tileOutlineColor;

    public CallatorStylesOverrides(int tileEnabled) {
        this.tileEnabled = tileEnabled;
    }

    /**
     * @param styleId the callers' style id; every caller uses the same set of theme values
     */
    public void setStylesOverrides(int styleId, SurveyTheme theme, DisplayMetrics displayMetrics) {
        if (theme == null) {
            return;
        }
        if (theme.checkbox_tile_enabled != null) {
            tileEnabled = theme.checkbox_tile_enabled;
        }
        if (theme.checkbox_text_size != null) {
            textSizeOverride = (float) SurveyTheme.getPixelDimension(theme.checkbox_text_size, displayMetrics);
        }
        questionTextColor = theme.checkbox_text_color;
        color = theme.checkbox_color;
        colorActivated = theme.checkbox_color_checked;
        tileUncheckedTextColor = theme.tile_text_color;
        tileCheckedTextColor = theme.tile_checked_text_color;
        tileUncheckedBackground = theme.tile_background;
        tileCheckedBackground = theme.tile_checked_background;
        tileBorderRadius = theme.tile_border_radius;
        tileOutlineColor = theme.tile_outline_color;
    }
}
