/*
 * Shows an opt-out control in one of two modes, chosen by a resource flag and by whether a host
 * application is registered. The first mode is a checkbox that mirrors the stored opt-out setting.
 * The second is a text link that hands the opt-out to the host application. In checkbox mode,
 * checking asks for confirmation in a yes/no dialog before a background task disables the call
 * trigger, while unchecking enables it at once. Both tasks report through one callback, which
 * disables the box while it runs and then resyncs the box from the stored settings. The hide flag
 * is read from the arguments on first creation and carried across recreation in the saved state.
 */
package com.callator.mobile.sdk.fragments.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callator.mobile.task.DisableCallTriggerTask;
import com.callator.mobile.task.EnableCallTriggerTask;
import com.callator.mobile.task.ResultListener;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.fragments.AbstractFragment;
import com.callator.mobile.sdk.service.TrackingService;
import com.callator.sdk.R;

public class OptOutFragment extends AbstractFragment {
	
	/**
	 * Returned by getCampaignId and so put into every tracking bundle and host callback, unless a
	 * subclass overrides getCampaignId.
	 */
	public static final Long NO_CAMPAIGN_ID = -1L;

	private CheckBox optOutCheckBox;
    private TextView optOutTextView;
    private SubscriberSettingsDao settingsDao;
    private boolean hideCheckBox;
    private boolean hostAppOptOut;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private ResultListener<Boolean> optOutCallback;
    private OptOutFragmentListener listener;

    protected String parentFragmentSource;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_opt_out;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get options
        if(savedInstanceState == null) { // first time on view created
            // The fragment must be created with an arguments bundle; a missing key reads as false,
            // so the controls stay visible.
            hideCheckBox = getArguments().getBoolean("opt_out_hide_checkbox");
        } else { // when screen was rotated we have to get options from savedInstanceState bundle
            hideCheckBox = savedInstanceState.getBoolean("opt_out_hide_checkbox");
        }

        settingsDao = new SubscriberSettingsDao(getActivity());
        // Host mode needs both the resource flag and a registered host application, and
        // notifyHostAppOptOut relies on this check because it calls the host application without
        // testing it for null.
        hostAppOptOut = (getResources().getBoolean(R.bool.callator_host_app_opt_out) && (CallatorService.getHostApplication() != null));

        optOutCheckBox = (CheckBox) view.findViewById(R.id.opt_out_checkbox);
        optOutTextView = (TextView) view.findViewById(R.id.opt_out_textview);

        if (!hostAppOptOut) {
            optOutTextView.setVisibility(View.GONE);

            // The outside listener sees the raw new state before any other work; checking leads to
            // a confirmation dialog, while unchecking submits the opt-in with no confirmation.
            checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.optOutCheckedChanged(isChecked);
                    }

                    // Example: stored value false and the user checks the box; refreshCheckBox
                    // sets it back to false without firing this listener, and the dialog opens, so
                    // the box turns checked only once the disable task finishes and onResult reads
                    // true from storage.
                    if (isChecked) {
                        refreshCheckBox();
                        showOptOutConfirmDialog();
                    } else {
                        submitOptIn();
                    }
                }
            };

            // Shared by the opt-out and opt-in tasks; onResult and onError both resync from
            // settingsDao instead of using the result value, so after a failure the box shows
            // whatever is stored.
            optOutCallback = new ResultListener<Boolean>() {
                @Override
                public void onStart() {
                    optOutCheckBox.setEnabled(false);
                }

                @Override
                public void onResult(Boolean result) {
                    refreshCheckBox();
                    optOutCheckBox.setEnabled(true);
                }

                @Override
                public void onError(Exception exception) {
                    refreshCheckBox();
                    optOutCheckBox.setEnabled(true);
                }
            };

            // refreshCheckBox ends by attaching checkedListener itself, so the box is already
            // synced and wired before the next line.
            refreshCheckBox();
            optOutCheckBox.setOnCheckedChangeListener(checkedListener);
        } else {
            // No checkbox
            optOutCheckBox.setVisibility(View.GONE);

            // In host mode there is no confirmation: the selection is tracked as acknowledged, and
            // then the campaign id goes to the host application.
            optOutTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("campaignId", getCampaignId());
                    bundle.putString("source", parentFragmentSource);
                    bundle.putBoolean("acknowledged", true);
                    TrackingService.track(getContext(), "optout_select", bundle);
                    notifyHostAppOptOut();
                }
            });
        }

        // The hide flag overrides both modes, but any listeners attached above stay attached to
        // the hidden views.
        if (hideCheckBox){
        	optOutCheckBox.setVisibility(View.GONE);
            optOutTextView.setVisibility(View.GONE);
        }
    }

    public void setOptOutFragmentListener(OptOutFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in the savedInstanceState branch of onViewCreated after a rotation.
        outState.putBoolean("opt_out_hide_checkbox", hideCheckBox);
    }

    private void showOptOutConfirmDialog() {
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Bundle bundle = new Bundle();
                bundle.putLong("campaignId", getCampaignId());
                bundle.putString("source", parentFragmentSource);

                // Any button other than positive counts as a decline: the box is resynced and the
                // choice is tracked with acknowledged false. On positive, tracking happens right
                // after the task is started, not when it finishes.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        submitOptOut();
                        bundle.putBoolean("acknowledged", true);
                        TrackingService.track(getContext(), "optout_select", bundle);
                        break;
                    default:
                        refreshCheckBox();
                        bundle.putBoolean("acknowledged", false);
                        TrackingService.track(getContext(), "optout_select", bundle);
                        break;
                }

            }
        };

        showYesNoDialog(positiveClickListener, R.string.callator_opt_out_alert_message);
    }

    private void notifyHostAppOptOut() {
        CallatorService.getHostApplication().onHostAppOptOut(getCampaignId());
    }

    private void submitOptOut() {
        new DisableCallTriggerTask(optOutCallback, getActivity()).execute();
    }

    private void submitOptIn() {
        new EnableCallTriggerTask(optOutCallback, getActivity()).execute();
    }

    /**
     * The listener is detached while setChecked runs so that this change, made in code, does not
     * re-enter onCheckedChanged and start another dialog or task.
     */
    private void refreshCheckBox() {
        optOutCheckBox.setOnCheckedChangeListener(null);
        optOutCheckBox.setChecked(settingsDao.isOptOut());
        optOutCheckBox.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Subclasses can override this to tag tracking events and host opt-outs with a real campaign.
     */
    public Long getCampaignId() {
        return NO_CAMPAIGN_ID;
    }
}
