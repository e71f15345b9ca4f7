package com.callator.mobile.sdk.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentListener;
import com.callator.mobile.sdk.fragments.ad.AbstractAdFragment;
import com.callator.mobile.sdk.fragments.ad.ImageAdFragment;
import com.callator.mobile.sdk.fragments.ad.ShowAdContext;
import com.callator.mobile.sdk.fragments.ad.VideoAdFragment;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdLogService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * Activity that shows selected ad and support navigation to other ads from gallery.
 * Navigation is achieved by touch gestures.
 */
public class SavedAdActivity extends AbstractFragmentActivity implements GestureDetector.OnGestureListener, FullScreenFragmentListener {

    protected AdService adService;

    protected AdLogService adLogService;

    protected CommonSettingsDao settingsDao;

    protected AbstractAdFragment adFragment = null;

    private AdDeliveryHelper adDeliveryHelper;

    //fling recognizing
    private GestureDetector gestureDetector;
    /**
     * Horizontal distance a fling must exceed; taken from the paging touch slop.
     */
    private int touchSlop;
    private int minFlingVelocity;

    private static final String logTag = SavedAdActivity.class.getName();

    public static final String EXTRA_AD_POSITION = "ad_position";

    public static final String EXTRA_AD_IDS = "ad_ids";

    private int adPosition;

    private long[] adIds;

    private Handler handler;

    private static final long swipeDelayMillis = 500;

    @Override
    public void onCloseMeRequest() {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap is forwarded to the current ad fragment as a click with a null view.
        registerMainReceiver();
        return true;
    }

