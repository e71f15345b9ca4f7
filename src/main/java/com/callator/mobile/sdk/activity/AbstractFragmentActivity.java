package com.callator.mobile.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;

import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.fragments.FullScreenFragmentListener;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * Base for activities that host a single full-screen fragment in R.id.container; it swaps that
 * fragment in response to the launch intent and to local show-fragment broadcasts received while
 * resumed.
 */
public abstract class AbstractFragmentActivity extends AbstractActivity implements FullScreenFragmentListener {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Log tag.
     */
    private static final String LOG_TAG = AbstractFragmentActivity.class.getSimpleName();

    /**
     * The launch intent and the local broadcast share this action, so one filter and one check
     * cover both paths.
     */
    protected static final String ACTION_SHOW_FRAGMENT = "intent.action.SHOW_FRAGMENT";
    private static final String EXTRA_FRAGMENT_CLASS_NAME = "intent.extra.EXTRA_FRAGMENT_CLASS_NAME";
    private static final String EXTRA_FRAGMENT_ARGS = "intent.extra.EXTRA_FRAGMENT_ARGS";

    protected MainReceiver mainReciever;
    /**
     * The currently shown fragment.
     */
    protected volatile FullScreenFragment currentFragment;
    /**
     * The options menu.
     */
    protected Menu optionsMenu;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_fragment;
    }

    @Override
    public void onBackPressed() {
        /**
         * Ask the fragment to allow the back press first.
         */
        FullScreenFragment fragment = currentFragment;
        // A missing fragment or a refusal from it swallows the back press entirely, so the
        // activity stays open.
        if (null != fragment && fragment.allowBackPressed()) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                // If the default back handling throws, the activity is closed instead, so the
                // press still has an effect.
                this.finish();
            }
        }
    }

    @Override
    public void onCloseMeRequest() {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only between resume and pause, so show-fragment broadcasts sent
        // while paused are dropped, not queued.
        registerMainReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMainReceiver();
    }

    /**
     * Shows the fragment that initializes the Activity.
     */
    protected final void showInitFragment() {
        // Only handle the show-fragment action.
        if (!isValidAction(getIntent().getAction())) {
            // Intents with any other action leave the container empty; subclasses widen this by
            // overriding isValidAction.
            return;
        }

        // Fragment requested by the intent
        String initFragmentClassName = getInitFragmentClassName();

        // Check whether we got any arguments.
        if (getIntent().hasExtra(EXTRA_FRAGMENT_ARGS)) {
            // An args extra is present even when it holds null, which the two-argument
            // showFragment rejects.
            showFragment(initFragmentClassName, getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
        } else {
            showFragment(initFragmentClassName);
        }
    }

    /**
     * @param action Action name to check
     * @return <code>true</code> if the action is valid, <code>false</code> otherwise
     */
    protected boolean isValidAction(String action) {
        return AbstractFragmentActivity.ACTION_SHOW_FRAGMENT.equals(action);
    }

    /**
     * @return the name of the fragment class to show when opening/starting the activity.
     */
    protected String getInitFragmentClassName() {
        return getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
    }

    @Override
    public void showFragment(final String fragmentClassName) {
        if (null == fragmentClassName) {
            throw new IllegalArgumentException("Fragment class name must not be null");
        }

        Logger2.info(LOG_TAG, String.format("Show fragment request %s", fragmentClassName));

        // The class must extend FullScreenFragment or this cast throws ClassCastException; the
        // field is assigned before the transaction so callers can read it right after this
        // returns.
        currentFragment = (FullScreenFragment) Fragment.instantiate(this, fragmentClassName);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment)
                .commitAllowingStateLoss();

        // The action bar follows each new fragment's info, so every fragment must return non-null
        // info.
        updateActionBar(currentFragment.getFragmentInfo(this));
    }

    @Override
    public void showFragment(final String fragmentClassName, final Bundle args) {
        // Zero for both animations means no custom transition.
        showFragment(fragmentClassName, args, 0, 0);
    }

    public void showFragment(final String fragmentClassName, final Bundle args, int enterAnim, int exitAnim) {
        if (null == fragmentClassName) {
            throw new IllegalArgumentException("Fragment class name must not be null");
        }

        if (null == args) {
            throw new IllegalArgumentException("Fragment arguments must not be null");
        }

        Logger2.info(LOG_TAG, String.format("Show fragment request %s", fragmentClassName));

        currentFragment = (FullScreenFragment) Fragment.instantiate(this, fragmentClassName, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Custom animations apply only when both ids are non-zero; one alone is ignored.
        if (0 != enterAnim && 0 != exitAnim) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }
        transaction.replace(R.id.container, currentFragment)
                .commitAllowingStateLoss();

        updateActionBar(currentFragment.getFragmentInfo(this));
    }

    /**
     * Updates the action bar according to the given fragment info.
     */
    protected void updateActionBar(FullScreenFragmentInfo fragmentInfo) {
        // The menu may not be created yet on the first call, so menu visibility is updated only
        // once it exists.
        if (optionsMenu != null) {
            // Update menu visibility
            optionsMenu.setGroupVisible(Menu.NONE, fragmentInfo.isActionBarMenuVisibility());
        }
        // This call only probes for an action bar; a missing one throws, and the rest is skipped.
        try {
            // Bail out if the action bar is not available
            getSupportActionBar().isShowing();
        } catch (Exception e) {
            // No action bar or some other error. Just skip action bar processing
            return;
        }

        // Failures past the probe are logged rather than thrown, so a bad title or visibility
        // change never stops the fragment from showing.
        try {
            // Update action bar visibility and title
            setActionBarTitle(fragmentInfo);
            if (fragmentInfo.isActionBarVisible()) {
                ActionBar actionBar = getSupportActionBar();
                beforeShowingActionbar(actionBar);
                actionBar.show();
            } else {
                getSupportActionBar().hide();
            }
        } catch (Exception e) {
            // Some other error. Log warning.
            Logger2.warnWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }


    /**
     * Adjusts action bar before it becomes visible.
     *
     * @param actionBar action bar
     */
    protected void beforeShowingActionbar(ActionBar actionBar) {
        // Override in subclasses if needed.
    }


    /**
     * Sets the title of the action bar.
     */
    protected void setActionBarTitle(FullScreenFragmentInfo fragmentInfo) {
        getSupportActionBar().setTitle(fragmentInfo.getActionBarTitle());
    }

    private void registerMainReceiver() {
        // The receiver instance is reused so unregistering removes the same object that was
        // registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(getMainReceiver(), this.createShowFragmentFilter());
    }

    private void unregisterMainReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.getMainReceiver());
    }

    private MainReceiver getMainReceiver() {
        // Created lazily and kept for the activity's lifetime; registering and unregistering reuse
        // it.
        if (null == mainReciever) {
            mainReciever = new MainReceiver();
        }
        return mainReciever;
    }

    private IntentFilter createShowFragmentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHOW_FRAGMENT);
        return filter;
    }

    protected String getFragmentClassNameFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
    }

    /**
     * Utility method for derived classes to show the activity with the corresponding
     * fragment.
     *
     * @param context  the context to start the activity from
     * @param activity the activity class to start
     * @param fragment The fragment to show (may be null).
     * @param args     The fragment args
     */
    protected static final void show(final Context context, final Class<? extends AbstractFragmentActivity> activity,
                                     final Class<? extends FullScreenFragment> fragment, final Bundle args) {
        // This variant accepts a null fragment, leaving the target activity to pick its fragment
        // through getInitFragmentClassName.
        if (activity == null) {
            throw new IllegalArgumentException("Activity to show must not be null");
        }

        Intent intent = new Intent(context, activity);
        intent.setAction(AbstractFragmentActivity.ACTION_SHOW_FRAGMENT);

        // The fragment class is optional here.
        if (null != fragment) {
            intent.putExtra(AbstractFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, fragment.getName());
        }
        // The args go in twice, as one nested bundle and flattened into the extras, so the
        // fragment gets them as arguments and the activity can read them directly. A null args
        // still sets the nested extra, which the two-argument showFragment then rejects.
        intent.putExtra(AbstractFragmentActivity.EXTRA_FRAGMENT_ARGS, args);
        intent.putExtras(args);
        try {
            // Launch failures are only logged; the caller is not told.
            context.startActivity(intent);
        } catch (Exception ex) {
            Logger2.printStackTraceIfDebuggable(ex);
        }
    }

    /**
     * Utility method for derived classes to show the activity with the corresponding
     * fragment.
     *
     * @param context  the context to start the activity from
     * @param activity the activity class to start
     * @param fragment The fragment to show.
     * @param args     The fragment args
     * @param flags    Intent flags
     */
    protected static final void show(final Context context, final Class<? extends AbstractFragmentActivity> activity,
                                     final Class<? extends FullScreenFragment> fragment, final Bundle args, int flags) {
        // This variant also needs a fragment and non-negative flags, and unlike the one above it
        // does not add the nested args extra, so showInitFragment takes the single-argument
        // showFragment and the fragment gets no arguments.
        if (activity == null) {
            throw new IllegalArgumentException("Activity to show must not be null");
        }

        if (fragment == null) {
            throw new IllegalArgumentException("Fragment class must not be null");
        }

        if (flags < 0) {
            throw new IllegalArgumentException("Flags must not be negative");
        }

        Intent intent = new Intent(context, activity);
        intent.setAction(AbstractFragmentActivity.ACTION_SHOW_FRAGMENT);
        intent.putExtra(AbstractFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, fragment.getName());
        intent.putExtras(args);
        // setFlags replaces every existing flag on the intent, so callers must pass the complete
        // set.
        intent.setFlags(flags);
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Logger2.printStackTraceIfDebuggable(ex);
        }
    }

    private class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is dereferenced directly, so a broadcast without an action throws here;
            // the filter admits only this action.
            if (intent.getAction().equals(AbstractFragmentActivity.ACTION_SHOW_FRAGMENT)) {
                String fragmentClassName = getFragmentClassNameFromIntent(intent);
                if (intent.hasExtra(EXTRA_FRAGMENT_ARGS)) {
                    // A null class name from the broadcast reaches showFragment, which throws
                    // IllegalArgumentException.
                    showFragment(fragmentClassName, intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
                } else {
                    showFragment(fragmentClassName);
                }
            }
        }
    }
}
