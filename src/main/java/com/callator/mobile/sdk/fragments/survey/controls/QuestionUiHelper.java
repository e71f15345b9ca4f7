package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.sdk.R;

import java.util.Locale;

/**
 * Builds the views of a survey page: separators, numbered titles, and the control that the
 * question's type names.
 */
public class QuestionUiHelper {
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_DROPDOWN = "dropdown";
    public static final String TYPE_NPS = "nps";

    private final Context context;
    private final LayoutInflater inflater;
    private final SurveyUiHelper surveyUiHelper;

    public QuestionUiHelper(Context context, LayoutInflater inflater, SurveyUiHelper surveyUiHelper) {
        this.context = context;
        this.inflater = inflater;
        this.surveyUiHelper = surveyUiHelper;
    }

    public View createQuestionSeparator(LinearLayout parent) {
        View separator = inflater.inflate(R.layout.callator_survey_question_separator, parent, false);
        separator.setId(surveyUiHelper.generateViewId());
        return separator;
    }

    /**
     * @param titleNumber index of the question in the survey, from 0
     */
    public View createTitle(SurveyQuestion question, int titleNumber, LinearLayout parent) {
        ViewGroup title = (ViewGroup) inflater.inflate(R.layout.callator_survey_question_title, parent, false);
        title.setId(surveyUiHelper.generateViewId());
        ((TextView) title.findViewById(R.id.callator_survey_q_title_text))
                .setText(SurveyUiHelper.getSpannedText(question.title, true));
        setTitleNumber(title, titleNumber + 1);
        return title;
    }

    /**
     * @throws IllegalArgumentException for a type without a control
     */
    public QuestionUi.UiData createQuestion(SurveyQuestion question, LinearLayout parent) {
        QuestionUi questionUi;
        String type = question.type == null ? "" : question.type.toLowerCase(Locale.US);
        switch (type) {
            case TYPE_CHECKBOX:
                questionUi = new CheckBoxUi();
                break;
            case TYPE_DROPDOWN:
                questionUi = new DropdownUi();
                break;
            case TYPE_NPS:
                questionUi = new NpsUi();
                break;
            default:
                throw new IllegalArgumentException("Unsupported question type: " + question.type);
        }
        return questionUi.createUi(question, context, inflater, surveyUiHelper, parent);
    }

    static void setTitleNumber(ViewGroup title, int number) {
        ((TextView) title.findViewById(R.id.callator_survey_q_title_number))
                .setText(SurveyUiHelper.getSpannedText(number + ".", true));
    }
}
