/*
 * Shows a choice question as a Spinner whose first entry is a placeholder text from resources,
 * followed by the question's options in order. createUi builds and themes the adapter and spinner,
 * starts on the placeholder, and wraps the spinner in DropdownUiData. Validation and answer
 * collection then read the selected position from it. Position 0 means nothing chosen; any later
 * position n maps to question option n-1.
 */
package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.callator.mobile.sdk.fragments.survey.SurveyArrayAdapter;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestionOption;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.sdk.R;

import java.util.ArrayList;

public class DropdownUi extends QuestionUi {

    private static class DropdownUiData extends UiData {
        /**
         * Kept so validation and answer collection can read the selected position without
         * searching the view tree.
         */
        private final Spinner mSpinner;
        
        DropdownUiData(QuestionUi questionUi, SurveyQuestion question, View view, Spinner spinner) {
            super(questionUi, question, view);
            mSpinner = spinner;
        }
    }
    
    @Override
    public UiData createUi(SurveyQuestion question, Context context, LayoutInflater inflater, SurveyUiHelper surveyUiHelper, ViewGroup viewGroup) {
        SurveyTheme theme = surveyUiHelper.getTheme();
        
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.callator_survey_question_dropdown, viewGroup, false);
        view.setId(surveyUiHelper.generateViewId());
        
        // The placeholder has only display text and no id; it is never submitted as an answer.
        SurveyQuestionOption firstEmptyEntry = new SurveyQuestionOption();
        firstEmptyEntry.text = context.getResources().getString(R.string.callator_drop_down_first_item);
        
        ArrayList<SurveyQuestionOption> options = new ArrayList<SurveyQuestionOption>();
        options.add(firstEmptyEntry);
        options.addAll(question.questionOptions);
        
        Spinner spinner = (Spinner) view;
        SurveyArrayAdapter<SurveyQuestionOption> arrayAdapter =
                new SurveyArrayAdapter<SurveyQuestionOption>(context,
                        R.layout.callator_survey_question_dropdown_view, android.R.id.text1, options);
        arrayAdapter.setSurveyTheme(theme, surveyUiHelper.getDisplayMetrics());
        arrayAdapter.setDropDownViewResource(R.layout.callator_survey_question_dropdown_item_view);
        spinner.setAdapter(arrayAdapter);
        
        // The spinner's current background drawable is recolored in place; only theme entries that
        // are set change it.
        GradientDrawable dropdownDrawale = (GradientDrawable)spinner.getBackground().getCurrent();
        if(theme != null && dropdownDrawale !=null) {
        	if(theme.dropdown_background != null) {
        		dropdownDrawale.setColor(SurveyTheme.getColor(theme.dropdown_background));
        	}
        	if(theme.dropdown_outline != null) {
        		// The outline width comes from a shared integer resource, so it matches other
        		// themed outlines.
        		dropdownDrawale.setStroke(context.getResources()
						.getInteger(R.integer.callator_standard_stroke_size),
										SurveyTheme.getColor(theme.dropdown_outline));
        	}
        }

        // The placeholder is selected before the helper becomes the listener, so the spinner
        // starts with no answer chosen.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(surveyUiHelper);
        
        return new DropdownUiData(this, question, view, spinner);
    }

    @Override
    protected boolean hasValidRequiredSelection(UiData uiData) {
        DropdownUiData data = (DropdownUiData) uiData;
        int selected = data.mSpinner.getSelectedItemPosition();
        // Position 0 is the placeholder, so only real options pass; no selection (a negative
        // position) also fails.
        return selected > 0;
    }

    @Override
    protected void addAnswersIfAny(SurveyResponseQuestion response, UiData uiData) {
        DropdownUiData data = (DropdownUiData) uiData;
        // the first spinner entry is the empty placeholder
        int selected = data.mSpinner.getSelectedItemPosition() - 1;
        // Example: spinner position 3 becomes index 2, the third question option, whose id is
        // added; the placeholder gives -1 and adds nothing.
        if (  selected >= 0) {
            ArrayList<SurveyQuestionOption> options = uiData.getQuestion().questionOptions;
            addIdOnlyAnswer(response, options, selected);
        }
    }

}
