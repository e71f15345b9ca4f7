/*
 * Hosts one child fragment that edits the subscriber's location, either by country and city or by
 * postcode, according to the LocationType stored in the fragment arguments. onViewCreated reads
 * that type and installs the matching child. Each public method then switches on the same type and
 * delegates to that child, so only one of the two child fields is used. Any type other than these
 * two makes each switching method throw IllegalArgumentException.
 */
package com.callator.mobile.sdk.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.callator.mobile.sdk.activity.profile.ValidationMessages;
import com.callator.mobile.sdk.fragments.AbstractFragment;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.sdk.R;

import java.util.List;

public class LocationFragment extends AbstractFragment {
    /**
     * Arguments key under which the LocationType is stored.
     */
    private static final String ARG_LOCATION_TYPE = "location_type";
    private LocationType locationType;
    private LocationByCountryCityFragment countryCityFragment;
    private LocationByPostcodeFragment postcodeFragment;

    /**
     * Android re-creates fragments through a no-argument constructor; the location type then comes
     * from the arguments that the other constructor sets.
     */
    public LocationFragment() {
    }

    /**
     * Stores the type in the arguments as well as in the field, so a re-created fragment gets it
     * back in onViewCreated.
     */
    public LocationFragment(LocationType locationType) {
        this.locationType = locationType;
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCATION_TYPE, locationType);
        setArguments(args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_location;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from the arguments, because after re-creation through the no-argument constructor
        // the field is unset.
        locationType = (LocationType) getArguments().getSerializable(ARG_LOCATION_TYPE);

        // The child fragment is created and the transaction committed here. Every other method
        // assumes it has already run, because for a given type only one of the two child fields is
        // ever set. The new child replaces one that the system restored, so they don't stack.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        switch (locationType) {
            case BY_COUNTRY_CITY:
                countryCityFragment = new LocationByCountryCityFragment();
                transaction.replace(R.id.fragment_location_container, countryCityFragment);
                break;
            case BY_POST_CODE:
                postcodeFragment = new LocationByPostcodeFragment();
                transaction.replace(R.id.fragment_location_container, postcodeFragment);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }

        // commit only schedules the transaction, so right after this call the child may not yet be
        // attached or have its views.
        transaction.commit();
    }

    /**
     * Returns the active child's messages unchanged.
     */
    public ValidationMessages getValidationMessages() {
        ValidationMessages messages;

        switch (locationType) {
            case BY_COUNTRY_CITY:
                messages = countryCityFragment.getValidationMessages();
                break;
            case BY_POST_CODE:
                messages = postcodeFragment.getValidationMessages();
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }
        return messages;
    }

    /**
     * True when the active child's current entry differs from the saved profile location.
     */
    public boolean isLocationChanged() {
        boolean changed;
        switch (locationType) {
            case BY_COUNTRY_CITY:
                changed = countryCityFragment.isLocationChanged();
                break;

            case BY_POST_CODE:
                changed = postcodeFragment.isLocationChanged();
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }
        return changed;
    }

    /**
     * In postcode mode the states list is ignored and only the profile is passed on.
     */
    public void set(SubscriberProfile profile, List<NamedObject> states) {
        switch (locationType) {
            case BY_COUNTRY_CITY:
                countryCityFragment.set(profile, states);
                break;
            case BY_POST_CODE:
                postcodeFragment.set(profile);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }
    }

    /**
     * Single-state form; in postcode mode the state and cities are ignored.
     */
    public void set(SubscriberProfile subscriberProfile, NamedObject state, List<NamedObject> cities) {
        switch (locationType) {
            case BY_COUNTRY_CITY:
                countryCityFragment.set(subscriberProfile, state, cities);
                break;
            case BY_POST_CODE:
                postcodeFragment.set(subscriberProfile);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }
    }

    /**
     * The DTO comes straight from the active child, built by locationByCountryCity or
     * locationByPostCode depending on the mode.
     */
    public LocationDto getLocation() {
        LocationDto location;
        switch (locationType) {
            case BY_COUNTRY_CITY:
                location = countryCityFragment.getLocation();
                break;
            case BY_POST_CODE:
                location = postcodeFragment.getLocation();
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported %s location type", locationType.toString()));
        }
        return location;
    }
}
