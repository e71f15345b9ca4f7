package com.callator.mobile.sdk.interfaces.debug;

import com.callator.mobile.sdk.model.debug.CallatorDebugInfoModel;

/**
 * The debug information screen.
 */
public interface ICallatorDebugInfoView {

    /**
     * Shows the given debug information.
     */
    void updateView(CallatorDebugInfoModel model);
}
