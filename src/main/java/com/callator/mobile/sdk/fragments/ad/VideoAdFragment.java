/*
 * Plays a campaign's locally stored video inside the image-ad fragment, then either shows the
 * campaign image or asks to be closed. initUi resolves the video and image files and calls
 * playVideo. playVideo schedules the skip button, and once the MediaPlayer is prepared it applies
 * the mute state, mute toggle and countdown display. At most one playback result ("skipped",
 * "completed" or "aborted") is broadcast per instance, because the mPlaybackReported flag is set
 * on the first one and never cleared. Detaching reports an abort, cancels pending skip and time
 * callbacks, and stops playback.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.utils.AdTypeMatcher;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;

/**
 * Video ad, shown in a Fragment
 *
 */
public class VideoAdFragment extends ImageAdFragment implements View.OnTouchListener {

    private static final String logTag = VideoAdFragment.class.getName();

    /**
     * Same key string that initUi passes to getResourceFile when resolving the video file.
     */
    public static final String VIDEO_FILE_KEY = "videos_SINGLE";

    private Context context2;
    private File mVideoFile = null;
    /**
     * Seconds to wait before the skip button appears. It stays -1 until playVideo resolves it, and
     * a negative value means the button is never scheduled.
     */
    private int mSkipButtonDelay = -1;
    /**
     * Set only by the delayed skip runnable, so cancelSkipButton hides the button only after it
     * has actually appeared.
     */
    private boolean mSkipButtonShown = false;
    private View mSkipButton = null;
    /**
     * Latches after the first sendPlaybackResult, so later results such as "aborted" on detach
     * after "completed" are dropped.
     */
    private boolean mPlaybackReported = false;
    private Handler mSkipHandler = null;
    /**
     * Assigned in onPrepared. Until then mute, unmute, updateTimeDisplay and startTimeDisplay do
     * nothing.
     */
    private MediaPlayer mediaPlayer = null;

    /** Indicates the current muting status of the video */
    private boolean muted = false;
    /** Reference to mute button */
    private Button muteButton = null;

    /** Flag to indicate if time display will be shown */
    private boolean timeDisplayEnabled = false;
    /** Reference to the time display  */
    private TextView timeDisplay = null;
    /** Total video duration (in msecs) */
    private int videoDuration = 0;

    /** Runnable tasked with periodically updating the time display */
    private Runnable timeUpdater = null;
    /** Handler for posting messages to the runnable */
    private Handler timeHandler = null;

    @Override
    protected void initUi() {
        // Application context kept for the broadcast in sendPlaybackResult. Its being non-null is
        // also how sendPlaybackResult knows initUi has run.
        context2 = getActivity().getApplicationContext();
        AdDeliveryHelper helper = new AdDeliveryHelper(context2);
        // Both files are looked up by campaign id. Either may come back null or not exist, and
        // each case is checked where the file is used.
        mVideoFile = helper.getResourceFile(mAd.getCampaignId(), "videos_SINGLE");
        mImageFile = helper.getResourceFile(mAd.getCampaignId(), "images_SINGLE");
        Logger2.debug(logTag, String.format("mVideoFile: %s, exists: %b",
                mVideoFile == null ? "null" : mVideoFile.toString(), mVideoFile != null && mVideoFile.exists()));
        Logger2.debug(logTag, String.format("mImageFile: %s, exists: %b",
                mImageFile == null ? "null" : mImageFile.toString(), mImageFile != null && mImageFile.exists()));

        setupOverlayIfNeeded();
        playVideo();
    }

