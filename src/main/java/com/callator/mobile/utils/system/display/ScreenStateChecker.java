package com.callator.mobile.utils.system.display;

import com.callator.mobile.utils.screen.ScreenStateHelper;

/**
 * The screen state checks of ScreenStateHelper under the name this package gives them.
 */
public class ScreenStateChecker extends ScreenStateHelper.ScreenStateChecker {

    private ScreenStateChecker() {
    }
}
