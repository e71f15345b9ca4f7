package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.utils.log.Logger2;

/**
 * Reports failed web service calls (category CONNECTION_ERROR, CLIENT_ERROR or SERVER_ERROR).
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public ErrorReporter(Context context) {
    }

    public void report(String category, String code, String message, String url) {
        Logger2.warn(TAG, String.format("%s %s: %s (%s)", category, code, message, url));
    }
}
