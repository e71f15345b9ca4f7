/*
 * Serves a fixed array of prebuilt survey page layouts to a ViewPager, with each page view
 * doubling as its own item key. Pages are never recreated: instantiateItem detaches a page from
 * any previous parent and re-adds it, and destroyItem only removes it. Page changes and pager
 * state saving are handed to SurveyUiHelper, which keeps the navigation buttons and saved state in
 * step with the pager.
 */
package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Adapter for view pager containing survey pages.
 */
class SurveyPagerAdapter extends PagerAdapter {

    /** Application context. */
    private final Context mContext;

    /** Prebuilt pages. */
    private final ViewGroup[] mPages;

    /**
     * The helper gets a callback on each primary-page update and owns saving and restoring the
     * pager's state.
     */
    private final SurveyUiHelper mSurveyUiHelper;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param pages Prebuilt pages.
     */
    public SurveyPagerAdapter(final Context context, final ViewGroup[] pages,
                              final SurveyUiHelper surveyUiHelper) {
        mContext = context;
        mPages = pages;
        mSurveyUiHelper = surveyUiHelper;
    }

    @Override
    public int getCount() {
        // The page count is fixed by the array given at construction.
        return mPages.length;
    }

    /**
     * instantiateItem returns the page view itself, so identity comparison is enough to match a
     * view to its key.
     */
    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Check is view instance.
        return ((object instanceof View)
                && (view == (View)object));
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final ViewGroup layout = mPages[position];
        // Remove layout from previous parent if any (also current container).
        final ViewParent parent = layout.getParent();
        // An Android view may have only one parent, so addView would throw IllegalStateException
        // if the page were still attached elsewhere.
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(layout);
        }
        container.addView(layout);
        return layout;
    }

    /**
     * The cast requires the container to be a ViewPager.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager)container).removeView((ViewGroup)object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        // ViewPager may call this repeatedly for the same page, so updateNavigation runs on every
        // call, not only on actual page changes.
        super.setPrimaryItem(container, position, object);
        // Current page changed, update navigation.
        mSurveyUiHelper.updateNavigation();
    }

    @Override
    public Parcelable saveState() {
        // The adapter keeps no state of its own; saving and restoring are delegated to the helper.
        return mSurveyUiHelper.saveState();
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        mSurveyUiHelper.restoreState(state, loader);
    }
}
