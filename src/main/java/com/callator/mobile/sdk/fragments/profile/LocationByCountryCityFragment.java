/*
 * Lets the user pick a state and then a city with two spinners, and reports the choice as a
 * LocationDto. set chooses between two modes. With a list of several states, the user picks one
 * and a CityFetchTask loads that state's cities. With a single state and its city list, the state
 * row is hidden and the given cities are shown directly. The state spinner's selection listener
 * drives the city spinner, which stays disabled until a city list is loaded. Every city list gets
 * a leading "not specified" entry, which validation rejects and getLocation maps to no city.
 */
package com.callator.mobile.sdk.fragments.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.callator.mobile.sdk.activity.profile.ValidationMessages;
import com.callator.mobile.sdk.fragments.AbstractFragment;
import com.callator.mobile.sdk.model.DataObject;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.ProfileLocationByCountryCity;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.task.CityFetchTask;
import com.callator.mobile.task.ResultListener;
import com.callator.sdk.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationByCountryCityFragment extends AbstractFragment {
    /**
     * Id of the "not specified" city entry that populateCities inserts.
     */
    private static final Long NOT_SPECIFIED_ID = 0L;
    protected Spinner citySpinner;
    protected Spinner stateSpinner;
    private SubscriberProfile profile;
    private List<NamedObject> states = new ArrayList<>();
    /**
     * City list given for single-state mode; null when cities are fetched per state.
     */
    private List<NamedObject> cities = null;
    /**
     * The fetch started for the latest state choice, kept so a newer choice or onDestroyView can
     * cancel it.
     */
    private CityFetchTask cityFetchTask;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_location_by_country_city;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stateSpinner = (Spinner) view.findViewById(R.id.states);
        citySpinner = (Spinner) view.findViewById(R.id.cities);

        afterViews();
    }

    @Override
    public void onDestroyView() {
        // Cancels any city fetch still running when the view is torn down.
        CityFetchTask task = cityFetchTask;

        cityFetchTask = null;

        if (task != null) {
            task.cancel(true);
        }

        super.onDestroyView();
    }

    /**
     * Multi-state mode. A list of exactly one state is refused and must go through the other
     * overload; an empty list is accepted, but populateStates then shows nothing.
     */
    public void set(SubscriberProfile subscriberProfile, List<NamedObject> states) {
        if (subscriberProfile == null) {
            throw new IllegalArgumentException("Subscriber profile must not be null");
        }
        if (states == null) {
            throw new IllegalArgumentException("States list must not be null");
        }
        if (states.size() == 1) {
            throw new IllegalArgumentException("You should call set(SubscriberProfile, NamedObject, List<NamedObject>) instead");
        }
        this.profile = subscriberProfile;
        this.states = states;

        populateStates();
    }

    /**
     * Single-state mode. The state is appended to the states list, so the state spinner holds one
     * item and its listener shows these cities without a fetch.
     */
    public void set(SubscriberProfile subscriberProfile, NamedObject state, List<NamedObject> cities) {
        if (subscriberProfile == null) {
            throw new IllegalArgumentException("Subscriber profile must not be null");
        }
        if (state == null) {
            throw new IllegalArgumentException("State must not be null");
        }
        if (cities == null) {
            throw new IllegalArgumentException("Cities list must not be null");
        }
        this.profile = subscriberProfile;
        states.add(state);
        this.cities = cities;

        populateStates();
    }

    /**
     * Runs once the spinners are found. The city spinner starts disabled, and only populateCities
     * enables it.
     */
    protected void afterViews() {
        citySpinner.setEnabled(false);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Disabled again on each state choice until that state's cities arrive.
                citySpinner.setEnabled(false);
                // One item means single-state mode: the state spinner and its group are hidden and
                // the supplied cities are used.
                if (stateSpinner.getAdapter().getCount() == 1) {
                    stateSpinner.setVisibility(View.GONE);
                    getActivity().findViewById(R.id.select_state_group).setVisibility(View.GONE);
                    populateCities(cities);
                } else {
                    // A fetch started for an earlier state choice is cancelled before the new one
                    // starts.
                    CityFetchTask task = cityFetchTask;

                    cityFetchTask = null;

                    if (task != null) {
                        task.cancel(true);
                    }

                    Long stateId = ((NamedObject) parent.getItemAtPosition(position)).getId();

                    CityFetchTask cityFetchTask = new CityFetchTask(new ResultListener<List<NamedObject>>() {
                        private String selectCityLabel = getActivity().getString(R.string.callator_feature_registration_select_city_label_plural);

                        @Override
                        public void onStart() {
                            showToastMessage(String.format("%s fetching started", selectCityLabel));
                        }

                        @Override
                        public void onResult(List<NamedObject> result) {
                            populateCities(result);
                            showToastMessage(String.format("%s fetching finished", selectCityLabel));
                        }

                        @Override
                        public void onError(Exception exception) {
                            showToastMessage(String.format("%s fetching error", selectCityLabel));
                        }
                    }, getActivity());
                    // The new task goes into the field once started, so the next selection or
                    // onDestroyView can cancel it.
                    cityFetchTask.execute(stateId);

                    LocationByCountryCityFragment.this.cityFetchTask = cityFetchTask;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        populateStates();
    }


    /**
     * No selection, or the "not specified" entry, gives one error built from the city spinner's
     * prompt; any real city gives no messages.
     */
    public ValidationMessages getValidationMessages() {
        ValidationMessages messages = new ValidationMessages();

        Object selectedItem = citySpinner.getSelectedItem();

        if (selectedItem != null) {
            Long id = ((NamedObject) citySpinner.getSelectedItem()).getId();

            if (NOT_SPECIFIED_ID.equals(id)) {
                messages.addErrorMessage(MessageFormat.format(getResources().getString(R.string.callator_attribute_is_requried), citySpinner.getPrompt()));
            }
        } else {
            messages.addErrorMessage(MessageFormat.format(getResources().getString(R.string.callator_attribute_is_requried), citySpinner.getPrompt()));
        }

        return messages;
    }

    /**
     * The state id comes from the selected state. The city id is null when nothing is selected or
     * "not specified" is. Example: with cities [not specified (0), 5, 9], position 0 gives cityId
     * null and position 2 gives 9.
     */
    public LocationDto getLocation() {
        Long stateId = ((NamedObject) stateSpinner.getSelectedItem()).getId();

        Long cityId = null;
        Object selectedItem = citySpinner.getSelectedItem();
        if (selectedItem != null) {
            cityId = NOT_SPECIFIED_ID.equals(((NamedObject) selectedItem).getId()) ? null : ((NamedObject) citySpinner.getSelectedItem()).getId();
        }

        return LocationDto.locationByCountryCity(stateId, cityId);
    }

    /**
     * Compares the current choice with the saved one using ProfileLocationByCountryCity.equals.
     */
    public boolean isLocationChanged() {
        ProfileLocationByCountryCity cc = getLocation().toProfileLocation().getLocationByCountryCity();
        return !profile.getLocation().getLocationByCountryCity().equals(cc);
    }

    /**
     * Runs from set and from afterViews, and does nothing until both an activity and states exist,
     * so either order works. The saved state is preselected only when the profile's location is
     * marked real.
     */
    private void populateStates() {
        if (getActivity() == null || states.size() == 0) {
            return;
        }

        ArrayAdapter<NamedObject> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, states);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        stateSpinner.setAdapter(adapter);

        if (profile.getProfileStatus().isLocationReal()) {
            Long stateId = profile.getLocation().getStateId();
            selectItemById(stateSpinner, stateId);
        }
    }

    private void populateCities(List<NamedObject> cities) {
        // Inserted at position 0 of the passed list itself, so it is the first item in the
        // spinner.
        cities.add(0, new NamedObject(NOT_SPECIFIED_ID, getResources().getString(R.string.callator_not_specified)));

        ArrayAdapter<NamedObject> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        citySpinner.setAdapter(adapter);
        citySpinner.setEnabled(true);

        // The saved city is preselected only for a real location that has a city id; otherwise
        // "not specified" stays first.
        if (profile.getProfileStatus().isLocationReal() && profile.getLocation().getCityId() != null) {
            selectItemById(citySpinner, profile.getLocation().getCityId());
        }
    }

    /**
     * Selects the first item whose DataObject id equals the given id; a null id or no match leaves
     * the selection as it was.
     */
    private void selectItemById(Spinner spinner, Long id) {
        if (id == null) {
            return;
        }

        for (int i = 0; i < spinner.getCount(); i++) {
            DataObject item = (DataObject) spinner.getItemAtPosition(i);
            if (item.getId().equals(id)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
