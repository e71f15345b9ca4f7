/*
 * Background task that saves the first SubscriberProfile argument, marks the profile as updated in
 * the subscriber settings, and downloads ads when a refresh was requested; the listener gets a
 * null result or the exception thrown.
 */
package com.callator.mobile.task;

import android.content.Context;

import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.service.DownloadService2;
import com.callator.mobile.service.SubscriberProfileService;

public class ProfileUpdateTask extends AbstractTask<SubscriberProfile, Void> {

	private boolean refreshRequested = false;
	
	public ProfileUpdateTask(ResultListener<Void> listener, Context context) {
		super(listener, context);
	}

	@Override
	protected Void compute(SubscriberProfile... params) throws Exception {
		SubscriberProfile subscriberProfile = params[0];
        new SubscriberProfileService(getContext()).saveProfile(subscriberProfile);
        new SubscriberSettingsDao(getContext()).setProfileUpdated(true);
	    // Set the flag before execute, since it is read here on the background thread.
	    if (refreshRequested) {
	    	new DownloadService2(getContext()).downloadAds();
	    }
		return null;
	}

	public boolean getRefreshRequested() {
		return refreshRequested;
	}

	public void setRefreshRequested(boolean refreshRequested) {
		this.refreshRequested = refreshRequested;
	}

}