    /**
     * Plays the video and initializes everything to display the video ad
     */
    private void playVideo() {
        final FragmentActivity activity = getActivity();
        if (activity == null){
            return;
        }
        // With no video file nothing is shown or wired, and the only result that can be reported
        // is "aborted" from onDetach.
        if (mVideoFile != null && mVideoFile.exists()) {
            final VideoView view = (VideoView) activity.findViewById(R.id.video_ad);

            int defaultSkipButtonDelay = getResources().getInteger(R.integer.callator_video_skip_button_after_secs);
            Integer deliverySkipButtonDelay = mAd.getVideoSkipTimeout();
            if (deliverySkipButtonDelay == null) {
                deliverySkipButtonDelay = -1;
            }
            // A delivery timeout of zero or more wins, otherwise the resource default is used. For
            // example, null becomes -1 and falls back to the default; 5 schedules the skip button
            // 5000 ms later; 0 shows it on the next handler pass.
            mSkipButtonDelay = deliverySkipButtonDelay >= 0 ? deliverySkipButtonDelay : defaultSkipButtonDelay;

            Logger2.debug(logTag, String.format("mSkipButtonDelay=%d (defaultSkipButtonDelay=%d, deliverySkipButtonDelay=%d)",
                    mSkipButtonDelay, defaultSkipButtonDelay, deliverySkipButtonDelay));
            mSkipButton = activity.findViewById(R.id.skip);
            mSkipButton.setTag(view);
            mSkipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The skip is reported before the close request, so a later onDetach cannot
                    // replace it with "aborted".
                    sendPlaybackResult("skipped");
                    notifyCloseMeRequest();
                }
            });
            // Ads opened from the gallery never get the skip button. A negative default combined
            // with no delivery value also leaves it unscheduled.
            if (mSkipButtonDelay >= 0 && !mIsShownFromGallery) {
                mSkipHandler = new Handler();
                mSkipHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSkipButton != null) {
                            mSkipButton.setVisibility(View.VISIBLE);
                            mSkipButtonShown = true;
                        }
                    }
                }, 1000L * mSkipButtonDelay);
            }

            // make the video itself clickable
            if(mIsAdClickEnabled) {
                view.setOnTouchListener(this);
            }

            // video playback buttons settings
            boolean showMuteButton = mAd.getMuteAvailable()==null ? true : mAd.getMuteAvailable();
            // A null setting means the mute button is shown and playback starts muted. A null
            // time-display setting (below) means no countdown.
            boolean muteOnStart = mAd.getStartsMuted() == null ? true : mAd.getStartsMuted();
            muteButton = (Button) activity.findViewById(R.id.mute);

            if (!showMuteButton){
                muteButton.setVisibility(View.GONE);
            }

            // time display settings
            timeDisplayEnabled = mAd.getTimeDisplayAvailable() == null ? false : mAd.getTimeDisplayAvailable();
            timeDisplay = (TextView) activity.findViewById(R.id.time_display);

            if (!timeDisplayEnabled) {
                timeDisplay.setVisibility(View.GONE);
            }

            // Final copies for the anonymous prepared listener to capture.
            final boolean startsMutedCaptured = muteOnStart;
            final boolean muteAvailableCaptured = showMuteButton;

            view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player must be stored before mute() or unmute(), because both return
                    // early while mediaPlayer is null.
                    mediaPlayer = mp;

                    if (startsMutedCaptured) {
                        mute();
                    } else {
                        unmute();
                    }

                    // The toggle is wired and shown only when muting is available. Otherwise the
                    // button stays hidden from the earlier GONE.
                    if (mp != null && muteAvailableCaptured) {
                        muteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (muted) {
                                    unmute();
                                } else {
                                    mute();
                                }
                            }
                        });
                        muteButton.setVisibility(View.VISIBLE);
                    }

                    // The countdown starts here because the duration can only be read from the
                    // prepared player.
                    if (timeDisplayEnabled) {
                        startTimeDisplay();
                    }
                }
            });

            final View videoFullView = activity.findViewById(R.id.video_ad_parent);

            view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The completion is reported before onVideoCompleted may close the fragment,
                    // so detach cannot report it as aborted.
                    sendPlaybackResult("completed");
                    onVideoCompleted(view, videoFullView);
                }
            });

            // The container is made visible before playback starts. stopVideo and onVideoCompleted
            // set it back to GONE.
            videoFullView.setVisibility(View.VISIBLE);

            // The authority must match the FileProvider declared as package name plus
            // ".callator.files", or getUriForFile throws.
            Uri videoUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".callator.files", mVideoFile);
            Logger2.debug(logTag, String.format("Opening video content URI: %s", videoUri.toString()));
            // Playback is asynchronous. The prepared listener fires later and completes the mute
            // and time setup.
            view.setVideoURI(videoUri);
            view.start();
            // Styling runs here before preparation and again in mute and unmute, after each of
            // them sets the left icon.
            applyMuteButtonStyle(muteButton);

        }
    }

    /**
     * Starts the time display
     */
    private void startTimeDisplay() {
        // Reads the field once so the null check and the calls use the same player.
        final MediaPlayer mPlayer = mediaPlayer;
        if (timeDisplay != null && mPlayer != null) {
            videoDuration = mPlayer.getDuration();
            // Shows the full remaining time, in whole seconds, before the first 200 ms tick.
            updateTimeDisplay(0);
            timeDisplay.setVisibility(View.VISIBLE);

            // Reposts itself every 200 ms while the display and player exist. A missing player or
            // a thrown exception ends the loop, because nothing reposts it.
            timeUpdater = new Runnable() {
                @Override
                public void run() {
                    final MediaPlayer mp = mediaPlayer;
                    if (timeDisplay != null && mp != null) {
                        try {
                            int currentPos = mp.getCurrentPosition();
                            updateTimeDisplay(currentPos);
                            timeHandler.postDelayed(timeUpdater, 200);
                        } catch (Exception e){
                            Logger2.debug(logTag, "Could not read mediaplayer position, skipping time update");
                            Logger2.printStackTraceIfDebuggable(e);
                        }
                    }
                }
            };

            // The handler is bound to the calling thread's looper. hideTimeDisplay clears it to
            // stop the loop.
            timeHandler = new Handler();
            timeHandler.postDelayed(timeUpdater, 200);
        }
    }

    /**
     * Updates the time display's current time
     *
     * @param currentTime current video time in msecs
     */
    private void updateTimeDisplay(int currentTime) {
        if (timeDisplay != null && mediaPlayer != null) {
            // Remaining seconds, rounded up. For example, a duration of 15200 and a position of
            // 3000 give 12.2, which shows as 13; at the end 0 shows as 0.
            String timeStr = String.valueOf((int) Math.ceil((videoDuration - currentTime) / 1000.0F));
            timeDisplay.setText(timeStr);
        }
    }

    private void sendPlaybackResult(String playbackResult) {
        // Only the first call broadcasts. Before initUi, context2 is null and the result is
        // dropped without setting the flag.
        if (context2 != null && !mPlaybackReported) {
            mPlaybackReported = true;
            Intent intent = new Intent("com.callator.VIDEO_PLAYBACK_RESULT");
            intent.putExtra("playback_result", playbackResult);
            // The hot-key data extra is added only for ads that AdTypeMatcher classifies as
            // hot-key ads.
            if (AdTypeMatcher.isHotKeyAd(mAd)) {
                intent.putExtra("a_key_package", mAd.getHotKeyData());
            }
            String encodedTags = mAd.getHumanReadableTags();
            if (encodedTags != null && !encodedTags.isEmpty() ) {
                intent.putExtra("tags", encodedTags);
            }
            // getExtras is non-null here because playback_result is always put.
            Logger2.debug(logTag, String.format("%s, %s", intent.toString(), intent.getExtras().toString()));
            context2.sendBroadcast(intent);
        }
    }

    /**
     * With an image, the video views are hidden and the image is shown with the timeout that
     * startTimeoutOnShowAd skipped at show time. Without one, the fragment asks to close right
     * away.
     */
    private void onVideoCompleted(VideoView view, View videoFullView) {
        if (mImageFile != null && mImageFile.exists()) {
            view.setVisibility(View.GONE);
            videoFullView.setVisibility(View.GONE);
            resetPlaybackViews();
            setupImage();
            startTimeout();
        } else {
            notifyCloseMeRequest();
        }
    }

    /**
     * Hides all views for video playback
     */
    private void resetPlaybackViews() {
        // Stops the pending skip runnable and the time updater before hiding their views, so
        // neither can make a view visible again afterward.
        cancelSkipButton();
        hideMuteButton();
        hideTimeDisplay();
    }

    /**
     * Hides the video mute/unmute button
     */
    private void hideMuteButton() {
        if (muteButton != null) {
            muteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the video time display
     */
    private void hideTimeDisplay() {
        if (timeHandler != null) {
            // A null token removes every pending callback, which ends the self-reposting time
            // updater.
            timeHandler.removeCallbacksAndMessages(null);
        }
        if (timeDisplay != null) {
            timeDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Mutes the video but continues playback
     */
    private void mute() {
        if (mediaPlayer != null) {
            muted = true;
            // Sets both left and right channel volume to zero. Playback continues.
            mediaPlayer.setVolume(0, 0);
            if (getActivity() != null) {
                Drawable drawable = AppCompatDrawableManager.get()
                        .getDrawable(getContext(), R.drawable.callator_ic_mute_wrap);
                // Custom text replaces the label. Without it, the button is sized to twice the
                // icon width so the icon-only button has room.
                if (mAd.getMuteButtonText() != null){
                    muteButton.setText(mAd.getMuteButtonText());
                }else {
                    muteButton.setWidth(drawable.getIntrinsicWidth() * 2);
                    muteButton.setMinimumWidth(drawable.getIntrinsicWidth() * 2);
                }
                // The icon goes in the left compound slot, which is where applyMuteButtonStyle
                // reads it from for tinting.
                muteButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                applyMuteButtonStyle(muteButton);
            }
        }
    }

    /**
     * Unmutes the video
     */
    private void unmute() {
        if (mediaPlayer != null) {
            muted = false;
            // Mirrors mute(): full volume on both channels, the unmute icon, and the same text or
            // width handling.
            mediaPlayer.setVolume(1, 1);
            if (getActivity() != null) {
                Drawable drawable = AppCompatDrawableManager.get()
                        .getDrawable(getContext(), R.drawable.callator_ic_unmute_wrap);
                if (mAd.getUnmuteButtonText() != null){
                    muteButton.setText(mAd.getUnmuteButtonText());
                }else {
                    muteButton.setWidth(drawable.getIntrinsicWidth() * 2);
                    muteButton.setMinimumWidth(drawable.getIntrinsicWidth() * 2);
                }
                muteButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                applyMuteButtonStyle(muteButton);
            }
        }
    }

    /**
     * Cancels the skip button
     */
    private void cancelSkipButton() {
        if (mSkipHandler != null) {
            // Drops the delayed show runnable. If it has not fired yet, the skip button never
            // appears.
            mSkipHandler.removeCallbacksAndMessages(null);
        }
        if (mSkipButtonShown && mSkipButton != null) {
            mSkipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the video and hides its views
     */
    private void stopVideo() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            VideoView view = (VideoView) fragmentActivity.findViewById(R.id.video_ad);
            // A missing or GONE view means playback was already stopped or replaced by the image,
            // so repeated calls return early.
            if (view == null || view.getVisibility() == View.GONE) {
                return;
            }
            if (view.isPlaying()) {
                view.stopPlayback();
            }
            view.setVisibility(View.GONE);
            fragmentActivity.findViewById(R.id.video_ad_parent).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        // Reports "aborted" only if nothing was reported yet, then cancels the callbacks, then
        // stops the video views.
        sendPlaybackResult("aborted");
        resetPlaybackViews();
        stopVideo();
        super.onDetach();
    }

    /**
     * The timeout is started by onVideoCompleted instead, and only when an image follows the
     * video.
     */
    @Override
    protected void startTimeoutOnShowAd() {
        // do nothing
    }

    /**
     * Overrides click from touch so that it is always done
     * @return true
     */
    @Override
    protected boolean doClickFromTouch() {
        return true;
    }

    /**
     * Each style property is applied only when it is non-null and non-empty. Otherwise the button
     * keeps its current look.
     */
    private void applyMuteButtonStyle(Button button){

        if (mAd.getMuteButtonBackgroundColor() != null && !mAd.getMuteButtonBackgroundColor().isEmpty()) {
            button.setBackgroundColor(parseColor(mAd.getMuteButtonBackgroundColor()));
        }
        if (mAd.getMuteButtonContentColor() != null && !mAd.getMuteButtonContentColor().isEmpty()) {
            button.setTextColor(parseColor(mAd.getMuteButtonContentColor()));

            // Assumes the left compound drawable is a LayerDrawable containing the callator_mute_icon
            // layer, as the mute and unmute wrap drawables are used here.
            LayerDrawable layerDrawable = (LayerDrawable) muteButton.getCompoundDrawables()[0];
            // Only the icon layer is tinted, so other layers of the wrap drawable keep their
            // colors.
            Drawable drawable = layerDrawable.findDrawableByLayerId(R.id.callator_mute_icon);

            DrawableCompat.setTint(drawable, parseColor(mAd.getMuteButtonContentColor()));
        }
        if (mAd.getMuteButtonFontSize() != null && !mAd.getMuteButtonFontSize().isEmpty()){
            // The font size string goes through SurveyTheme.getPixelDimension with the display
            // metrics before being applied as a pixel size.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, SurveyTheme.getPixelDimension(mAd.getMuteButtonFontSize(), getResources().getDisplayMetrics()));
        }
    }
}
