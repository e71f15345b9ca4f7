package com.callator.mobile.sdk.fragments.survey.controls;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.mobile.sdk.fragments.survey.CallatorLabelStyleOverrides;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;

import java.util.Map;

/**
 * A question on a scale, labelled at its ends with the texts of its lowest and highest values.
 */
public abstract class LabeledQuestionUi extends QuestionUi {

    /**
     * Fills the labels container of {@code questionView}; without value texts the label parent is hidden.
     *
     * @param vertical the scale runs bottom (lowest) to top instead of left to right
     */
    protected void setupLabelsInResultView(SurveyQuestion question, LayoutInflater inflater, ViewGroup parent,
                                           boolean vertical, int labelLayoutRes, int labelsContainerId,
                                           int labelParentId, ViewGroup questionView,
                                           CallatorLabelStyleOverrides styleOverrides) {
        View labelParent = questionView.findViewById(labelParentId);
        LinearLayout labels = (LinearLayout) questionView.findViewById(labelsContainerId);
        String[] ends = getScaleEndTexts(question.valueTexts);
        if (ends == null) {
            labelParent.setVisibility(View.GONE);
            return;
        }
        labels.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < ends.length; i++) {
            TextView label = (TextView) inflater.inflate(labelLayoutRes, labels, false);
            label.setText(SurveyUiHelper.getSpannedText(ends[i], false));
            label.setGravity(i == 0 ? (vertical ? Gravity.BOTTOM : Gravity.START) : (vertical ? Gravity.TOP : Gravity.END));
            label.setLayoutParams(vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (styleOverrides.textColor != null) {
                label.setTextColor(SurveyTheme.getColor(styleOverrides.textColor));
            }
            if (styleOverrides.textSizeOverride != null) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleOverrides.textSizeOverride);
            }
            labels.addView(label, vertical ? 0 : i);
        }
    }

    /**
     * @return texts of the lowest and highest numeric keys, or null when there are none
     */
    private static String[] getScaleEndTexts(Map<String, String> valueTexts) {
        if (valueTexts == null) {
            return null;
        }
        Integer min = null;
        Integer max = null;
        for (String key : valueTexts.keySet()) {
            try {
                int value = Integer.parseInt(key.trim());
                min = min == null || value < min ? value : min;
                max = max == null || value > max ? value : max;
            } catch (NumberFormatException e) {
                // not a value of the scale
            }
        }
        if (min == null) {
            return null;
        }
        return min.equals(max) ? new String[]{findText(valueTexts, min)}
                : new String[]{findText(valueTexts, min), findText(valueTexts, max)};
    }

    private static String findText(Map<String, String> valueTexts, int value) {
        for (Map.Entry<String, String> entry : valueTexts.entrySet()) {
            if (entry.getKey().trim().equals(String.valueOf(value))) {
                return entry.getValue();
            }
        }
        return null;
    }
}
