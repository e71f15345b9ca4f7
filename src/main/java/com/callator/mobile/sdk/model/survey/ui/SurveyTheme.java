package com.callator.mobile.sdk.model.survey.ui;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import java.io.Serializable;
import java.util.Locale;

/**
 * Survey look as downloaded (JSON, read with Gson). Every value is optional: null keeps the
 * resource default. Colours are "#RRGGBB"/"#AARRGGBB" or colour names; dimensions are a number
 * with an optional unit (px, dp, sp, pt, in, mm; dp when none).
 */
public class SurveyTheme implements Serializable {
    private static final long serialVersionUID = 1L;

    public Integer enable_survey_header;
    public Integer enable_survey_logo;
    public Integer enable_survey_title;
    public String survey_title;
    public String survey_header_alignment;
    public String survey_header_title_font_color;
    public String survey_header_title_font_size;
    public String survey_header_background_color;

    public String next_button_enabled_icon_color;
    public String next_button_disabled_icon_color;
    public String next_button_corners;
    public String next_button_disabled_background_color;
    public String next_button_enabled_background_color;
    public String next_button_outline_color;
    public String next_button_stroke_size;
    public String prev_button_enabled_icon_color;
    public String prev_button_disabled_icon_color;
    public String prev_button_corners;
    public String prev_button_disabled_background_color;
    public String prev_button_enabled_background_color;
    public String prev_button_outline_color;
    public String prev_button_stroke_size;
    public String submit_button_disabled_background_color;
    public String submit_button_enabled_background_color;
    public String submit_button_outline_color;
    public String submit_button_corners;
    public String submit_button_text_color;
    public String submit_button_min_width;
    public String survey_submit;

    public String dropdown_background;
    public String dropdown_outline;
    public String edittext_font_size;

    public String checkbox_text_size;
    public String checkbox_text_color;
    public String checkbox_color;
    public String checkbox_color_checked;
    public Integer checkbox_tile_enabled;
    public String tile_text_color;
    public String tile_checked_text_color;
    public String tile_background;
    public String tile_checked_background;
    public String tile_border_radius;
    public String tile_outline_color;

    public String nps_checked_text_color;
    public String nps_unchecked_text_color;
    public String nps_label_text_color;
    public String nps_label_text_size;
    public String nps_color_pressed;
    public String nps_color_checked;
    public String nps_color;
    public String nps_border_radius;
    public String nps_outline_color;

    public String slider_sign_text_color;
    public String slider_sign_background_color;
    public String slider_sign_border_color;
    public String slider_sign_text_size;
    public String slider_sign_border_size;

    /**
     * @return the colour, or null for a null value
     */
    public static Integer getColor(String color) {
        return color == null ? null : Color.parseColor(color.trim());
    }

    public static int getPixelDimension(String dimension, DisplayMetrics metrics) {
        String value = dimension.trim().toLowerCase(Locale.US);
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        String[] suffixes = {"px", "dip", "dp", "sp", "pt", "in", "mm"};
        int[] units = {TypedValue.COMPLEX_UNIT_PX, TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_DIP,
                TypedValue.COMPLEX_UNIT_SP, TypedValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_IN,
                TypedValue.COMPLEX_UNIT_MM};
        for (int i = 0; i < suffixes.length; i++) {
            if (value.endsWith(suffixes[i])) {
                unit = units[i];
                value = value.substring(0, value.length() - suffixes[i].length()).trim();
                break;
            }
        }
        return Math.round(TypedValue.applyDimension(unit, Float.parseFloat(value), metrics));
    }

    /**
     * @param alignment gravity names joined with "|", e.g. "center_vertical|left"
     */
    public static int getGravityValue(String alignment) {
        int gravity = Gravity.NO_GRAVITY;
        for (String name : alignment.toLowerCase(Locale.US).split("\\|")) {
            switch (name.trim()) {
                case "left": gravity |= Gravity.LEFT; break;
                case "right": gravity |= Gravity.RIGHT; break;
                case "start": gravity |= Gravity.START; break;
                case "end": gravity |= Gravity.END; break;
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
                case "center": gravity |= Gravity.CENTER; break;
                case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                default: break;
            }
        }
        return gravity;
    }
}
