package com.callator.mobile.sdk.activity;

import android.widget.ListView;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.adapter.CarouselAdAdapter;
import com.callator.mobile.sdk.adapter.CarouselItem;
import com.callator.mobile.service.AdService;
import com.callator.sdk.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that list ads with their images; configures the shared image loader.
 */
public abstract class AbstractAdListActivity extends AbstractActivity {

    protected AdService adService;

    /**
     * Configures the shared image loader once per process.
     */
    public static synchronized void initImageLoaderIfNecessary() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(CallatorService.getApplicationContext()));
        }
    }

    /**
     * @return the ads to list
     */
    protected abstract List<Ad> loadAds();

    /**
     * @return true if tapping an ad opens it in the gallery
     */
    protected abstract boolean isShowGalleryOnClick();

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_ad_list;
    }

    @Override
    protected void afterViews() {
        adService = new AdService(this);
        List<CarouselItem> items = new ArrayList<>();
        for (Ad ad : loadAds()) {
            items.add(new CarouselItem(ad, items.size()));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new CarouselAdAdapter(this, items, adService, R.layout.callator_carousel_item,
                isShowGalleryOnClick(), true));
    }
}
