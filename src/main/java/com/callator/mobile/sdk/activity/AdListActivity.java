package com.callator.mobile.sdk.activity;

import com.callator.mobile.model.Ad;

import java.util.List;

/**
 * The list of the active offers.
 */
public class AdListActivity extends AbstractAdListActivity {

    @Override
    protected List<Ad> loadAds() {
        return adService.getAllAds();
    }

    @Override
    protected boolean isShowGalleryOnClick() {
        return false;
    }
}