    private void registerMainReceiver() {
        if (adFragment != null) {
            adFragment.onClick(null);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Both distance and speed must pass their thresholds; otherwise the gesture is handled as
        // a tap.
        boolean fromXExceed = Math.abs(e1.getX() - e2.getX()) > touchSlop;
        boolean velocityXExceed = Math.abs(velocityX) > minFlingVelocity;
        boolean flingSuccess = fromXExceed && velocityXExceed;
        if (flingSuccess) {
            //previous ad
            if (velocityX > 0) {
                // Positions wrap around: going back from 0 moves to the last ad, and going forward
                // from the last moves to 0. For example, with 3 ads, back from 0 gives 2.
                if (adPosition == 0) {
                    adPosition = adIds.length - 1;
                } else {
                    adPosition--;
                }
                Logger2.info(logTag, "Move to prev ad");
                //next ad
            } else if (velocityX < 0) {
                if (adPosition == (adIds.length - 1)) {
                    adPosition = 0;
                } else {
                    adPosition++;
                }
                Logger2.info(logTag, "Move to next ad");
            }
            // A negative velocity means the finger moved left, which shows the next ad and uses
            // the to-left animations.
            swipeToAd(adPosition, adIds, velocityX < 0 ? true : false);
        } else {
            //no fling detected, it can be tap
            this.onSingleTapUp(e2);
        }
        return true;
    }

    /**
     * this method pass event to {@link android.view.GestureDetector}, because
     * activity does not pass motion events to onGestureListener regular way, only
     * using this hook method.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity does not pass motion events to the gesture listener itself, so they are
        // forwarded to the detector here.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void afterViews() {
        //init services
        adService = new AdService(this);
        adLogService = new AdLogService(this);
        settingsDao = new CommonSettingsDao(this);
        adDeliveryHelper = new AdDeliveryHelper(this.getApplicationContext());

        //animation stuff
        handler = new Handler();

        // initialize gesture detector
        ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
        touchSlop = viewConfiguration.getScaledPagingTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(this);

        //get ad position and show initial ad
        adPosition = getIntent().getIntExtra(EXTRA_AD_POSITION, -1);
        // A missing position gives -1, which createShowAdContext rejects with an exception.
        adIds = getIntent().getLongArrayExtra(EXTRA_AD_IDS);
        showInitialAd(adPosition, adIds);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows selected ad to user on activity initialization
     *
     * @param position ad position in the gallery
     * @param ids      all ids of ads in the gallery
     */
    private void showInitialAd(int position, long ids[]) {
        //increase a counter for quantity showing a "Swipe to see next offer" message
        int counter = settingsDao.incrementAndGetSwipeToSeeNextOffer();

        //if less than 5, show
        if (counter < 5) {
            Toast.makeText(this, getString(R.string.callator_swipe_to_see_next_offer), Toast.LENGTH_SHORT).show();
        }

        //show initial layout
        showInitFragment();
        // currentFragment is expected to have been set by showInitFragment, using the class from
        // getInitFragmentClassName.
        adFragment = (AbstractAdFragment) currentFragment;
        ShowAdContext showAdContext = createShowAdContext(position, ids);
        adFragment.showAd(showAdContext);
    }

    /**
     * Move to selected ad after a swipe
     *
     * @param position ad position in the gallery
     * @param ids      all ids of ads in the gallery
     * @param toLeft   what direction to animate
     */
    private void swipeToAd(final int position, final long[] ids, boolean toLeft) {
        //increase a counter for quantity showing a "Swipe to see next offer" message
        int counter = settingsDao.incrementAndGetSwipeToSeeNextOffer();

        //if less than 5, show
        if (counter < 5) {
            Toast.makeText(this, getString(R.string.callator_swipe_to_see_next_offer), Toast.LENGTH_SHORT).show();
        }

        ShowAdContext showAdContext = createShowAdContext(position, ids);

        // The fragment class is chosen from the ad category: video ads get VideoAdFragment, all
        // others ImageAdFragment.
        Class<? extends FullScreenFragment> fragmentClass = getFragmentClassFor(showAdContext.getAd());

        int enterAnimation, exitAnimation;
        if (toLeft) {
            enterAnimation = R.anim.callator_swipe_to_left_enter;
            exitAnimation = R.anim.callator_swipe_to_left_exit;
        } else {
            enterAnimation = R.anim.callator_swipe_to_right_enter;
            exitAnimation = R.anim.callator_swipe_to_right_exit;
        }

        showFragment(fragmentClass.getName(), getIntent().getExtras(), enterAnimation, exitAnimation);

        if (fragmentClass.equals(VideoAdFragment.class)) {
            // A video ad is handed over after swipeDelayMillis, presumably to let the new fragment
            // settle; other ads are shown right away.
            showAdAfterDelay(showAdContext);
        } else {
            handler.removeCallbacksAndMessages(null);
            showAdInCurrentFragment(showAdContext);
        }
    }

    private void showAdAfterDelay(final ShowAdContext showAdContext) {
        // Any earlier pending delayed show is dropped, so only the last swipe's ad is shown.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdInCurrentFragment(showAdContext);
            }
        }, swipeDelayMillis);
    }

    private void showAdInCurrentFragment(ShowAdContext context) {
        //setup adFragment here
        adFragment = (AbstractAdFragment) currentFragment;
        adFragment.showAd(context);
    }

    /**
     * Builds the context for showing the ad at the given gallery position.
     *
     * @param position ad position in gallery
     * @param ids      array of ad ids in the gallery
     */
    private ShowAdContext createShowAdContext(int position, long[] ids) {
        if (position < 0) {
            // Only negative positions are checked; a position at or past ids.length throws
            // ArrayIndexOutOfBoundsException on the array access.
            throw new IllegalArgumentException("Illegal (negative) ad position");
        }

        long adId = ids[position];

        Ad ad = adService.findAdById(adId);
        AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterGalleryEvent();

        ShowAdContext showAdContext = new ShowAdContext(ad, adTriggerContext);
        showAdContext.setShowDeleteButton(true); //show delete button on gallery
        showAdContext.setEnableOptoutButton(false);
        showAdContext.setShowTCs(false);
        showAdContext.setEnableAdClick(false); // no ad click from saved ads
        showAdContext.setShowedFromGallery(true);

        return showAdContext;
    }

    @Override
    protected String getInitFragmentClassName() {
        Bundle extras = getIntent().getExtras();
        // The key is read with its default, 0 if missing, unlike afterViews, which reads it with
        // -1.
        int position = extras.getInt(EXTRA_AD_POSITION);
        long[] ids = extras.getLongArray(EXTRA_AD_IDS);
        ShowAdContext showAdContext = createShowAdContext(position, ids);
        Class<? extends FullScreenFragment> fragmentClass = getFragmentClassFor(showAdContext.getAd());
        return fragmentClass.getName();
    }

    private Class<? extends FullScreenFragment> getFragmentClassFor(Ad ad) {
        Class<?> fragmentClass;
        AdDeliveryHelper.AdCategory category = adDeliveryHelper.getAdCategory(ad);
        switch (category) {
            case VIDEO:
                fragmentClass = VideoAdFragment.class;
                break;
            default:
                fragmentClass = ImageAdFragment.class;
        }
        return (Class<? extends FullScreenFragment>) fragmentClass;
    }

    /**
     * This method should be used by client code to show saved offer from gallery activity.
     */
    public final static void showAdFromGallery(Context context, int adPosition, long[] ids) {
        Bundle params = new Bundle();
        params.putInt(EXTRA_AD_POSITION, adPosition);
        params.putLongArray(EXTRA_AD_IDS, ids);
        // The Bundle is passed as extras; getInitFragmentClassName and afterViews read the
        // position and ids from it.
        AbstractFragmentActivity.show(context, SavedAdActivity.class, null, params);
    }

    /**
     * Finish the activity once it is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The activity is finished whenever it is no longer visible, so gallery ads are not kept
        // in the back stack.
        finish();
    }
}
