package com.callator.mobile.sdk.fragments.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.profile.InterestsValidationResult;
import com.callator.mobile.sdk.activity.profile.ValidationMessages;
import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.task.ProfileUpdateTask;
import com.callator.mobile.task.ResultListener;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile editor: location, interests and opt-out. The profile, states and interests are fetched
 * first; Save validates the form and sends a changed profile with ProfileUpdateTask.
 */
public class ChangeProfileFragment extends FullScreenFragment {
    private static final String TAG = "ChangeProfileFragment";

    private SubscriberProfile profile;
    private LocationFragment locationFragment;
    private InterestsFragment interestsFragment;
    /** Held here because the task keeps only a weak reference. */
    private ResultListener<Void> saveListener;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_change_profile;
    }

    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context context) {
        FullScreenFragmentInfo info = new FullScreenFragmentInfo();
        info.setActionBarVisible(true);
        info.setActionBarTitle(context.getString(R.string.callator_menu_change_profile));
        return info;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a rotation the system restores the opt-out child itself.
        if (savedInstanceState == null) {
            OptOutFragment optOutFragment = new OptOutFragment();
            optOutFragment.setArguments(new Bundle());
            getChildFragmentManager().beginTransaction().add(R.id.change_profile_opt_out, optOutFragment).commit();
        }
        view.findViewById(R.id.change_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        new ProfileLoadTask(getActivity().getApplicationContext()).execute();
    }

    private void onProfileLoaded(SubscriberProfile profile, List<NamedObject> states, List<NamedObject> cities,
                                 List<NamedObject> interests) {
        if (!isAdded()) {
            return;
        }
        dismissProgress();
        this.profile = profile;
        locationFragment = new LocationFragment(states.isEmpty() ? LocationType.BY_POST_CODE : LocationType.BY_COUNTRY_CITY);
        interestsFragment = new InterestsFragment();
        // The profile is loaded again after a rotation; its sections replace the restored ones.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.change_profile_location, locationFragment)
                .replace(R.id.change_profile_interests, interestsFragment)
                .commitNow();
        if (states.size() == 1) {
            locationFragment.set(profile, states.get(0), cities);
        } else {
            locationFragment.set(profile, states);
        }
        interestsFragment.set(profile, interests);
    }

    private void save() {
        if (profile == null) {
            return;
        }
        ValidationMessages locationMessages = locationFragment.getValidationMessages();
        InterestsValidationResult interestsResult = interestsFragment.isValid();
        List<String> errors = new ArrayList<String>(locationMessages.getErrorMessages());
        errors.addAll(interestsResult.getMessages().getErrorMessages());
        if (!errors.isEmpty()) {
            showAlertDialog(getString(R.string.callator_error_title), TextUtils.join("\n", errors));
            return;
        }
        if (!locationFragment.isLocationChanged() && !interestsFragment.isInterestChanged()) {
            notifyCloseMeRequest();
            return;
        }
        profile.setLocation(locationFragment.getLocation().toProfileLocation());
        profile.setInterests(interestsResult.getInterests());
        saveListener = new ResultListener<Void>() {
            @Override
            public void onStart() {
                showProgressDialog(getString(R.string.callator_profile_saving), null);
            }

            @Override
            public void onError(Exception error) {
                Logger2.errorWithThrowable(TAG, "Saving the profile failed", error);
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
                showAlertDialog(getString(R.string.callator_error_title), getString(R.string.callator_connection_error));
            }

            @Override
            public void onResult(Void result) {
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
                showToastMessage(getString(R.string.callator_profile_saved));
                notifyCloseMeRequest();
            }
        };
        ProfileUpdateTask task = new ProfileUpdateTask(saveListener, getActivity());
        task.setRefreshRequested(true);
        task.execute(profile);
    }

    /** Fetches the stored profile and the states (with the cities of a single state) and interests to choose from. */
    private class ProfileLoadTask extends AsyncTask<Void, Void, Exception> {
        private final Context context;
        private SubscriberProfile loadedProfile;
        private List<NamedObject> states;
        private List<NamedObject> cities;
        private List<NamedObject> interests;

        ProfileLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.callator_loading), null);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                loadedProfile = CallatorService.fetchProfile(context);
                states = CallatorService.fetchStates(context);
                cities = states.size() == 1 ? CallatorService.fetchCities(context, states.get(0).getId())
                        : new ArrayList<NamedObject>();
                interests = CallatorService.fetchInterests(context, new ArrayList<NamedObject>());
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error == null && loadedProfile != null) {
                onProfileLoaded(loadedProfile, states, cities, interests);
            } else if (isAdded()) {
                Logger2.errorWithThrowable(TAG, "Loading the profile failed", error);
                dismissProgress();
                showAlertDialog(getString(R.string.callator_error_title), getString(R.string.callator_connection_error));
            }
        }
    }
}
