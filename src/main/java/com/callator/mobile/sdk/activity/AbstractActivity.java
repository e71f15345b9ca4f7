package com.callator.mobile.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the SDK's activities: sets the layout of {@link #getLayoutId()} and then runs
 * {@link #afterViews()} while still in onCreate.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * @return the layout resource to use as the content view
     */
    protected abstract int getLayoutId();

    /**
     * Called once the content view is set.
     */
    protected abstract void afterViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        afterViews();
    }
}
