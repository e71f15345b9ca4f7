package com.callator.mobile.sdk.dialogs;

/**
 * Receives the choice made in a dialog of {@link YesNoDialogBuilder}.
 */
public interface YesNoDialogListener {

    void onYesClicked();

    void onNoClicked();
}
