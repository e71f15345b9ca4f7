/*
 * Shows the profile-editing fragment inside a decorated activity, but only for a registered
 * account. afterViews checks the account status and either finishes at once or shows the initial
 * fragment. The fragment comes from the launching intent and falls back to ChangeProfileFragment
 * when the intent names none.
 */
package com.callator.mobile.sdk.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.AbstractFragmentDecoratedActivity;
import com.callator.mobile.sdk.fragments.profile.ChangeProfileFragment;
import com.callator.mobile.utils.log.Logger2;

/**
 * <p>
 * Activity which contains {@link ChangeProfileFragment}
 * </p>
 */
public class ChangeProfileActivity extends AbstractFragmentDecoratedActivity {
	private static final String TAG = "ChangeProfileActivity";

	@Override
	protected void afterViews() {

	    // Finishing here means no fragment is shown, so an unregistered account never reaches the
	    // profile screen.
	    if (CallatorService.getStatus(this).getAccountStatus() == AccountStatus.NOT_REGISTERED) {
	        Logger2.debug(TAG, "Account is not registered. Exiting.");
	        finish();
	    }
	    else {
	        showInitFragment();
	    }
	}

    /**
     * Launches this activity with ChangeProfileFragment as the fragment to show and an empty
     * argument bundle.
     */
    public static final void show(Context context) {
        show(context, ChangeProfileActivity.class, ChangeProfileFragment.class, new Bundle());
    }

	@Override
	protected String getInitFragmentClassName() {
		return ChangeProfileFragment.class.getName();
	}

	@Override
    protected String getFragmentClassNameFromIntent(Intent intent) {
        String name = super.getFragmentClassNameFromIntent(intent);
        // An intent whose fragment name is null or empty still opens the profile fragment rather
        // than nothing.
        return TextUtils.isEmpty(name) ? getInitFragmentClassName() : name;
    }

	@Override
	protected boolean isValidAction(String action) {
		// Exactly two intent actions are accepted: the literal show-fragment action string and the
		// platform view action.
		return "intent.action.SHOW_FRAGMENT".equals(action) || Intent.ACTION_VIEW.equals(action);
	}
}
