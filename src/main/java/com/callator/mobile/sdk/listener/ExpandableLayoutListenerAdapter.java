package com.callator.mobile.sdk.listener;

/**
 * Listener of {@link com.callator.mobile.sdk.views.ExpandableLinearLayout}; subclasses override the
 * events they need.
 */
public class ExpandableLayoutListenerAdapter {

    /**
     * Called before the layout opens.
     */
    public void onPreOpen() {
    }

    /**
     * Called before the layout closes.
     */
    public void onPreClose() {
    }
}
