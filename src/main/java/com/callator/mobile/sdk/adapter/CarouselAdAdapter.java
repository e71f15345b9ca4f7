/*
 * Binds a list of carousel items, each either a header or an ad, into reusable row views. getView
 * inflates a row only when none is recycled and caches its subviews in a ViewHolder tag. It then
 * fills a header row with its title only, and an ad row with offer text, an asynchronously loaded
 * image, a favourite toggle, an optional gallery click and an action button picked by ad type. The
 * item list is the only data shared across calls; setData swaps it. The constructor makes sure the
 * shared image loader is initialised before any row asks it for an image.
 */
package com.callator.mobile.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.mobile.android.activity.FavouriteToggleListener;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.AbstractAdListActivity;
import com.callator.mobile.sdk.activity.SavedAdActivity;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.fragments.ad.AdUiHelper;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.AdTypeMatcher;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class CarouselAdAdapter extends BaseAdapter {

    private Context context;
    private List<CarouselItem> items;
    private ImageLoader imageLoader;
    private AdDeliveryHelper deliveryHelper;
    /**
     * Inflated for every new row. The label, image and favourite views are null-checked, so a
     * layout may omit them, but the action button is read directly for ad rows.
     */
    private int layoutResId;
    private AdService adService;
    private boolean showGalleryOnClick;
    /**
     * The action button is shown whenever the ad has a matching icon; this flag only decides
     * whether tapping it does anything.
     */
    private boolean showActionButton;

    public CarouselAdAdapter(Context context, List<CarouselItem> items, AdService adService, int layoutResId,
                             boolean showGalleryOnClick, boolean showActionButton) {
        this.context = context;
        this.items = items;
        this.imageLoader = ImageLoader.getInstance();
        this.deliveryHelper = new AdDeliveryHelper(context);
        this.layoutResId = layoutResId;
        this.adService = adService;
        this.showGalleryOnClick = showGalleryOnClick;
        this.showActionButton = showActionButton;

        // Must run before getView, because every ad row calls loadImage on the shared singleton.
        AbstractAdListActivity.initImageLoaderIfNecessary();
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setData(List<CarouselItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, null);

            final ViewHolder holder = new ViewHolder();
            holder.labelView = (TextView) convertView.findViewById(R.id.label);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.favouriteButton = (AppCompatCheckBox) convertView.findViewById(R.id.callator_favourite_button);
            holder.actionButton = (Button) convertView.findViewById(R.id.callator_action_button);

            convertView.setTag(holder);
        }

        // Both freshly inflated and recycled rows reach this point with their holder stored in the
        // view tag.
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        final CarouselItem item = items.get(position);

        if (item.isHeader()) {
            if (holder.labelView != null) {
                holder.labelView.setText(item.getHeaderTitle());
            }
        } else {

            // show label
            if (holder.labelView != null) {
                // A missing offer text shows as "-" rather than an empty label.
                String label = item.getAd().getOfferText() == null ? "-" : item.getAd().getOfferText();
                holder.labelView.setText(label + "");
            }

            // show image
            if (holder.imageView != null) {

                // Decodes the image at 95 by 95 pixels instead of its full size.
                ImageSize targetSize = new ImageSize(95, 95);

                // Resetting to the stub first stops a recycled row from showing the previous ad's
                // image while the new one loads.
                holder.imageView.setImageResource(R.drawable.callator_ic_stub);

                // Images are kept in memory and on disc, with a 500 ms fade-in and the stub as the
                // placeholder.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory()
                        .cacheOnDisc()
                        .displayer(new FadeInBitmapDisplayer(500))
                        .showStubImage(R.drawable.callator_ic_stub)
                        .build();

                // For ads whose category is not atomic delivery, a file already downloaded under
                // the campaign id with the "images_SINGLE" key replaces the remote content path.
                // For atomic delivery, or when no file is found, the ad's content path is loaded
                // as is.
                AdDeliveryHelper.AdCategory category = deliveryHelper.getAdCategory(item.getAd());
                File resourceFile = null;
                String url = item.getAd().getContentPath();
                if (!category.isAtomicDelivery()) {
                    resourceFile = deliveryHelper.getResourceFile(item.getAd().getCampaignId(), "images_SINGLE");
                }
                if (resourceFile != null) {
                    // use local resource if it's downloaded
                    url = resourceFile.getAbsolutePath();
                }

                // The image view is tagged with the requested uri, so a slow load for an earlier
                // position is ignored once the row has been recycled.
                holder.imageView.setTag(url);
                // loadImage does not bind to a view, so the listener sets the bitmap itself and
                // only does so when the tag still matches the uri.
                imageLoader.loadImage(url, targetSize, options, new SimpleImageLoadingListener(){
                    public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                        if (imageUri != null && imageUri.equals(holder.imageView.getTag())) {
                            holder.imageView.setImageBitmap(image);
                        }
                    };

                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        Logger2.warn("IL", "Load cancelled");
                    };
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Logger2.warnWithThrowable("IL", "Load problem: " + failReason.toString(), failReason.getCause());
                    };
                });

                // bind favourite button
                if (holder.favouriteButton != null) {
                    if (item.getAd() != null) {
                        // The old listener is removed before setChecked, so restoring a recycled
                        // row's state does not fire a toggle for the previously bound ad.
                        holder.favouriteButton.setOnCheckedChangeListener(null);
                        holder.favouriteButton.setChecked(item.getAd().isFavourite());
                        holder.favouriteButton.setOnCheckedChangeListener(
                                new FavouriteToggleListener(context, adService, item.getAd()));
                    } else {
                        holder.favouriteButton.setVisibility(View.GONE);
                    }
                }

                // The favourite toggle and gallery click are bound inside the image branch, so
                // only layouts with an image view get them.
                if (showGalleryOnClick) {
                    // set click listener for showing gallery
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the gallery at this item's id position, together with the ids
                            // of all ads in the list.
                            SavedAdActivity.showAdFromGallery(context, item.getIdPosition(), getItemsIdsAsLongArray());
                        }
                    });
                }
            }

            // A result of 0 means the ad matches none of the known action types, and the button is
            // hidden.
            int actionIcon = getActionIcon(item.getAd());
            if (actionIcon != 0) {
                holder.actionButton.setVisibility(View.VISIBLE);
                // API 21 and later load the drawable through the context; older levels go through
                // Resources and setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.actionButton.setBackground(context.getDrawable(actionIcon));
                } else {
                    holder.actionButton.setBackgroundDrawable(context.getResources().getDrawable(actionIcon));
                }

                if (showActionButton) {
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A fresh ad log bundle and fresh settings DAOs are built on each tap,
                            // so they reflect the state at click time.
                            AdUiHelper.handleClick(context, false, true, item.getAd(),
                                    adService, new AdSystemSettingsDao(context),
                                    new SubscriberSettingsDao(context),
                                    CallatorService.prepareAdLog(new Bundle(), item.getAd(), adService),
                                    new Bundle(),
                                    null);
                        }
                    });
                }
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Checks the types in a fixed order and the first match wins; an ad that is both an open-url
     * and a call ad gets the browser icon.
     */
    private int getActionIcon(Ad ad) {
        int iconRes = 0;
        if (AdTypeMatcher.isOpenUrlAd(ad)) {
            iconRes = R.drawable.callator_ic_open_in_browser;
        } else if (AdTypeMatcher.isCallAd(ad)) {
            iconRes = R.drawable.callator_ic_call;
        } else if (AdTypeMatcher.isRatingAd(ad)) {
            iconRes = R.drawable.callator_ic_rating;
        } else if (AdTypeMatcher.isSmsAd(ad)) {
            iconRes = R.drawable.callator_ic_textsms;
        } else if (AdTypeMatcher.isAppDownloadAd(ad)) {
            iconRes = R.drawable.callator_ic_get_app;
        }
        return iconRes;
    }

    /**
     * Header items have no ad and are skipped, but the array is sized for every item. With five
     * items of which one is a header, the result holds four ids followed by a trailing 0.
     */
    public long[] getItemsIdsAsLongArray() {
        long[] itemsIds = new long[items.size()];
        int i = 0;
        for (CarouselItem item : items) {
            if (item.getAd() != null) {
                itemsIds[i++] = item.getAd().getId();
            }
        }
        return itemsIds;
    }

    /**
     * Caches the row's subviews so findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        TextView labelView;
        ImageView imageView;
        AppCompatCheckBox favouriteButton;
        Button actionButton;
    }

}
