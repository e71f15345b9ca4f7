package com.callator.mobile.sdk.fragments.survey;

import android.support.annotation.NonNull;

import com.callator.mobile.sdk.fragments.survey.controls.QuestionUi;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyRule;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Survey Ui Rule Helper
 */
class SurveyUiRuleHelper {

    private static final String TAG = "SurveyUiRuleHelper";


    // Composite rule logic
    public static final String OR = "or" ;
    public static final String AND = "and" ;

    /**
     * Evaluates the rules
     *
     * @param surveyRules          - list of rules from config
     * @param uiDataPerQuestionMap - all section question map of UiData
     * @param rulesResultMap       - all result of rules, this map would be populated at the end of this function
     */
    void evaluateRules(ArrayList<SurveyRule> surveyRules, HashMap<String, QuestionUi.UiData> uiDataPerQuestionMap, HashMap<String, Boolean> rulesResultMap) {
        QuestionUi.UiData uiData;
        if (surveyRules != null) {
            for (SurveyRule surveyRule : surveyRules) {
                // Rules are looked up by their question key; composite rules may have no question,
                // so uiData can be null here and is only used by leaf rules.
                uiData = uiDataPerQuestionMap.get(surveyRule.question);
                // A null composite flag counts as a leaf rule; only an explicit true takes the
                // composite path.
                if (!Boolean.TRUE.equals(surveyRule.composite)) {
                    parseRules(surveyRule, uiData, rulesResultMap);
                } else {

                    // Each composite gets its own result map so its children are combined without
                    // the results of sibling rules.
                    HashMap<String, Boolean> rulesUiDataMap = new HashMap();
                    // Nesting is recursive, so composites may contain composites to any depth.
                    evaluateRules(surveyRule.rules, uiDataPerQuestionMap, rulesUiDataMap);
                    // The composite's own result is stored in the caller's map under its id, or
                    // its question when id is null.
                    addRuleResult(surveyRule, rulesResultMap, evaluateCompositeRules(rulesUiDataMap, surveyRule.andOr));
                }
            }
        }
    }

    /**
     * @param rulesResultMap result of all and/or rules
     * @return aggregate result of given rule result map
     */
    private boolean evaluateCompositeRules(HashMap<String, Boolean> rulesResultMap, String typeAndOr) {
        boolean andOrRuleResult = false;
        // Switching on a null andOr throws; any value other than "or" or "and" yields false.
        switch (typeAndOr) {
            case OR:
                // Child results come from a map keyed by id or question, so two children with the
                // same key keep only the last result.
                for (Boolean ruleResult : rulesResultMap.values()) {
                    //OR - If any rule true then result is true
                    if (ruleResult) {
                        andOrRuleResult = true;
                        break;
                    }
                }
                break;
            case AND:
                // An empty child map leaves AND false as well as OR, since the flag starts false
                // and only a true child sets it.
                for (Boolean ruleResult : rulesResultMap.values()) {
                    //AND - If any rule false then result is false
                    if (ruleResult) {
                        andOrRuleResult = true;
                    } else {
                        andOrRuleResult = false;
                        break;
                    }
                }
                break;
        }
        return andOrRuleResult;
    }


    /**
     * Parses the rule and determines the result for a given rule
     */
    private void parseRules(SurveyRule rule, QuestionUi.UiData uiData, HashMap<String, Boolean> rulesResultMap) {

        //Type 1: Rule on a selected question option
        if ((rule.question != null && rule.questionOption != null)) {
            // Skipped rules add no entry, so a composite ignores them rather than treating them as
            // false.
            if (uiData != null) {
                SurveyResponseQuestion surveyResponseQuestion = getSurveyResponseQuestion(rule.question, uiData);
                boolean result = surveyResponseQuestion.hasAnswerWithId(rule.questionOption);
                addRuleResult(rule, rulesResultMap, result);
                Logger2.debug(TAG, String.format("Rule result is %b for rule: %s", result, rule.toString()));
            } else {
                //Question uidata is null, the rule is ignored
                Logger2.debug(TAG, String.format("Question not found, ignoring rule: %s", rule.toString()));
            }
        }

        //Type 2: Rule on an expression matched against the answers
        if ((rule.question != null && rule.expression != null)) {
            if (uiData != null) {
                SurveyResponseQuestion surveyResponseQuestion = getSurveyResponseQuestion(rule.question, uiData);
                boolean regexEvaluationResult = surveyResponseQuestion.hasAnyAnswerWithMatchingExpression(rule.expression, rule.value);
                addRuleResult(rule, rulesResultMap, regexEvaluationResult);
                Logger2.debug(TAG, String.format("Rule result is %b for rule: %s", regexEvaluationResult, rule.toString()));
            } else {
                //Question uidata is null, the rule is ignored
                Logger2.debug(TAG, String.format("Question not found, ignoring rule: %s", rule.toString()));
            }
        }

        //Type 3 : Composite rule
        if (rule.andOr != null && rule.rules != null) {
            // Composite rules are evaluated in evaluateRules
        }
    }

    /**
     * @param question - dependent question
     * @param uiData   - UiData of the corresponding question
     * @return - SurveyResponseQuestion if answered in UI
     */
    @NonNull
    private SurveyResponseQuestion getSurveyResponseQuestion(String question, QuestionUi.UiData uiData) {
        SurveyResponseQuestion surveyResponseQuestion = new SurveyResponseQuestion(question);
        uiData.addAnswersIfAny(surveyResponseQuestion);
        return surveyResponseQuestion;
    }

    /**
     * @param surveyRule     dependent question rule
     * @param rulesResultMap map of all rule result
     * @param booleanResult  evaluated result of given rule
     */
    private void addRuleResult(SurveyRule surveyRule, HashMap<String, Boolean> rulesResultMap, boolean booleanResult) {
        // Id takes precedence; rules without an id that share a question overwrite each other's
        // result.
        if (surveyRule.id == null) {
            rulesResultMap.put(surveyRule.question, booleanResult);
        } else {
            rulesResultMap.put(surveyRule.id, booleanResult);
        }
    }

}
