/*
 * Builds the UI for a checkbox question. It inflates a container and an options group, gives both
 * generated ids, reads a tile-style style override from resources, and has the shared base class
 * fill the group with rows of two option checkboxes. The text option is then set up on the same
 * layout. After the group's first layout pass, every checkbox is given one fixed width and height
 * from measured sizes. The returned UiData carries the layout and the handled views used later for
 * validation and answers.
 */
package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.callator.mobile.sdk.fragments.survey.CallatorStylesOverrides;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.sdk.R;

public class CheckBoxUi extends CommentableLayoutQuestionUi {

    private Integer width;
    private Integer height;

    @Override
    public UiData createUi(final SurveyQuestion surveyQuestion, final Context context,
                           final LayoutInflater inflater,
                           final SurveyUiHelper surveyUiHelper, ViewGroup container) {
        final ViewGroup questionLayout = (ViewGroup) inflater.inflate(R.layout.callator_survey_question_container_checkbox, container, false);
        final ViewGroup questionsCheckBoxGroup = (ViewGroup) questionLayout.findViewById(R.id.callator_survey_q_c_group);

        questionLayout.setId(surveyUiHelper.generateViewId());
        questionsCheckBoxGroup.setId(surveyUiHelper.generateViewId());

        final int checkboxRowLayoutId = R.layout.callator_survey_question_row_checkbox;
        final int checkboxLayoutId = R.layout.callator_survey_question_item_checkbox;
        // The integer resource is passed in to decide whether options are drawn as tiles or as
        // plain checkboxes.
        CallatorStylesOverrides tileEnabledConfig = new CallatorStylesOverrides(context.getResources().getInteger(R.integer.callator_checkbox_tile_enabled));
        tileEnabledConfig.setStylesOverrides(101, surveyUiHelper.getTheme(), surveyUiHelper.getDisplayMetrics());
        addOptionButtons(context, surveyQuestion, inflater, surveyUiHelper, questionsCheckBoxGroup, checkboxRowLayoutId, checkboxLayoutId, tileEnabledConfig);

        // Must run after the option rows exist, since it works on the filled options group.
        final View[] handledViews = setupTextOptionIfNecessary(surveyQuestion, context, surveyUiHelper, questionLayout, questionsCheckBoxGroup);

        // Resizing needs measured sizes, so it is deferred until the first global layout, when
        // measured values are set.
        ViewTreeObserver vto = questionsCheckBoxGroup.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the resize runs only once and setting
                    // new layout params does not trigger it again.
                    questionsCheckBoxGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    adjustHeightAndWidth(context, questionsCheckBoxGroup);
                }
            });
        }

        return new UiData(this, surveyQuestion, questionLayout, handledViews);
    }

    /**
     * Precondition: every child of the group is a LinearLayout row and every row child is an
     * AppCompatCheckBox, as addOptionButtons builds them. With no rows, h and w stay null and the
     * second loop does nothing.
     */
    private void adjustHeightAndWidth(Context context, ViewGroup questionsGroup) {
        Integer requiredHeight;
        Integer requiredWidth;

        Integer h = null;
        Integer w = null;
        Integer childs = questionsGroup.getChildCount();
        // First pass: h becomes the tallest row height, for example rows of 80 and 120 give 120. w
        // starts as the first row's first checkbox width and changes only when a later one is
        // narrower: widths 300 then 250 give 250 - 20 = 230, while 250 then 300 keep 250.
        for(int qPos = 0; qPos < childs; qPos ++) {
            LinearLayout child = (LinearLayout) questionsGroup.getChildAt(qPos);
            if (child != null) {
                Integer maxH = child.getMeasuredHeight();
                Integer maxW = child.getChildAt(0).getMeasuredWidth();

                if(h == null) {
                    h = maxH;
                }
                if (maxH > h) {
                    h = maxH;
                }

                if(w == null) {
                    w = maxW;
                }
                if (w > maxW) {
                    w = maxW - 20;
                }

            }
        }

        // set width and height
        requiredHeight = h;
        requiredWidth = w;

        for(int qPos = 0; qPos < childs; qPos ++) {
            LinearLayout child = (LinearLayout) questionsGroup.getChildAt(qPos);
            Integer childsCheckBox = child.getChildCount();
            for (int wPos = 0; wPos < childsCheckBox; wPos++) {
                AppCompatCheckBox youCheckBox = (AppCompatCheckBox) child.getChildAt(wPos);
                // Each checkbox gets the same fixed size, and weight 0 stops the row from
                // stretching it.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(requiredWidth, requiredHeight);
                lp.weight = (float)0;
                Integer checkBoxMargins = context.getResources().getDimensionPixelOffset(R.dimen.callator_tile_standard_margin_half);
                // Only positions 0 and 1 get margins, which matches two columns per row: the half
                // margins meet in the gap between the two checkboxes.
                if(wPos == 0) {
                    lp.setMargins(0,0,checkBoxMargins,0);
                }
                if(wPos == 1) {
                    lp.setMargins(checkBoxMargins,0,0,0);
                }
                youCheckBox.setLayoutParams(lp);
            }
            // A row with a single checkbox, such as the last row for an odd option count, is
            // centred.
            if (childsCheckBox < 2) {
                child .setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

}
