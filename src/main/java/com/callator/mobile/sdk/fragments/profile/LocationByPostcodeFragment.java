/*
 * Holds the postcode entry for the subscriber's location. It fills the entry with the saved
 * postcode, or, when none is saved, with one looked up from the device's last known location.
 * geocodeSavedPostcode runs from both onViewCreated and set, and acts only once both the activity
 * and the profile are present. getLocation, validation and change detection all read the trimmed
 * input text.
 */
package com.callator.mobile.sdk.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.callator.mobile.sdk.activity.profile.ValidationMessages;
import com.callator.mobile.sdk.fragments.AbstractFragment;
import com.callator.mobile.sdk.model.ProfileLocationByPostCode;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.task.AddressLookupTask;
import com.callator.mobile.task.ResultListener;
import com.callator.mobile.utils.LocationUtils;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public class LocationByPostcodeFragment extends AbstractFragment {
    private static final String TAG = "LocationByPostcodeFragment";
    private EditText postcodeInput;
    private SubscriberProfile profile;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_location_by_postcode;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity();

        postcodeInput = (EditText) view.findViewById(R.id.enter_postcode);

        geocodeSavedPostcode();
    }

    public LocationDto getLocation() {
        // Surrounding whitespace is trimmed, so input of only spaces becomes an empty postcode.
        return LocationDto.locationByPostCode(postcodeInput.getEditableText().toString().trim());
    }

    public ValidationMessages getValidationMessages() {
        ValidationMessages messages = new ValidationMessages();

        // Blank input gives one required-postcode error.
        if (TextUtils2.isBlank(getLocation().getPostCode())) {
            messages.addErrorMessage(getResources().getString(R.string.callator_postcode_is_requried));
        }

        return messages;
    }

    /**
     * Compares the entered postcode with the saved one using ProfileLocationByPostCode.equals.
     */
    public boolean isLocationChanged() {
        ProfileLocationByPostCode pc = getLocation().toProfileLocation().getLocationByPostCode();
        return !profile.getLocation().getLocationByPostCode().equals(pc);
    }

    public void set(SubscriberProfile subscriberProfile) {
        if (subscriberProfile == null) {
            throw new IllegalArgumentException("Subscriber profile must not be null");
        }

        this.profile = subscriberProfile;

        geocodeSavedPostcode();
    }

    private void geocodeSavedPostcode() {
        if (getActivity() == null || profile == null) {
            return;
        }

        // No saved postcode: the lookup runs asynchronously, and both callbacks return early if
        // the fragment is no longer added when they run.
        if (TextUtils2.isBlank(profile.getLocation().getPostCode())) {
            final FragmentActivity activity = getActivity();

            new AddressLookupTask(new ResultListener<String>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(String result) {
                    if (!isAdded()) {
                        return;
                    }
                    onPostcodeGeocoded(result);
                }

                @Override
                public void onError(Exception e) {
                    Logger2.errorWithThrowable(TAG, e.getMessage(), e);
                    if (!isAdded()) {
                        return;
                    }
                    showToastMessage("Error while geocoding post code");
                }
            }, activity).execute(LocationUtils.getLastKnownLocation(activity));
        } else {
            // A saved postcode is shown as it is, with no lookup.
            postcodeInput.setText(profile.getLocation().getPostCode());
        }
    }

    /**
     * A null result means no postcode was found. A found postcode is filled in only while the
     * input is still blank, so text the user typed in the meantime is kept.
     */
    private void onPostcodeGeocoded(String postcode) {
        if (postcode == null) {
            showToastMessage("Can not geocode post code");
        } else {
            if (TextUtils2.isBlank(postcodeInput.getText().toString())) {
                postcodeInput.setText(postcode);
            }
        }
    }
}
