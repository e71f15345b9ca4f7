package com.callator.mobile.sdk.fragments;

import android.os.Bundle;

/**
 * Implemented by the activity hosting a {@link FullScreenFragment}.
 */
public interface FullScreenFragmentListener {

    /**
     * Replaces the shown fragment with a new instance of the given class.
     */
    void showFragment(String fragmentClassName);

    /**
     * Replaces the shown fragment with a new instance of the given class and arguments.
     */
    void showFragment(String fragmentClassName, Bundle args);

    /**
     * The shown fragment asks to be closed.
     */
    void onCloseMeRequest();
}
