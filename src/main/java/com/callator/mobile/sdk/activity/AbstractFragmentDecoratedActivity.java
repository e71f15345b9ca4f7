package com.callator.mobile.sdk.activity;

import android.view.Menu;

/**
 * A fragment activity shown with the action bar; it keeps the options menu so that
 * {@link #updateActionBar} can show or hide its items for each fragment.
 */
public abstract class AbstractFragmentDecoratedActivity extends AbstractFragmentActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
}
