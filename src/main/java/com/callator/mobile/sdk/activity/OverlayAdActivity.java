package com.callator.mobile.sdk.activity;

/**
 * Shows an ad that covers only part of the screen (overlay between 0 and 100 %); its theme is
 * translucent so the screen below stays visible around the ad.
 */
public class OverlayAdActivity extends AdActivity {
}
