/*
 * Shows an animated GIF from the app's raw resources inside a WebView, sized against the screen's
 * width and density. A call to showAnimatedGif made before the view exists is stored in
 * pendingGifName and replayed from onViewCreated. The cancel button asks the host to close the
 * fragment.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.sdk.R;

/**
 * Displays ad as animated gif.
 */
public class AnimatedGifFragment extends FullScreenFragment {
    
    private static final String TAG = AnimatedGifFragment.class.getName();
    
    private View cancelButton;

    /**
     * Set only in onViewCreated; until then showAnimatedGif just records the requested name.
     */
    private volatile boolean viewCreated = false;

    /**
     * Holds the most recently requested GIF so a request that arrives before the view is built is
     * not lost.
     */
    private volatile String pendingGifName = null;
    
    @Override 
    protected int getLayoutId() {
        return R.layout.callator_fragment_ad;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated = true;

        // Looks up the button through the activity, not through this fragment's view, and hides it
        // there.
        getActivity().findViewById(R.id.favourite_button).setVisibility(View.GONE);

        cancelButton = view.findViewById(R.id.cancel_ad);
        
        setupCancelButton();

        // Replays a GIF requested before the view existed.
        if (pendingGifName != null) {
            showAnimatedGif(pendingGifName);
        }
        
    }

    public void showAnimatedGif(String gifName) {
        pendingGifName = gifName;

        if (viewCreated) {
            final WebView webView = (WebView) getActivity().findViewById(R.id.web_ad);
            webView.clearCache(false);
            // The GIF is served from the app's res/raw folder through the WebView's android_res
            // URL.
            String finalGifUrl = String.format("file:///android_res/raw/%s", gifName);
            // define the size of the screen
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            final double density = outMetrics.densityDpi;
            final double screenWidth = outMetrics.widthPixels;
            final double gifWidth = 155;

            // The width scales the fixed 155 with screen width over density. For example, 155 /
            // 480 dpi × 1080 px is 348.75, which is cast down to 348.
            int adjustedGifWidth = (int) (gifWidth / density * screenWidth);

            final String html = "<html><head><meta name=\"viewport\" content=\"width=\"device-width\";\"/></head><body style=\"text-align: center; background-color: black; vertical-align: middle; margin:0px; padding:0px;\">"
                    + "<img src = \""
                    + finalGifUrl
                    + "\" width=\""
                    + adjustedGifWidth
                    + "\"/>"
                    + "</body></html>";

            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollbarFadingEnabled(false);
            // Renders the built HTML string directly, with an empty base URL.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            webView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context context) {
        FullScreenFragmentInfo fragmentInfo = new FullScreenFragmentInfo();
        // don't show actionbar
        fragmentInfo.setActionBarVisible(false);
        return fragmentInfo;
    }
    
    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                notifyCloseMeRequest();                
            }
        });
    }

}
