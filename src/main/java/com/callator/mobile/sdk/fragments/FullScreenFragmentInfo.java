package com.callator.mobile.sdk.fragments;

/**
 * How the hosting activity shows its action bar for a full-screen fragment. By default the action
 * bar is visible, without menu items and without a title.
 */
public class FullScreenFragmentInfo {

    private boolean actionBarVisible = true;
    private boolean actionBarMenuVisibility;
    private String actionBarTitle;

    public boolean isActionBarVisible() {
        return actionBarVisible;
    }

    public void setActionBarVisible(boolean actionBarVisible) {
        this.actionBarVisible = actionBarVisible;
    }

    public boolean isActionBarMenuVisibility() {
        return actionBarMenuVisibility;
    }

    public void setActionBarMenuVisibility(boolean actionBarMenuVisibility) {
        this.actionBarMenuVisibility = actionBarMenuVisibility;
    }

    public String getActionBarTitle() {
        return actionBarTitle;
    }

    public void setActionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
    }
}
