package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestionAnswer;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestionOption;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.sdk.R;

import java.util.ArrayList;

/**
 * A kind of survey question control: builds its views and reads its answers back from them.
 */
public abstract class QuestionUi {

    public abstract UiData createUi(SurveyQuestion question, Context context, LayoutInflater inflater,
                                    SurveyUiHelper surveyUiHelper, ViewGroup container);

    /** Whether a required question has an answer. */
    protected abstract boolean hasValidRequiredSelection(UiData uiData);

    protected abstract void addAnswersIfAny(SurveyResponseQuestion response, UiData uiData);

    /** True when the control makes the question required whatever its flag and rule say. */
    protected boolean getRequiredOverride(UiData uiData) {
        return false;
    }

    /** Marks the question's title as missing an answer. */
    protected void highlight(Context context, UiData uiData, SurveyTheme theme) {
        if (uiData.titleViewGroup != null) {
            uiData.titleViewGroup.setBackgroundColor(ContextCompat.getColor(context, R.color.callator_survey_highlight));
        }
    }

    protected void removeHighlight(Context context, UiData uiData, SurveyTheme theme) {
        if (uiData.titleViewGroup != null) {
            uiData.titleViewGroup.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    protected void setHighlightOnEditText(Context context, UiData uiData, boolean highlight, EditText editText, SurveyTheme theme) {
        ViewCompat.setBackgroundTintList(editText, highlight
                ? ColorStateList.valueOf(ContextCompat.getColor(context, R.color.callator_survey_highlight_text)) : null);
    }

    protected void addIdOnlyAnswer(SurveyResponseQuestion response, ArrayList<SurveyQuestionOption> options, int index) {
        response.addAnswer(new SurveyResponseQuestionAnswer(options.get(index).id, null));
    }

    protected void addValueOnlyAnswer(SurveyResponseQuestion response, String value) {
        response.addAnswer(new SurveyResponseQuestionAnswer(null, value));
    }

    protected void addValueOnlyAnswer(SurveyResponseQuestion response, int value) {
        response.addAnswer(new SurveyResponseQuestionAnswer(null, value));
    }

    /**
     * The views of one question: its control view, the views holding its answers (handled views),
     * and the separator and title shown and hidden with it.
     */
    public static class UiData {
        private final QuestionUi questionUi;
        private final SurveyQuestion question;
        private final View view;
        private final View[] handledViews;
        private View[] relatedViews = new View[0];
        private ViewGroup titleViewGroup;

        public UiData(QuestionUi questionUi, SurveyQuestion question, View view, View... handledViews) {
            this.questionUi = questionUi;
            this.question = question;
            this.view = view;
            this.handledViews = handledViews;
        }

        public View getView() {
            return view;
        }

        public SurveyQuestion getQuestion() {
            return question;
        }

        public View[] getHandledViews() {
            return handledViews;
        }

        public View getFirstHandledView() {
            return handledViews.length > 0 ? handledViews[0] : null;
        }

        public void setRelatedViews(View[] relatedViews) {
            this.relatedViews = relatedViews;
        }

        public void setTitleViewGroup(ViewGroup titleViewGroup) {
            this.titleViewGroup = titleViewGroup;
        }

        public void setTitleNumber(int number) {
            if (titleViewGroup != null) {
                QuestionUiHelper.setTitleNumber(titleViewGroup, number);
            }
        }

        public boolean isVisible() {
            return view.getVisibility() == View.VISIBLE;
        }

        public void setVisibility(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            view.setVisibility(visibility);
            for (View related : relatedViews) {
                related.setVisibility(visibility);
            }
        }

        /**
         * @param required whether an answer is required; an optional question is always valid
         */
        public boolean hasValidSelection(boolean required) {
            return !required || questionUi.hasValidRequiredSelection(this);
        }

        public boolean getRequiredOverride(UiData data) {
            return questionUi.getRequiredOverride(data);
        }

        public String getRequiredRuleId() {
            return question.requiredRule;
        }

        public String getDisplayRuleId() {
            return question.displayRule;
        }

        public boolean isRequiredByFlag() {
            return Boolean.TRUE.equals(question.required);
        }

        public void addAnswersIfAny(SurveyResponseQuestion response) {
            questionUi.addAnswersIfAny(response, this);
        }

        public void highlight(Context context, SurveyTheme theme) {
            questionUi.highlight(context, this, theme);
        }

        public void removeHighlight(Context context, SurveyTheme theme) {
            questionUi.removeHighlight(context, this, theme);
        }
    }
}
