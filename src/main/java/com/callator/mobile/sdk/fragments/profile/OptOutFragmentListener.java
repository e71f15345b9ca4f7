package com.callator.mobile.sdk.fragments.profile;

import android.widget.CompoundButton;

/**
 * Told of changes of the opt-out and favourite check boxes.
 */
public interface OptOutFragmentListener {

    void optOutCheckedChanged(boolean isChecked);

    void onFavoriteButtonChanged(CompoundButton buttonView, boolean isChecked);
}
