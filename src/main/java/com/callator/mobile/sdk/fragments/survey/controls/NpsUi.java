/*
 * Builds a 0–10 score scale as eleven radio buttons in a RadioGroup, with a caption that can show
 * text for the chosen value and with theme-driven colors. createUi stores the helper and group in
 * fields and inflates the buttons. It wires one click listener that updates the caption from
 * question.valueTexts and forwards the click to the helper, then adds scale labels. The group is
 * returned as the first handled view. Validation only asks whether any button is checked, and
 * addAnswersIfAny submits the checked button's index. The click listener and getColorStateList
 * read the fields, so createUi must run first; they hold whatever the latest createUi call set.
 */
package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callator.mobile.sdk.fragments.survey.CallatorLabelStyleOverrides;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.sdk.R;

import java.util.Map;

public class NpsUi extends LabeledQuestionUi {
	/**
	 * Set in createUi and used by getColorStateList to reach resources for its fallback colors.
	 */
	private RadioGroup radioGroup;
	/**
	 * Read by the click listener when forwarding clicks, and by the label styling.
	 */
	private SurveyUiHelper mSurveyUiHelper;
	
    @Override
    public UiData createUi(SurveyQuestion question, Context context, LayoutInflater inflater, SurveyUiHelper surveyUiHelper, ViewGroup viewGroup) {
    	mSurveyUiHelper = surveyUiHelper;
		SurveyTheme theme = surveyUiHelper.getTheme();
    	
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.callator_survey_question_container_nps, viewGroup, false);
        
      
        radioGroup = (RadioGroup) view.findViewById(R.id.callator_survey_q_c_radiogroup);
        
        view.setId(surveyUiHelper.generateViewId());
        radioGroup.setId(surveyUiHelper.generateViewId());
        // Captions are looked up by the clicked button's index written as a decimal string, such
        // as "7".
        final Map<String, String>  valueTexts = question.valueTexts;
        
        final TextView ratingLabel = (TextView) view.findViewById(R.id.callator_slider_label);
        
        
        if(valueTexts !=null) {
        	ratingLabel.setVisibility(View.GONE);
        	if(ratingLabel.getVisibility() == View.GONE) {
        		ratingLabel.setVisibility(View.VISIBLE);
        	}
        }
        
