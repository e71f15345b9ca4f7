/*
 * Adds an optional free-text comment box to a question and lets it satisfy or tighten the
 * question's required check. setupTextOptionIfNecessary either themes the box or hides it, and
 * returns the handled views with the answer field first and the box second. getCommentBox later
 * reads the box back by that position. Validation and highlighting both use
 * isCommentRequiredCurrently, which starts from the question-level textOptionRequired flag and
 * lets a selected answer's own flag flip it. addCommentAnswerIfAny submits the trimmed comment as
 * a value-only answer.
 */
package com.callator.mobile.sdk.fragments.survey.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestionAnswer;
import com.callator.mobile.sdk.model.survey.ui.SurveyOptions;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestionOption;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestionOptionOptions;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CommentableQuestionUi extends QuestionUi {
    private static final String TAG = "CommentableQuestionUi";

    /**
     * Adds text option: EditText to the current ViewGroup if needed.
     * @return array of views to look for answers (first is {@code field}, the text option, if any, is the second)
     */
    protected View[] setupTextOptionIfNecessary(SurveyQuestion question, Context context, SurveyUiHelper surveyUiHelper, ViewGroup views, ViewGroup field) {
        View[] result;
        // The box is part of the inflated layout in either case; when the option is off it is
        // hidden, not removed.
        EditText commentView = (EditText) views.findViewById(R.id.callator_survey_q_c_text);
        // Boolean.TRUE.equals treats a missing or null textOption as off.
        if (question.options != null && Boolean.TRUE.equals(question.options.textOption)) {
            if (!TextUtils.isEmpty(question.options.textOptionTitle)) {
                commentView.setHint(question.options.textOptionTitle);
            }
            // The helper is registered as a TextWatcher, so typing in the box reaches it like any
            // other answer change.
            commentView.addTextChangedListener(surveyUiHelper);

            Typeface typeface = SurveyUiHelper.getTypeface(false);
            if (typeface != null) {
                commentView.setTypeface(typeface);
            }
            SurveyTheme theme = surveyUiHelper.getTheme();
            if (theme != null && theme.edittext_font_size != null) {
                // The theme size is converted to pixels with the helper's display metrics, so the
                // pixel unit is used here instead of sp.
                commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SurveyTheme.getPixelDimension(theme.edittext_font_size, surveyUiHelper.getDisplayMetrics()));
            }

            // The order matters: getCommentBox looks only at index 1, and callers read the answer
            // field from index 0.
            result = new View[]{field, commentView};
        } else {
            // With only the field returned, getCommentBox yields null later, and every
            // comment-related check and highlight is skipped for this question.
            commentView.setVisibility(View.GONE);
            result = new View[]{field};
        }
        return result;
    }
    
    /**
     * Returns the box only when the handled views hold a second element that is an EditText;
     * otherwise null, as when the text option is off.
     */
    protected EditText getCommentBox(UiData uiData) {
        View[] handledViews = uiData.getHandledViews();
        
        EditText answer = null;
        if (handledViews != null && handledViews.length > 1) {
            if (handledViews[1] instanceof EditText) {
                answer = (EditText) handledViews[1];
            }
        }
        
        return answer;
    }
    
    @Override
    protected boolean hasValidRequiredSelection(UiData uiData) {
        // A non-blank comment or no comment box both pass. Otherwise the check passes only when no
        // comment is required. For example, an empty box with the question flag true and no
        // overriding answer gives false.
        boolean result = true;
        
        boolean shouldCheckAnswers = true;
        EditText commentView = getCommentBox(uiData);
        if (commentView != null) {
            String comment = commentView.getText().toString().trim();
            if (!TextUtils.isEmpty(comment)) {
                result = true;
                shouldCheckAnswers = false;
            }
        } else {
            shouldCheckAnswers = false;
        }
        if (shouldCheckAnswers) {
            result = !isCommentRequiredCurrently(uiData);
        }
        
        return result;
    }

    @Override
    protected boolean getRequiredOverride(UiData uiData) {
        // True only when the box exists, its trimmed text is empty, and a comment is currently
        // required; highlight uses this to mark the box.
        boolean result = false;
        
        EditText commentView = getCommentBox(uiData);
        if (commentView != null) {
            String comment = commentView.getText().toString().trim();
            if (TextUtils.isEmpty(comment)) {
                // textOptionRequired determines whether comment is required:
                // look for textOptionRequired in SurveyOptions (survey) and/or SurveyQuestionOption (answers)
                result = isCommentRequiredCurrently(uiData);
            }
        }
        
        return result;
    }
    
    /**
     * Example: the question flag is false and answers A (no flag) and B (flag true) are selected.
     * A is skipped, B differs from false, and the result is true. Had B's flag been false, it
     * would equal the default and the loop would go on.
     */
    private boolean isCommentRequiredCurrently(UiData uiData) {
        String questionId = uiData.getQuestion().id;
        
        boolean surveyOptionsOverride = false;
        SurveyOptions surveyOptions = uiData.getQuestion().options;
        if (surveyOptions != null && Boolean.TRUE.equals(surveyOptions.textOptionRequired)) {
            surveyOptionsOverride = true;
        }
        Logger2.debug(TAG, String.format("Comment box is empty. Default textOptionRequired for %s: %b",
                questionId, surveyOptionsOverride));
        
        if (uiData.getQuestion().questionOptions != null && uiData.getQuestion().questionOptions.size() > 0) {
            // The current selections are collected into a temporary response only to learn their
            // ids; the response is not kept.
            SurveyResponseQuestion response = new SurveyResponseQuestion(questionId);
            uiData.addAnswersIfAny(response);
            ArrayList<SurveyResponseQuestionAnswer> answers = response.getAnswers();
            if (answers != null && answers.size() > 0) {
                // for quick lookups during verification
                HashMap<String, SurveyQuestionOptionOptions> optionsMap = new HashMap<String, SurveyQuestionOptionOptions>();
                for (SurveyQuestionOption option : uiData.getQuestion().questionOptions) {
                    // Options without their own options object are not mapped, so the lookup for
                    // them yields null and they never override.
                    if (option.options != null) {
                        optionsMap.put(option.id, option.options);
                    }
                }
                // now go over the answers and see if one of them overrides surveyOptionsOverride
                for (SurveyResponseQuestionAnswer answer : answers) {
                    String answerId = answer.getId();
                    // An answer without an id cannot match an option and is ignored.
                    if (!TextUtils.isEmpty(answerId)) {
                        // Is there information about this answerId in optionsMap?
                        SurveyQuestionOptionOptions options = optionsMap.get(answerId);
                        Boolean answerValue = options != null ? options.textOptionRequired : null;
                        if (answerValue != null) {
                            // the first answer that differs from the default wins
                            if (answerValue.booleanValue() != surveyOptionsOverride) {
                                surveyOptionsOverride = answerValue;
                                Logger2.debug(TAG, String.format("Answer %s overrides textOptionRequired to: %b", answerId, surveyOptionsOverride));
                                // Only the first differing answer counts, so the result follows
                                // the order in which addAnswersIfAny listed the answers.
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        Logger2.debug(TAG, String.format("Result for empty comment box (%s): textOptionRequired: %b", questionId, surveyOptionsOverride));
        return surveyOptionsOverride;
    }
    
    /**
     * Whitespace-only comments are not submitted; anything else is sent trimmed.
     */
    protected void addCommentAnswerIfAny(SurveyResponseQuestion response, UiData uiData) {
        EditText commentView = getCommentBox(uiData);
        if (commentView != null) {
            String comment = commentView.getText().toString().trim();
            if (!TextUtils.isEmpty(comment)) {
                addValueOnlyAnswer(response, comment);
            }
        }
    }

    private void setCommentHighlight(Context context, UiData uiData, boolean highlight, SurveyTheme theme) {
        EditText commentView = getCommentBox(uiData);
        if (commentView != null) {
            setHighlightOnEditText(context, uiData, highlight, commentView, theme);
        }
    }
    
    @Override
    protected void highlight(Context context, UiData uiData, SurveyTheme theme) {
        super.highlight(context, uiData, theme);
        // The box is highlighted exactly when it is empty but a comment is required, on top of
        // whatever the base class highlights.
        setCommentHighlight(context, uiData, getRequiredOverride(uiData), theme);
    }

    @Override
    protected void removeHighlight(Context context, UiData uiData, SurveyTheme theme) {
        super.removeHighlight(context, uiData, theme);
        // The comment highlight is always cleared here, whatever the required state.
        setCommentHighlight(context, uiData, false, theme);
    }

}
