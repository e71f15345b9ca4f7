/*
 * Shows the subscriber's interests as a checkbox list inside an expandable panel and turns the
 * checked boxes back into a ProfileInterests value. populateInterests builds the rows. It runs
 * from both set and onViewCreated, but only does work once an activity, the container view and a
 * non-empty interest list are all present, so either call order works. An extra "all" box comes
 * first. Its listener and each row's listener share the updatingChecks flag, so check changes made
 * in code don't set off the other listeners. isValid and isInterestChanged both read the current
 * boxes through buildProfileInterests.
 */
package com.callator.mobile.sdk.fragments.profile;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.mobile.sdk.activity.profile.InterestsValidationResult;
import com.callator.mobile.sdk.activity.profile.ValidationMessages;
import com.callator.mobile.sdk.fragments.AbstractFragment;
import com.callator.mobile.sdk.listener.ExpandableLayoutListenerAdapter;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.ProfileInterests;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.sdk.views.ExpandableLinearLayout;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class InterestsFragment extends AbstractFragment {
    /**
     * Passed to the expander's initLayout each time the panel layout is initialised.
     */
    private static final boolean INTERESTS_ENABLED = true;
    /**
     * Interests whose id is 500 or more get no checkbox; for ids 12, 499 and 500 only the first
     * two are shown.
     */
    private static final long INTEREST_ID_LIMIT = 500;
    /**
     * View id of the "all" box; that box is not in interestBoxes, so this id never reaches the
     * built ProfileInterests.
     */
    private static final int ALL_INTERESTS_ID = 0;
    protected ExpandableLinearLayout expander;
    protected LinearLayout container;
    private SubscriberProfile profile;
    private CheckBox allCheckBox;
    /**
     * One checkbox per shown interest, with the interest id as its view id; null until
     * populateInterests has run, which buildProfileInterests treats as nothing selected.
     */
    private List<CheckBox> interestBoxes;
    /**
     * True while listeners may react to a change; set to false around setChecked calls made in
     * code, so the listeners those calls fire return without acting.
     */
    private boolean updatingChecks = true;
    private volatile List<NamedObject> interests = new ArrayList<NamedObject>();
    /**
     * When true, an empty selection passes isValid.
     */
    private volatile boolean interestsOptional = true;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_interests;
    }

    public void setMakeInterestsOptional(boolean optional) {
        this.interestsOptional = optional;
    }

    /**
     * Both arguments are required. The list reference is stored and the rows are built at once if
     * the view already exists; otherwise onViewCreated builds them.
     */
    public void set(SubscriberProfile subscriberProfile, List<NamedObject> interests) {
        if (subscriberProfile == null) {
            throw new IllegalArgumentException("Subscriber profile must not be null");
        }
        if (interests == null) {
            throw new IllegalArgumentException("Interests list must not be null");
        }
        this.profile = subscriberProfile;
        this.interests = interests;
        populateInterests();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expander = (ExpandableLinearLayout) view.findViewById(R.id.expandableLayout);
        container = (LinearLayout) view.findViewById(R.id.fragment_interests_container);
        expander.initLayout(INTERESTS_ENABLED);

        final ImageView chevron = (ImageView) view.findViewById(R.id.icon_chevron);
        LinearLayout interestBar = (LinearLayout) view.findViewById(R.id.interests_bar);
        // Tapping the bar opens or closes the panel, and the expander listener below keeps the
        // chevron in step.
        interestBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expander.toggle();
            }
        });

        // The chevron turns to 180 degrees when the panel opens and back to 0 when it closes;
        // below API level 11 the up or down icon is swapped in instead.
        expander.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                if (Build.VERSION.SDK_INT >= 11) {
                    createRotateAnimator(chevron, 0f, 180f).start();
                } else {
                    chevron.setImageResource(R.drawable.callator_ic_expand_less_white);
                }
            }

            @Override
            public void onPreClose() {
                if (Build.VERSION.SDK_INT >= 11) {
                    createRotateAnimator(chevron, 180f, 0f).start();
                } else {
                    chevron.setImageResource(R.drawable.callator_ic_expand_more_white);
                }
            }
        });

        // A panel that is already open when the view is created gets the chevron in the open
        // position, matching what onPreOpen would have set.
        if (expander.isExpanded()) {
            if (Build.VERSION.SDK_INT >= 11) {
                createRotateAnimator(chevron, 0f, 180f).start();
            } else {
                chevron.setImageResource(R.drawable.callator_ic_expand_less_white);
            }
        }

        // Builds the rows here if set supplied the data before the view existed.
        populateInterests();
    }

    /**
     * Collects the view ids of the checked rows, or of every row while "all" is checked. Example:
     * with rows 3, 7 and 9 and only 7 checked the result is [7]; with "all" checked it is [3, 7,
     * 9].
     */
    private ProfileInterests buildProfileInterests() {
        List<Long> inteersts = new ArrayList<Long>();

        if (interestBoxes == null) {
            return new ProfileInterests(inteersts);
        }

        boolean selectedAll = allCheckBox.isChecked();

        for (CheckBox checkBox : interestBoxes) {
            if (selectedAll || checkBox.isChecked()) {
                inteersts.add((long) checkBox.getId());
            }
        }

        return new ProfileInterests(inteersts);
    }

    public InterestsValidationResult isValid() {
        InterestsValidationResult result;

        // An error is added only for an empty selection when interests are required; otherwise the
        // messages stay empty. Either way the built selection is returned with the messages.
        ProfileInterests profileInterests = buildProfileInterests();

        // if no interests selected
        if (profileInterests.getInterests().size() <= 0 && !interestsOptional) {
            ValidationMessages messages = new ValidationMessages();
            messages.addErrorMessage(getString(R.string.callator_select_interest));
            result = new InterestsValidationResult(messages, profileInterests);
        } else {
            ValidationMessages messages = new ValidationMessages();
            result = new InterestsValidationResult(messages, profileInterests);
        }

        return result;
    }

    /**
     * Compares the saved interests with the current boxes using ProfileInterests.equals; set must
     * have supplied the profile first.
     */
    public boolean isInterestChanged() {
        return !profile.getInterests().equals(buildProfileInterests());
    }

    /**
     * Inflates one row without a parent, labels it, gives the inner CheckBox the supplied id and
     * appends the whole row to the container. The inner CheckBox is returned so the caller can
     * attach a listener.
     */
    private CheckBox addInterestCheckBox(LinearLayout container, String title, int id) {
        ViewGroup checkbox = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.callator_checkbox, null);

        CheckBox checkBox = (CheckBox) checkbox.findViewById(R.id.callator_checkbox);
        checkBox.setText(title);

        expander.initLayout(INTERESTS_ENABLED);

        checkBox.setId(id);

        container.addView(checkbox);

        return checkBox;
    }

    /**
     * Checks each row whose id appears among the saved interests, but only when the profile status
     * marks the interests as real. Ids are compared as ints, matching how the view ids were set.
     * updatingChecks is true here, so once this ticks every row, the row listener also ticks
     * "all".
     */
    private void restoreCheckedInterests() {
        if (profile.getProfileStatus().isInterestsReal()) {
            List<Long> checkedInterests = profile.getInterests().getInterests();
            for (CheckBox checkBox : interestBoxes) {
                for (Long interestId : checkedInterests) {
                    if (checkBox.getId() == interestId.intValue()) {
                        checkBox.setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The "all" box is added first so it sits above the rows. The interestBoxes and allCheckBox
     * fields are assigned only after every row exists, and the listeners read those fields, not
     * the locals.
     */
    private void populateInterests() {
        if (getActivity() == null || container == null || interests.size() == 0) {
            return;
        }

        LinearLayout container = this.container;

        List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

        CheckBox allCheckBox = addInterestCheckBox(container, getResources().getString(R.string.callator_all_interest), ALL_INTERESTS_ID);

        // Checking or unchecking "all" copies its state to every row; the row listeners fired
        // along the way see updatingChecks false and do nothing.
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingChecks) {
                    updatingChecks = false;
                    for (CheckBox checkBox : interestBoxes) {
                        checkBox.setChecked(isChecked);
                    }
                    updatingChecks = true;
                }
            }
        });

        for (int i = 0; i < interests.size(); i++) {
            NamedObject interest = interests.get(i);
            if (interest.getId() < INTEREST_ID_LIMIT) {
                String interestKey = interest.getName();

                CheckBox checkBox = addInterestCheckBox(container, interestKey, interest.getId().intValue());

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (updatingChecks) {
                            updatingChecks = false;
                            // Unchecking a row clears "all" without touching the other rows,
                            // because the "all" listener is muted at that moment. Checking a row
                            // ticks "all" only once every row is checked, e.g. on the last of
                            // three.
                            if (!isChecked && InterestsFragment.this.allCheckBox.isChecked()) {
                                InterestsFragment.this.allCheckBox.setChecked(false);
                            } else {
                                if (isChecked) {
                                    boolean allChecked = true;
                                    for (CheckBox checkBox : interestBoxes) {
                                        if (!checkBox.isChecked()) {
                                            allChecked = false;
                                            break;
                                        }
                                    }
                                    if (allChecked) {
                                        InterestsFragment.this.allCheckBox.setChecked(true);
                                    } else {
                                        updatingChecks = true;
                                        return;
                                    }
                                }
                            }
                        }
                        updatingChecks = true;
                    }
                });

                expander.initLayout(INTERESTS_ENABLED);

                checkBoxes.add(checkBox);
            }
        }
        this.interestBoxes = checkBoxes;
        this.allCheckBox = allCheckBox;

        // Must run after the fields are assigned, because it iterates interestBoxes and the
        // listeners it fires read allCheckBox.
        restoreCheckedInterests();
    }
}
