/*
 * Shared base for questions whose options are compound buttons, checkboxes or radio buttons, laid
 * out in rows of COLUMN_COUNT. addOptionButtons inflates the rows and buttons, styles them from an
 * optional CallatorStylesOverrides, either as plain buttons or as tiles with a state-list
 * background, and tags each button with its option index. hasValidRequiredSelection and
 * addAnswersIfAny both walk the container holding the rows, then each row's buttons. They map
 * checked buttons back to questionOptions through that tag, so the option list and the tags must
 * stay in the same order.
 */
package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.callator.mobile.sdk.fragments.survey.CallatorStylesOverrides;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestionOption;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.sdk.R;

import java.util.ArrayList;

public abstract class CommentableLayoutQuestionUi extends CommentableQuestionUi {

    /**
     * A new row starts every COLUMN_COUNT options, so 5 options give rows of 2, 2 and 1.
     */
    private static final int COLUMN_COUNT = 2;

    /**
     * The row currently being filled, shared across loop iterations of addOptionButtons.
     */
    private ViewGroup row;

    protected void addOptionButtons(Context context, SurveyQuestion surveyQuestion, LayoutInflater inflater, SurveyUiHelper surveyUiHelper, ViewGroup questionsGroup, int checkboxRowLayoutId, int checkboxLayoutId, CallatorStylesOverrides tileEnabledConfig) {
        // Reset so that a repeated call never appends buttons to a row from an earlier build.
        row = null;
        int i = 0;
        for (SurveyQuestionOption option : surveyQuestion.questionOptions) {

            // Options at index 0, 2 and 4 open new rows, and each row is attached to the group
            // before its buttons are added.
            if (i % COLUMN_COUNT == 0) {
                row = (ViewGroup) inflater.inflate(checkboxRowLayoutId, questionsGroup, false);
                row.setId(surveyUiHelper.generateViewId());
                questionsGroup.addView(row);
            }

            // Inflated against the row for layout params but not attached; it is added at the end
            // of the loop, after styling.
            CompoundButton optionCheckBox = (CompoundButton) inflater.inflate(checkboxLayoutId, row, false);
            optionCheckBox.setId(surveyUiHelper.generateViewId());

            CharSequence checkboxOptionText = SurveyUiHelper.getSpannedText(option.text, false);

            optionCheckBox.setText(checkboxOptionText);



            // With no override config the inflated layout's own text, colours and sizing are kept.
            if (tileEnabledConfig != null) {
                // set text size
                if (tileEnabledConfig.textSizeOverride != null) {
                    optionCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileEnabledConfig.textSizeOverride);
                }

                // set question text color
                if (tileEnabledConfig.questionTextColor != null) {
                    optionCheckBox.setTextColor(SurveyTheme.getColor(tileEnabledConfig.questionTextColor));
                }

                // set CheckBox color
                ColorStateList defaultColorStateList = getColorStateList(tileEnabledConfig.color, tileEnabledConfig.colorActivated);
                if (defaultColorStateList != null) {
                    // The support tint setter is called on the matching AppCompat type; any other
                    // button type is left untinted.
                    if (optionCheckBox instanceof AppCompatCheckBox) {
                        ((AppCompatCheckBox) optionCheckBox).setSupportButtonTintList(defaultColorStateList);
                    }
                    if (optionCheckBox instanceof AppCompatRadioButton) {
                        ((AppCompatRadioButton) optionCheckBox).setSupportButtonTintList(defaultColorStateList);
                    }
                }

                // Width 0 with weight 1 makes the buttons of a row share its width equally.
                optionCheckBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // if tile is enabled
                if (tileEnabledConfig.tileEnabled != null && tileEnabledConfig.tileEnabled == 1) {
                    // set CheckBox button visibility
                    optionCheckBox.setButtonDrawable(android.R.color.transparent);

                    // set wider checkbox
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    // Tiles fill the row height and get the standard tile margin on both sides.
                    int paddingAndMargin = context.getResources().getDimensionPixelOffset(R.dimen.callator_tile_standard_margin);
                    layoutParams.setMargins(paddingAndMargin, 0, paddingAndMargin, 0);
                    optionCheckBox.setLayoutParams(layoutParams);

                    // remove button drawable, the tile colors are set below
                    optionCheckBox.setButtonDrawable(null);

                    // center the text
                    optionCheckBox.setGravity(Gravity.CENTER);

                    // set padding
                    int paddingAndMarginAndroidv2 = context.getResources().getDimensionPixelOffset(R.dimen.callator_tile_standard_padding);
                    optionCheckBox.setPadding(paddingAndMarginAndroidv2, paddingAndMarginAndroidv2, paddingAndMarginAndroidv2, paddingAndMarginAndroidv2);

                    ColorStateList tileColorState = null;
                    // Custom tile text colours are used only when both are set; otherwise a
                    // per-type colour resource is used.
                    if (tileEnabledConfig.tileUncheckedTextColor != null && tileEnabledConfig.tileCheckedTextColor != null) {
                        tileColorState = getColorStateList(tileEnabledConfig.tileUncheckedTextColor, tileEnabledConfig.tileCheckedTextColor);
                    } else {
                        // use default colours according to class
                        if (optionCheckBox instanceof AppCompatCheckBox)
                            tileColorState = context.getResources().getColorStateList(R.color.callator_checkbox_tile_text_drawable);
                        if (optionCheckBox instanceof AppCompatRadioButton)
                            tileColorState = context.getResources().getColorStateList(R.color.callator_radio_tile_text_drawable);
                    }
                    if (tileColorState != null)
                        optionCheckBox.setTextColor(tileColorState);

                    // Context.getDrawable needs API 21, so older releases load the drawable
                    // through Resources.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (optionCheckBox instanceof AppCompatCheckBox) {
                            optionCheckBox.setBackground(context.getDrawable(R.drawable.callator_checkbox_tile));
                        } else if (optionCheckBox instanceof AppCompatRadioButton)
                            optionCheckBox.setBackground(context.getDrawable(R.drawable.callator_radio_tile));
                    } else {
                        // older versions use the deprecated background setter
                        if (optionCheckBox instanceof AppCompatCheckBox) {
                            optionCheckBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.callator_checkbox_tile));
                        } else if (optionCheckBox instanceof AppCompatRadioButton)
                            optionCheckBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.callator_radio_tile));
                    }

                    // overwrite default colors of the tile background shapes with the style overrides
                    GradientDrawable[] backgroundDrawable = getGradientDrawableArrayFromViewBackground(optionCheckBox);

                    // set selected colour
                    if (tileEnabledConfig.tileCheckedBackground != null && tileEnabledConfig.tileUncheckedBackground != null) {
                        // Index 0 takes the checked colour and index 1 the unchecked one; both
                        // overrides are needed, or neither is applied.
                        backgroundDrawable[0].setColor(SurveyTheme.getColor(tileEnabledConfig.tileCheckedBackground));
                        backgroundDrawable[1].setColor(SurveyTheme.getColor(tileEnabledConfig.tileUncheckedBackground));
                    }

                    // set tile border radius
                    if (tileEnabledConfig.tileBorderRadius != null) {
                        // The radius string is converted to pixels with the display metrics; a
                        // result of 0 or less leaves the drawable's own radius.
                        int dim = SurveyTheme.getPixelDimension(tileEnabledConfig.tileBorderRadius, surveyUiHelper.getDisplayMetrics());
                        if (dim > 0) {
                            backgroundDrawable[0].setCornerRadius(dim);
                            backgroundDrawable[1].setCornerRadius(dim);
                        }
                    }

                    // set tile border colour
                    if (tileEnabledConfig.tileOutlineColor != null) {
                        // The outline is a 1-pixel stroke in the same colour for both states.
                        backgroundDrawable[0].setStroke(1, SurveyTheme.getColor(tileEnabledConfig.tileOutlineColor));
                        backgroundDrawable[1].setStroke(1, SurveyTheme.getColor(tileEnabledConfig.tileOutlineColor));
                    }
                } else { // else, with CheckBox button
                    // Without tiles the button keeps its drawable and only gets an equal share of
                    // the row width.
                    optionCheckBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }

            // Every option click goes to the SurveyUiHelper; subclasses can override this to route
            // clicks differently.
            setOnClickListener(surveyUiHelper, optionCheckBox);

            // The tag is the option's index in questionOptions, and addAnswersIfAny relies on it
            // to find the option again.
            optionCheckBox.setTag(new Integer(i));
            row.addView(optionCheckBox);
            i++;
        }
    }

    /**
     * Builds a two-state list: the first spec matches unchecked buttons and the second checked
     * ones. Returns null unless both colours are given.
     */
    private ColorStateList getColorStateList(String color, String colorActivated) {
        // unchecked state
        int[] statesNormal = {-android.R.attr.state_checked};
        // checked state
        int[] stateActivated = {android.R.attr.state_checked};
        ColorStateList defaultColorStateList = null;
        if (color != null && colorActivated != null) {
            int stateNormalColor = SurveyTheme.getColor(color);
            int stateActivatedColor = SurveyTheme.getColor(colorActivated);
            int[] colorStates = {stateNormalColor, stateActivatedColor};
            defaultColorStateList = new ColorStateList(new int[][]{statesNormal, stateActivated}, colorStates);
        }
        return defaultColorStateList;
    }

    protected void setOnClickListener(SurveyUiHelper surveyUiHelper, CompoundButton optionCheckBox) {
        optionCheckBox.setOnClickListener(surveyUiHelper);
    }

    /**
     * Valid only when the superclass check passes and at least one button in any row is checked.
     */
    @Override
    protected boolean hasValidRequiredSelection(UiData data) {
        boolean requiredSelectionIsValid = false;
        if (super.hasValidRequiredSelection(data)) {
            // The first handled view is expected to be the options group, holding rows of buttons.
            ViewGroup container = (ViewGroup) data.getFirstHandledView();
            int countChild = container.getChildCount();

            for (int p = 0; p < countChild; p++) {
                ViewGroup child = (ViewGroup) container.getChildAt(p);
                int countChildChild = child.getChildCount();
                for (int q = 0; q < countChildChild; q++) {
                    CompoundButton optionCheckBox = (CompoundButton) child.getChildAt(q);
                    if (optionCheckBox.isChecked()) {
                        // at least one CheckBox is checked
                        requiredSelectionIsValid = true;
                        break;
                    }
                }
            }
        }
        return requiredSelectionIsValid;
    }

    @Override
    protected void addAnswersIfAny(SurveyResponseQuestion surveyResponseQuestion, UiData questionUiData) {

        // Indexed by the button tags to find which option each checked button stands for.
        ArrayList<SurveyQuestionOption> questionOptions = questionUiData.getQuestion().questionOptions;

        ViewGroup container = (ViewGroup) questionUiData.getFirstHandledView();

        // go over all the new rows
        int countChild = container.getChildCount();

        for (int p = 0; p < countChild; p++) {
            ViewGroup child = (ViewGroup) container.getChildAt(p);
            // go over CheckBox of row
            int countChildChild = child.getChildCount();
            for (int q = 0; q < countChildChild; q++) {
                CompoundButton optionCheckBox = (CompoundButton) child.getChildAt(q);

                if (optionCheckBox.isChecked()) {
                    Object boxTag = optionCheckBox.getTag();
                    // Buttons whose tag is not an Integer are skipped rather than mapped to an
                    // option.
                    if (boxTag instanceof Integer) {

                        int boxIndex = (Integer) boxTag;
                        addIdOnlyAnswer(surveyResponseQuestion, questionOptions, boxIndex);
                    }
                }
            }
        }

        // The comment is attached only when at least one option was recorded as an answer.
        if (surveyResponseQuestion.isAnswered()) {
            addCommentAnswerIfAny(surveyResponseQuestion, questionUiData);
        }
    }

    /**
     * get CheckBox backgrounds list
     *
     * @param view
     * @return [0] is checked [1] is unchecked
     */
    private GradientDrawable[] getGradientDrawableArrayFromViewBackground(View view) {
        // The cast holds only for the tile backgrounds; the children come out in the order the
        // state list defines them, which the caller treats as checked first, then unchecked.
        StateListDrawable stateListDrawable = (StateListDrawable) view.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();

        Drawable[] child = dcs.getChildren();
        GradientDrawable[] answer = new GradientDrawable[2];
        answer[0] = (GradientDrawable) child[0];
        answer[1] = (GradientDrawable) child[1];
        return answer;
    }
}
