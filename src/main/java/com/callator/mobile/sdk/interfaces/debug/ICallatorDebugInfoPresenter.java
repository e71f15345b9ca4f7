package com.callator.mobile.sdk.interfaces.debug;

/**
 * Presenter of the debug information screen.
 */
public interface ICallatorDebugInfoPresenter {

    /**
     * Collects the debug information and shows it on the view.
     */
    void onStart();

    /**
     * Sends the debug information by e-mail.
     */
    void sendRapport();
}
