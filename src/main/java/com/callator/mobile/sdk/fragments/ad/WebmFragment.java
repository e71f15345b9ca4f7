/*
 * Plays a video from a URL string full screen, with the action bar hidden, and requests closing
 * when it completes or cancel is tapped. showWebm may be called before the view exists. In that
 * case the URL is stored and onViewCreated starts it.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.sdk.R;

public class WebmFragment extends FullScreenFragment {
    private static final String logTag = WebmFragment.class.getName();

    /**
     * Volatile so that a showWebm call on another thread sees whether the view exists, and
     * onViewCreated sees the stored URL.
     */
    private volatile boolean viewCreated = false;

    private volatile String webmUrl = null;

    private View cancelButton;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_ad;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated = true;

        // Hides the favourite button, which lives in the activity and not in this fragment's view.
        getActivity().findViewById(R.id.favourite_button).setVisibility(View.GONE);

        cancelButton = view.findViewById(R.id.cancel_ad);
        bindCancelButton();

        // Starts a URL that arrived before the view was created.
        if (webmUrl != null) {
            showWebm(webmUrl);
        }
    }

    public void showWebm(String webmUrl) {
        this.webmUrl = webmUrl;
        // Before view creation this only records the URL for onViewCreated.
        if (viewCreated) {
            final VideoView videoAd = (VideoView) getActivity().findViewById(R.id.video_ad);
            videoAd.setVideoURI(Uri.parse(webmUrl));
            videoAd.start();
            videoAd.setVisibility(View.VISIBLE);
            videoAd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    notifyCloseMeRequest();
                }
            });
        }
    }

    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context context){
        FullScreenFragmentInfo info = new FullScreenFragmentInfo();
        // The only setting made here is hiding the action bar.
        info.setActionBarVisible(false);
        return info;
    }

    private void bindCancelButton() {
        // Cancel closes the fragment whether or not a video is playing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCloseMeRequest();
            }
        });
    }

}
