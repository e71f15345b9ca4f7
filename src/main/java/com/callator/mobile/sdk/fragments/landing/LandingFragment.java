/*
 * Builds the SDK's main full-screen screen: a configurable menu of SDK features and an area that
 * shows either a carousel of saved ads or the logo. onViewCreated registers host usage, builds the
 * menu, offers a client upgrade dialog when one is available, creates the ad service and loads
 * ads. onResume reloads ads and registers a local no-ad receiver that onPause removes. Menu ids
 * double as row view ids, and clicks are routed by that id. Most menu actions refuse with a toast
 * when the account is terminated.
 */
package com.callator.mobile.sdk.fragments.landing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.GetAdParams;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.AdListActivity;
import com.callator.mobile.sdk.activity.BenefitsActivity;
import com.callator.mobile.sdk.activity.LegalInformationActivityResources;
import com.callator.mobile.sdk.activity.MyOffersHistoryActivity;
import com.callator.mobile.sdk.activity.profile.ChangeProfileActivity;
import com.callator.mobile.sdk.adapter.CarouselAdAdapter;
import com.callator.mobile.sdk.adapter.CarouselItem;
import com.callator.mobile.sdk.dialogs.YesNoDialogListener;
import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.service.ad.AdTrigger;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.sdk.utils.ResourcesHelper;
import com.callator.mobile.sdk.views.CoverFlowCarousel;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.service.ClientUpgradeChecker;
import com.callator.mobile.utils.TextUtils2;
import com.callator.sdk.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LandingFragment extends FullScreenFragment {
    /**
     * Intent extra key naming which legal text to open. The values passed here are
     * terms_and_condition and privacy_policy, and the benefits screen also receives
     * privacy_policy.
     */
    public static final String LEGAL_TEXT_TYPE = "legal_text_info";

    /**
     * Each id is stored in its MenuItem and set as the row view's id. onItemClick switches on that
     * view id, not on the list position, because disabled entries are left out and shift
     * positions. For example, with show-ad and benefits disabled, gallery sits at position 0 but
     * keeps id 1.
     */
    private static final int MENU_SHOW_AD = 0;
    private static final int MENU_GALLERY = 1;
    private static final int MENU_PROFILE = 2;
    private static final int MENU_TCS = 3;
    private static final int MENU_AD_LIST = 4;
    private static final int MENU_PRIVACY_POLICY = 5;
    private static final int MENU_BENEFITS = 6;

    /**
     * Found in the host activity's layout, not in this fragment's view.
     */
    private ListView menuList;
    /**
     * Filled by buildMenuItems only when the menu is enabled. MenuAdapter reads it by position.
     */
    private MenuItem[] menuItems;

    /**
     * Created lazily by getAdReceiver, so registration and unregistration use the same instance.
     * LocalBroadcastManager needs that same instance to match them.
     */
    private NoAdToShowReceiver adReceiver;

    private AppCompatImageView logoView;

    private CoverFlowCarousel carousel;
    private AdService adService;
    private CarouselAdAdapter carouselAdapter;

    private AdDeliveryHelper adDeliveryHelper;


    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_landing;
    }

    /**
     * Asks for a visible action bar menu. The title is looked up by resource name through
     * ResourcesHelper and resolved with the given context.
     */
    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context context) {
        FullScreenFragmentInfo info = new FullScreenFragmentInfo();
        info.setActionBarMenuVisibility(true);
        info.setActionBarTitle(context.getString(ResourcesHelper.getString(context, "action_bar_title_fragment_main")));
        return info;
    }

    /**
     * Order matters here. logoView must be found before setupMenu, which may resize it, and
     * adService must exist before loadAds reads saved ads from it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CallatorService.registerHostApplicationUsage();

        menuList = (ListView) getActivity().findViewById(R.id.menu);

        logoView = (AppCompatImageView) getView().findViewById(R.id.callator_logo);

        setupMenu();

        showUpgradeDialogIfAvailable();

        adService = new AdService(getContext());

        loadAds();
    }

    /**
     * carousel is set only inside loadAds, so ads are reloaded on resume only after the view has
     * been through onViewCreated. The receiver is registered here and removed in onPause, so no-ad
     * broadcasts reach this fragment only while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerAdReceiver();
        if (carousel != null){
            loadAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterAdReceiver();
    }

    /**
     * Registers with the application context's local broadcast manager for the no_ad_to_show
     * action.
     */
    private void registerAdReceiver() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(getAdReceiver(), createAdFilter());
    }

    private void unregisterAdReceiver() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(getAdReceiver());
    }

    private void setupMenu() {

        // When the resource flag disables the menu, the container is hidden and the logo is pinned
        // to the top with a fixed height. The method then returns before menuItems is built, so
        // the list gets no adapter. The cast assumes the logo sits in a LinearLayout.
        if (!getResources().getBoolean(R.bool.callator_landing_fragment_menu_enabled)) {
            getView().findViewById(R.id.menu_container).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            logoView.setLayoutParams(layoutParams);
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.callator_landing_fragment_logo_size);
            return;
        }

        menuItems = buildMenuItems();

        menuList.setAdapter(new MenuAdapter(getActivity()));

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (view.getId()) {
                    case MENU_BENEFITS:
                        onBenefitsMenuClicked();
                        break;
                    case MENU_SHOW_AD:
                        onShowAdMenuClicked();
                        break;
                    case MENU_GALLERY:
                        onViewGallerydMenuClicked();
                        break;
                    case MENU_AD_LIST:
                        onViewAdListMenuClicked();
                        break;
                    case MENU_PROFILE:
                        onViewChangeProfiledMenuClicked();
                        break;
                    case MENU_TCS:
                        onViewTCsMenuClicked();
                        break;

                    case MENU_PRIVACY_POLICY:
                        onViewPrivacyPolicyMenuClicked();
                        break;
                }
            }
        });
    }

    private void onBenefitsMenuClicked() {
        // A terminated account only gets a toast. Otherwise, when the resource flag asks for it,
        // an ad tagged USER_BENEFITS is requested first. The benefits screen opens either way.
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }

        else {
            FragmentActivity context = getActivity();

            if (getResources().getBoolean(R.bool.callator_show_ad_for_benefits_screen)) {
                GetAdParams params = new GetAdParams();
                params.setTags(new String[]{"USER_BENEFITS"});
                CallatorService.viewAd(getContext(), params);
            }

            Intent intent = new Intent(context, BenefitsActivity.class);
            intent.putExtra(LEGAL_TEXT_TYPE, "privacy_policy");
            context.startActivity(intent);
        }
    }

    protected void onShowAdMenuClicked() {
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }

        else {
            ShowAdService.showAdAfterShowMeTheOfferEvent(getActivity());
        }
    }

    protected void onViewGallerydMenuClicked() {
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }
        else {
            Intent intent = new Intent(getActivity(), MyOffersHistoryActivity.class);
            // Started through the activity with request code 1, so the result goes to the host
            // activity rather than to this fragment.
            getActivity().startActivityForResult(intent, 1);
        }
    }

    protected void onViewAdListMenuClicked() {
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }
        else {
            Intent intent = new Intent(getActivity(), AdListActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Unlike the other entries, this one makes no account status check. The profile screen opens
     * first, then an ad tagged PROFILE is requested when the profile flag is set.
     */
    protected void onViewChangeProfiledMenuClicked() {
        ChangeProfileActivity.show(getActivity());


        if (getResources().getBoolean(R.bool.callator_show_ad_for_profile_screen)) {
            GetAdParams params = new GetAdParams();
            params.setTags(new String[]{"PROFILE"});
            CallatorService.viewAd(getContext(), params);
        }
    }

    protected void onViewTCsMenuClicked() {
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }
        else {
            FragmentActivity context = getActivity();

            Intent intent = new Intent(context, LegalInformationActivityResources.class);
            intent.putExtra(LEGAL_TEXT_TYPE, "terms_and_condition");
            context.startActivity(intent);
        }
    }

    protected void onViewPrivacyPolicyMenuClicked() {
        if (CallatorService.getStatus(getActivity()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
            showToastMessage("User is terminated");
        }
        else {
            FragmentActivity context = getActivity();

            Intent intent = new Intent(context, LegalInformationActivityResources.class);
            intent.putExtra(LEGAL_TEXT_TYPE, "privacy_policy");
            context.startActivity(intent);
        }
    }

    /**
     * Entries are added in a fixed order. Gallery, profile and privacy policy are always present;
     * show-ad, benefits and ad list depend on resource flags, and terms and conditions on
     * AppConfig. With every flag off and terms disabled the menu has three rows (gallery, profile,
     * privacy policy); with all on it has seven.
     */
    private MenuItem[] buildMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        if (getResources().getBoolean(R.bool.callator_enable_show_next_offer)) {
            menuItems.add(new MenuItem(
                    MENU_SHOW_AD,
                    getResources().getString(R.string.callator_menu_show_ad_now),
                    getResources().getString(R.string.callator_menu_show_ad_now_desc),
                    R.drawable.callator_ic_show_ad));
        }

        if (getResources().getBoolean(R.bool.callator_enable_benefits)) {
            menuItems.add(new MenuItem(
                    MENU_BENEFITS,
                    getResources().getString(R.string.callator_menu_show_benefits),
                    getResources().getString(R.string.callator_menu_show_benefits_desc),
                    R.drawable.callator_ic_benefits));
        }

        menuItems.add(new MenuItem(MENU_GALLERY,
                getResources().getString(R.string.callator_menu_mygallery),
                getResources().getString(R.string.callator_menu_mygallery_desc),
                R.drawable.callator_ic_history_white));

        if (getResources().getBoolean(R.bool.callator_enable_ad_list)) {
            menuItems.add(new MenuItem(MENU_AD_LIST,
                    getResources().getString(R.string.callator_menu_ad_list),
                    getResources().getString(R.string.madem_info_active_offers_desc),
                    R.drawable.callator_ic_collections_white));
        }

            menuItems.add(new MenuItem(MENU_PROFILE,
                    getResources().getString(R.string.callator_menu_change_profile),
                    getResources().getString(R.string.callator_menu_change_profile_desc),
                    R.drawable.callator_ic_account_circle_white));

        if (AppConfig.getInstance().isTermsAndConditionsEnabled()) {
            menuItems.add(new MenuItem(
                    MENU_TCS,
                    getResources().getString(R.string.callator_menu_tcs),
                    getResources().getString(R.string.callator_menu_tcs_desc),
                    R.drawable.callator_ic_tandc
            ));
        }

        menuItems.add(new MenuItem(
                MENU_PRIVACY_POLICY,
                getResources().getString(R.string.callator_menu_privacy_policy),
                getResources().getString(R.string.callator_menu_privacy_policy_desc),
                R.drawable.callator_ic_lock));

        return menuItems.toArray(new MenuItem[menuItems.size()]);
    }

    private NoAdToShowReceiver getAdReceiver() {
        if (adReceiver == null) {
            adReceiver = new NoAdToShowReceiver();
        }
        return adReceiver;
    }

    private IntentFilter createAdFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("no_ad_to_show");
        return filter;
    }

    /**
     * Shows a toast only for no-ad broadcasts whose trigger extra is SHOW_ME_THE_OFFER. Calling
     * equals on the constant means a missing extra (null) simply fails the check.
     */
    private class NoAdToShowReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("no_ad_to_show".equals(intent.getAction())) {
                AdTrigger trigger = (AdTrigger) intent.getSerializableExtra("extra_add_trigger");
                if(AdTrigger.SHOW_ME_THE_OFFER.equals(trigger)) {
                    Toast.makeText(LandingFragment.this.getActivity(), R.string.callator_no_more_ads, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The array passed to the superclass sets the row count, and getView reads the outer menuItems
     * by the same position.
     */
    private class MenuAdapter extends ArrayAdapter<MenuItem> {

        MenuAdapter(Activity context) {
            super(context, R.layout.callator_fragment_landing_menu_item, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused when convertView is given; otherwise a new row is inflated
            // without a parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.callator_fragment_landing_menu_item, null);
            }

            // The row id carries the menu id that onItemClick dispatches on. It is set on every
            // call because recycled rows may carry another entry's id.
            v.setId(menuItems[position].getId());

            TextView label = (TextView) v.findViewById(R.id.label);
            label.setText(menuItems[position].getLabel());

            TextView description = (TextView) v.findViewById(R.id.txt_description);
            String text = menuItems[position].getDescription();
            // A blank or null description hides the description view, and a set one shows it again,
            // because rows are recycled.
            if(!TextUtils2.isBlank(text) && text != null) {
                description.setVisibility(View.VISIBLE);
                description.setText(text);
            } else {
                description.setVisibility(View.GONE);
            }

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            icon.setImageResource(menuItems[position].getIconResId());

            return v;
        }

    }

    /**
     * The id is fixed at construction and has no setter, while label, description and icon can be
     * changed.
     */
    private class MenuItem {

        private int id;
        private String label;
        private String description;
        private int iconResId;

        public MenuItem(int id, String label, String description, int iconResId) {
            this.id = id;
            setLabel(label);
            setDescription(description);
            setIconResId(iconResId);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

    }


    /**
     * Nothing happens when the fragment has no activity. When an upgrade is available, the message
     * is built with MessageFormat using the upgrade version as argument 0. Yes opens the upgrade
     * URL with ACTION_VIEW, and No does nothing.
     */
    private void showUpgradeDialogIfAvailable() {
        final Context activity = getActivity();
        if (activity != null) {
            final ClientUpgradeChecker upgradeChecker = new ClientUpgradeChecker(activity);
            if (upgradeChecker.isUpgradeAvailable()) {
                int titleResId = R.string.client_upgrade_available_dialog_title;
                final String message = MessageFormat.format(getResources().getString(R.string.client_upgrade_available_dialog_message),
                        upgradeChecker.getUpgradeVersion());

                showDefaultYesNoDialog(
                    new YesNoDialogListener() {
                        @Override
                        public void onYesClicked() {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeChecker.getUpgradeUrl()));
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onNoClicked() {}
                    }, titleResId, message);
            }
        }
    }

    private void loadAds() {
        // The carousel is looked up on every call. Carousel items are built, which sorts the saved
        // ads, even when the carousel is disabled.
        carousel = (CoverFlowCarousel) getView().findViewById(R.id.callator_landing_fragment_ads_carousel);
        List<Ad> ads = adService.getSavedAds();
        List<CarouselItem> carouselItems = buildCarouselItems(ads);

        // The carousel shows only when enabled by resource and at least one ad is saved; otherwise
        // only the logo is shown. It is made non-clickable and disabled, so it displays ads
        // without taking input, and it starts at the first item.
        if (getContext().getResources().getBoolean(R.bool.callator_landing_fragment_carousel_enabled)) {
            if (ads.isEmpty()) {
                showLogoOnly();
            } else {
                logoView.setVisibility(View.GONE);
                carouselAdapter = new CarouselAdAdapter(getContext(), carouselItems, adService, R.layout.callator_carousel_item, false, false);
                carousel.setVisibility(View.VISIBLE);
                carousel.setClickable(false);
                carousel.setEnabled(false);
                carousel.setAdapter(carouselAdapter);
                carousel.setSelection(0);
            }
        } else {
            showLogoOnly();
        }
    }

    private void showLogoOnly() {
        carousel.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts the given list in place with the comparator below, then numbers the items by their
     * sorted position. For example, ad A seen at 10, ad B seen at 20 and ad C never seen sort to
     * B, A, C with indexes 0, 1 and 2.
     */
    private List<CarouselItem> buildCarouselItems(List<Ad> ads) {
            // Most recently seen ads first, never seen ads last
            Collections.sort(ads, new Comparator<Ad>() {
                @Override
                public int compare(Ad o1, Ad o2) {
                    return compareAds(o1, o2);
                }

                // Two unseen ads compare equal, and an unseen ad sorts after a seen one. Seen ads
                // compare by lastSeen with the sign flipped, giving descending order.
                public int compareAds(Ad o1, Ad o2) {
                    if (o1.getLastSeen() == null && o2.getLastSeen() == null) {
                        return 0;
                    } else if (o1.getLastSeen() == null) {
                        return 1;
                    } else if (o2.getLastSeen() == null) {
                        return -1;
                    } else {
                        return o1.getLastSeen().compareTo(o2.getLastSeen()) * -1;
                    }
                }
            });

        List<CarouselItem> carouselItems = new ArrayList<>();
        int index = 0;

        for (Ad ad : ads) {
            carouselItems.add(new CarouselItem(ad, index));
            ++index;
        }
        return carouselItems;
    }
}
