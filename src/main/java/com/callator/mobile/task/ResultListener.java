package com.callator.mobile.task;

/**
 * Receives the progress and outcome of a background task on the main thread.
 */
public interface ResultListener<R> {

    void onStart();

    void onError(Exception error);

    void onResult(R result);
}
