/*
 * Opt-out screen for a single ad campaign, extending the profile opt-out fragment with a terms
 * link and a favourite toggle. onViewCreated sets the source before calling super, then restores
 * the campaign id and terms flag from saved state or arguments. It then builds the terms link,
 * loads the ad and binds the favourite checkbox to it. onSaveInstanceState writes the same two
 * keys so that a recreated fragment reads them back.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.callator.mobile.android.activity.FavouriteToggleListener;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.LegalInformationActivityResources;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.fragments.profile.OptOutFragment;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public class OptOutOnAdFragment extends OptOutFragment {

    private static final String TAG = "OptOutOnAdFragment";

	/**
	 * Used both as the row id passed to findAdByRowIds and as the value returned by getCampaignId.
	 */
	private long campaignId;
	private AdService adService;
    private AdSystemSettingsDao settingsDao2;
    private TextView termsLink = null;
    private boolean showTerms = false;
    private AppCompatCheckBox favouriteCheckBox;
	
    private Ad ad;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated runs, so the value is already set during that call.
        parentFragmentSource = "campaign";
    	super.onViewCreated(view, savedInstanceState);

        settingsDao2 = new AdSystemSettingsDao(getActivity());
    	adService = new AdService(getActivity());
        this.termsLink = (TextView) view.findViewById(R.id.opt_out_terms_link);

        // is bundle passed in? (e.g. on rotation)
        if (savedInstanceState == null) {
            // no bundle, retrieve values from the fragment arguments
            Bundle args = getArguments();
            campaignId = args.getLong("opt_out_campaign_id");
            this.showTerms = args.getBoolean("opt_out_show_tandc");
        } else {
            // bundle has args, retrieve from there
            campaignId = savedInstanceState.getLong("opt_out_campaign_id");
            this.showTerms = savedInstanceState.getBoolean("opt_out_show_tandc");
        }

        // loadAd must run before the checkbox binding below, which dereferences ad.
        showOptOutConfirmDialog();
        loadAd(campaignId);

		favouriteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.favourite_button);
		// The listener is cleared before setChecked so that restoring the stored favourite state
		// does not fire a toggle; the real listener is attached afterwards.
		favouriteCheckBox.setOnCheckedChangeListener(null);
		favouriteCheckBox.setChecked(ad.isFavourite());
		favouriteCheckBox.setOnCheckedChangeListener(new FavouriteToggleListener(getContext(), new AdService(getContext()), ad));
    }

	/**
	 * Looks up the ad by row id through AdService and stores it for the favourite checkbox
	 * binding.
	 */
	private void loadAd(long adId) {
		ad = adService.findAdByRowIds(adId);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("opt_out_campaign_id", campaignId);
        outState.putBoolean("opt_out_show_tandc", showTerms);
    }

    /**
     * Hides the link by default and shows it only when showTerms is set, the string resource
     * resolves and the HTML-rendered text is not blank. Tapping the link shows a toast for
     * terminated accounts and otherwise opens the legal information activity with the
     * terms-and-conditions extra.
     */
    private void showOptOutConfirmDialog() {
        if (termsLink != null) {
            termsLink.setVisibility(View.GONE);

            if (this.showTerms) {
                Logger2.debug(TAG, "manageTCs: Attempting to display");
                String optOutTermsLinkText = getActivity().getString(R.string.callator_ad_opt_out_terms_link);

                if (optOutTermsLinkText == null) {
                    Logger2.warn(TAG, "callator_ad_opt_out_terms_link string is null");
                } else {
                    termsLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED) == true) {
                                showToastMessage("User is terminated");
                            } else {
                                FragmentActivity activity = getActivity();
                                Intent termsAndConditionsIntent = new Intent(activity, LegalInformationActivityResources.class);
                                termsAndConditionsIntent.putExtra("legal_text_info", "terms_and_condition");
                                activity.startActivity(termsAndConditionsIntent);
                            }
                        }
                    });

                    termsLink.setClickable(true);
                    termsLink.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // if for Android Nougat
                        termsLink.setText(Html.fromHtml(optOutTermsLinkText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        //if for Android versions below Nougat
                        termsLink.setText(Html.fromHtml(optOutTermsLinkText));
                    }

                    // show link if it has text
                    if (TextUtils2.isBlank(termsLink.getText().toString()) == false) {
                        termsLink.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

	/**
	 * Returns the campaign id read in onViewCreated, or 0 before that.
	 */
	@Override
	public Long getCampaignId() {
		return campaignId;
	}

    /**
     * The layout must contain favourite_button, which onViewCreated dereferences;
     * opt_out_terms_link may be absent because it is null-checked.
     */
    @Override protected int getLayoutId() {
        return R.layout.callator_fragment_opt_out_ad_view;
    }
}
