package com.callator.mobile.sdk.activity;

import com.callator.mobile.model.Ad;

import java.util.List;

/**
 * "My gallery": the saved ads; a tap opens the ad in SavedAdActivity.
 */
public class MyOffersHistoryActivity extends AbstractAdListActivity {

    @Override
    protected List<Ad> loadAds() {
        return adService.getSavedAds();
    }

    @Override
    protected boolean isShowGalleryOnClick() {
        return true;
    }
}
