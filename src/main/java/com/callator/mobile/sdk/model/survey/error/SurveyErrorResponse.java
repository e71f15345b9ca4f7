package com.callator.mobile.sdk.model.survey.error;

import java.util.List;

/**
 * Error body of the survey and tracking REST services: {"errors":[{"code":...}]}.
 */
public class SurveyErrorResponse {

    public List<Error> errors;

    public static class Error {
        public String code;
    }
}