        // shows the text for the chosen value, if any, and forwards the click
        View.OnClickListener answerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index within the group, not the button text, selects the caption; the same
				// index is what addAnswersIfAny later submits.
				RadioGroup radio = (RadioGroup)v.getParent();
				int position = radio.indexOfChild(v);
				if (valueTexts != null) {
					String text = valueTexts.get(String.valueOf(position));
					ratingLabel.setText(text);
				}
				// The helper is notified after the caption update, for every click, whether or not
				// captions exist.
				mSurveyUiHelper.onClick(v);
			}
        };
        
        // The inclusive bound gives eleven buttons, labelled 0 through 10.
        for (int i = 0; i <= 10; i++) {
            RadioButton radioBtn = (RadioButton) inflater.inflate(R.layout.callator_survey_question_item_nps, radioGroup, false);
            radioBtn.setId(surveyUiHelper.generateViewId());
            radioBtn.setText(SurveyUiHelper.getSpannedText(String.valueOf(i), false));
            radioBtn.setOnClickListener(answerClickListener);
            if (theme != null) {
            	// setBackground needs API 16; older devices use the deprecated
            	// setBackgroundDrawable with the same drawable.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            		// A themed state-list drawable is built again for each button rather than
            		// shared across the loop.
            		radioBtn.setBackground(getThemeColorsListDrawable(context, theme));
            	}else{
            		radioBtn.setBackgroundDrawable(getThemeColorsListDrawable(context, theme));
            	}
            	
            	// Themed text colors are applied only when a checked color is given; otherwise the
            	// button keeps the layout's text color.
            	if (theme.nps_checked_text_color != null) {
            		radioBtn.setTextColor(getColorStateList(SurveyTheme.getColor(theme.nps_unchecked_text_color), 
            				SurveyTheme.getColor(theme.nps_checked_text_color)));
            	}
            } else {
            	// Without a theme, both colors come from getColorStateList's color-resource
            	// fallbacks.
            	radioBtn.setTextColor(getColorStateList(null, null));
            }
            radioGroup.addView(radioBtn);
            
        }
        
        CallatorLabelStyleOverrides styleOverrides = new CallatorLabelStyleOverrides();
        styleOverrides.setStylesOverrides(101, theme, mSurveyUiHelper.getDisplayMetrics());
        
        setupLabelsInResultView(question, inflater, viewGroup,
                        false,R.layout.callator_survey_question_item_slider_label,
                        R.id.callator_survey_q_c_labels, 
                        R.id.callator_survey_q_c_label_parent,
                        view, styleOverrides);

       if(theme != null) {
	      // Caption color and size are only changed when the theme sets them; otherwise the
	      // layout's values stay.
	      if(theme.nps_label_text_color != null)
	     	 ratingLabel.setTextColor(SurveyTheme.getColor(theme.nps_label_text_color));
	      
	      if(theme.nps_label_text_size != null) {
	    	  ratingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
	    			  	SurveyTheme.getPixelDimension(theme.nps_label_text_size, 
	    			  			mSurveyUiHelper.getDisplayMetrics()));
	      }
       }
        
        // The group is the first handled view, which hasValidRequiredSelection and addAnswersIfAny
        // read back.
        return new UiData(this, question, view, radioGroup);
    }
    
    /**
     * Loads the NPS background state-list drawable and takes its children by position as pressed,
     * checked and normal. It recolors, rounds and outlines each from the theme, then registers the
     * three again under the pressed, checked and enabled states. The child order must match the
     * drawable resource's item order.
     */
    private StateListDrawable getThemeColorsListDrawable(Context context, 
    		SurveyTheme theme) {
    	StateListDrawable drawableList  = (StateListDrawable) context.getResources().getDrawable(R.drawable.callator_survey_question_nps_background);
        
    	 DrawableContainer.DrawableContainerState stateList = (DrawableContainer.DrawableContainerState) drawableList.getConstantState(); 
    	  Drawable[] drawables = stateList.getChildren();
          
          GradientDrawable pressedDrawable = (GradientDrawable) drawables[0];
          GradientDrawable checkedDrawable = (GradientDrawable) drawables[1];
          GradientDrawable normalDrawable = (GradientDrawable) drawables[2];
          
          if(theme.nps_color_pressed !=null) {
          	  pressedDrawable.setColor(SurveyTheme.getColor(theme.nps_color_pressed));
            }
         
            if(theme.nps_color_checked != null) {
          	  checkedDrawable.setColor(SurveyTheme.getColor(theme.nps_color_checked));
            }
            
            if(theme.nps_color != null) {
            	 normalDrawable.setColor(SurveyTheme.getColor(theme.nps_color));
            }
            
            if(theme.nps_border_radius != null) {
        		 // The radius is converted with the context's display metrics, and the same value
        		 // is used for all three states so the shape does not change between them.
        		 int radius = SurveyTheme.getPixelDimension(theme.nps_border_radius, 
        				 context.getResources().getDisplayMetrics());
        		 normalDrawable.setCornerRadius(radius);
        		 checkedDrawable.setCornerRadius(radius);
        		 pressedDrawable.setCornerRadius(radius);
            }
            
            if(theme.nps_outline_color != null) {
            	normalDrawable.setStroke(context.getResources()
						.getInteger(R.integer.callator_standard_stroke_size),
								SurveyTheme.getColor(theme.nps_outline_color));
            	checkedDrawable.setStroke(context.getResources()
						.getInteger(R.integer.callator_standard_stroke_size),
								SurveyTheme.getColor(theme.nps_outline_color));
            	pressedDrawable.setStroke(context.getResources()
						.getInteger(R.integer.callator_standard_stroke_size),
								SurveyTheme.getColor(theme.nps_outline_color));
            }
    	
    	
        // States are matched in the order added, so pressed wins over checked, and checked over
        // plain enabled.
        drawableList.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawableList.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        drawableList.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        
        return drawableList;
    }

    @Override
    protected boolean hasValidRequiredSelection(UiData uiData) {
        RadioGroup radioGroup = (RadioGroup) uiData.getFirstHandledView();
        // getCheckedRadioButtonId returns -1 when nothing is checked, so any checked button
        // passes.
        return (radioGroup.getCheckedRadioButtonId() >= 0);
    }

    @Override
    protected void addAnswersIfAny(SurveyResponseQuestion response, UiData uiData) {
        RadioGroup radioGroup = (RadioGroup) uiData.getFirstHandledView();
        
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId != RadioGroup.NO_ID) {
            View radioView = radioGroup.findViewById(checkedId);
            if (radioView != null) {
                // The checked button's child index is submitted as the value, so the scale's
                // answer is its position in the group.
                int selectedItem = radioGroup.indexOfChild(radioView);
                addValueOnlyAnswer(response, selectedItem);
            }
        }
    }

	private ColorStateList getColorStateList(Integer uncheckedColor, Integer checkedColor) {

		// Rows pair with the colors array by index: the first row matches any not-checked state,
		// the second a checked one.
		final int[][] states = new int[][]{
				new int[]{-android.R.attr.state_checked}, // unchecked state
				new int[]{android.R.attr.state_checked}, // checked state
		};

		// A missing color falls back to its color resource, so passing two nulls gives the
		// resource defaults.
		if (uncheckedColor == null) {
			uncheckedColor = radioGroup.getResources().getColor(R.color.callator_nps_unchecked_text_color);
		}

		if (checkedColor == null) {
			checkedColor = radioGroup.getResources().getColor(R.color.callator_nps_checked_text_color);
		}

		ColorStateList textColorStateList = null;

		if (uncheckedColor != null && checkedColor != null) {
			final int[] colors = new int[]{
					uncheckedColor,
					checkedColor,
			};
			textColorStateList = new ColorStateList(states, colors);
		}

		return textColorStateList;
	}
}
