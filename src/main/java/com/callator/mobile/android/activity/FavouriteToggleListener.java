package com.callator.mobile.android.activity;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.service.AdService;
import com.callator.sdk.R;

/**
 * Marks an ad as favourite or not when its favourite button is toggled; the first taps show a hint.
 */
public class FavouriteToggleListener implements CompoundButton.OnCheckedChangeListener {

    private final Context context;
    private final AdService adService;
    private final Ad ad;

    public FavouriteToggleListener(Context context, AdService adService, Ad ad) {
        this.context = context;
        this.adService = adService;
        this.ad = ad;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (new CommonSettingsDao(context).incrementAndGetFavouriteButtonTaps() < 5) {
            Toast.makeText(context, R.string.callator_favourite_button_tap, Toast.LENGTH_LONG).show();
        }
        adService.setFavourite(ad, isChecked);
    }
}
