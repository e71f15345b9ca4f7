package com.callator.mobile.sdk.model.survey.response;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The answers given to one question.
 */
public class SurveyResponseQuestion {
    private final String id;
    private final ArrayList<SurveyResponseQuestionAnswer> answers = new ArrayList<SurveyResponseQuestionAnswer>();

    public SurveyResponseQuestion(String questionId) {
        this.id = questionId;
    }

    public void addAnswer(SurveyResponseQuestionAnswer answer) {
        answers.add(answer);
    }

    public ArrayList<SurveyResponseQuestionAnswer> getAnswers() {
        return answers;
    }

    public boolean isAnswered() {
        return !answers.isEmpty();
    }

    public boolean hasAnswerWithId(String optionId) {
        for (SurveyResponseQuestionAnswer answer : answers) {
            if (optionId.equals(answer.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param expression operator: "regex" (the answer value matches the pattern {@code value}),
     *                   or a comparison =, ==, !=, &lt;, &lt;=, &gt;, &gt;= (numeric when both sides are numbers)
     */
    public boolean hasAnyAnswerWithMatchingExpression(String expression, String value) {
        for (SurveyResponseQuestionAnswer answer : answers) {
            if (answer.getValue() != null && value != null
                    && matches(expression.trim(), answer.getValue().toString(), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String expression, String answer, String value) {
        if ("regex".equals(expression)) {
            return Pattern.compile(value).matcher(answer).matches();
        }
        int comparison;
        try {
            comparison = Double.compare(Double.parseDouble(answer), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            comparison = answer.compareTo(value);
        }
        switch (expression) {
            case "=":
            case "==": return comparison == 0;
            case "!=": return comparison != 0;
            case "<": return comparison < 0;
            case "<=": return comparison <= 0;
            case ">": return comparison > 0;
            case ">=": return comparison >= 0;
            default: return false;
        }
    }
}
