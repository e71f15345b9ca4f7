package com.callator.mobile.sdk.activity;

import com.callator.mobile.sdk.fragments.debug.CallatorDebugInfoFragment;
import com.callator.sdk.R;

/**
 * Hosts the SDK debug information screen (opened from the debug notification).
 */
public class CallatorDebugActivity extends AbstractActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_fragment;
    }

    @Override
    protected void afterViews() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CallatorDebugInfoFragment())
                    .commit();
        }
    }
}
