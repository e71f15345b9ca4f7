/*
 * Builds a paged survey screen from a JSON survey definition, keeps its navigation buttons,
 * question visibility and numbering in step with the survey rules, and turns the answers into a
 * stored response. The constructor parses the JSON with Gson and creates one scrollable page per
 * survey page, holding a separator, a title and a question view for each question, all wrapped in
 * a ViewPager. addSurveyUi later themes the buttons and attaches the pager. Most user input ends
 * in a debounced runnable on the main looper that re-evaluates the rules, refreshes the highlights
 * and may auto-submit. submitResponse serializes the answers into a Bundle, queues it on a
 * background thread and notifies the host application, and the static init must run before any
 * instance uses the survey font.
 */
package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.callator.mobile.features.callinfo.CallInfoFetcher;
import com.callator.mobile.features.calllog.CallLogTrackingService;
import com.callator.mobile.sdk.HostApplication;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.fragments.survey.controls.QuestionUi;
import com.callator.mobile.sdk.fragments.survey.controls.QuestionUiHelper;
import com.callator.mobile.sdk.model.survey.response.SurveyResponse;
import com.callator.mobile.sdk.model.survey.response.SurveyResponseQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyDef;
import com.callator.mobile.sdk.model.survey.ui.SurveyPage;
import com.callator.mobile.sdk.model.survey.ui.SurveyQuestion;
import com.callator.mobile.sdk.model.survey.ui.SurveyRule;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.sdk.service.AdStorageHelper;
import com.callator.mobile.sdk.views.CallatorOnRatingBarInterface;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Survey UI generating logic
 *
 */
public class SurveyUiHelper implements TextWatcher, View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CallatorOnRatingBarInterface {
    private static final String TAG = "SurveyUiHelper";
    /**
     * Date format of the response timestamp
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * {@link Bundle} key for surveyId field
     */
    public static final String RESPONSE_KEY_SURVEY_ID= "surveyId";
    /**
     * {@link Bundle} key for responseUri field
     */
    public static final String RESPONSE_KEY_RESPONSE_URI = "responseUri";
    /**
     * {@link Bundle} key for responseId field
     */
    public static final String RESPONSE_KEY_RESPONSE_ID = "responseId";
    /**
     * {@link Bundle} key for correlationId field
     */
    public static final String RESPONSE_KEY_CORRELATION_ID = "correlationId";
    /**
     * {@link Bundle} key for isPartial field
     */
    public static final String RESPONSE_KEY_IS_PARTIAL = "isPartial";
    /**
     * {@link Bundle} key for result json
     */
    public static final String RESPONSE_KEY_JSON = "json";
    /**
     * Submit status for a response provided by the user (submit or auto submit rule)
     */
    public static final String SUBMIT_STATUS_ACKNOWLEDGED = "ack";
    /**
     * Submit status for an automatically generated response
     */
    public static final String SUBMIT_STATUS_AUTO = "auto";

    // cached android context
    private final Context mContext;

    // cached display metrics
    private final DisplayMetrics mDisplayMetrics;

    // cached parent layout to which add survey content
    private ViewGroup mParentViewGroup;

    // cached UI views
    private final View mBtnSubmit;

    //(maintain the _id of the views)
    private int mNextViewId = 1000;

    // cached input method manager
    private final InputMethodManager mInputMethodManager;

    // correlation ID given by the caller (may be empty)
    private final String mCorrelationId;

    // always present (generated when empty response ID given)
    private final String mResponseId;

    /**
     * Cast from the given views in the constructor, so the caller must pass Button instances.
     * updateNavigation drives their visibility and validatePageState drives their enabled state.
     */
    private final Button mBtnBack;
    private final Button mBtnNext;

    /**
     * Constructed with this instance, which implements the text, click, touch, item and rating
     * callbacks. Each of those callbacks routes to onQuestionInteraction or
     * submitInteractionCallback.
     */
    private final QuestionUiHelper mQuestionUiHelper;

    // to store survey responses for submission
    private final AdStorageHelper mAdStorageHelper;

    // cached subscriberId needed
    private final String mSubscriberId;

    // cached survey related to this UI construction
    private final SurveyTheme mSurveyTheme;
    // callback to survey framework
    private final SurveyUiListener mListener;
    /**
     * Bound to the main looper, so the debounced interaction runnable always runs on the UI
     * thread, where it reads and changes views.
     */
    private final Handler mHandler;
    /**
     * Built once in the constructor. The same instance is posted and removed each time, which lets
     * removeCallbacks cancel a pending run.
     */
    private final Runnable mUserInteractionRunnable;

    // dealing with skip/display and required logic
    private final SurveyUiRuleHelper mSurveyUiRuleHelper = new SurveyUiRuleHelper();

    /**
     * mResponseUri and mSurveyId are filled from the parsed definition. They stay null when
     * parsing fails or the survey has no pages, and are then written as null into the response
     * bundle.
     */
    private String mResponseUri;
    private String mSurveyId;

    /**
     * Language of the parsed definition, copied into every SurveyResponse built by
     * generateResponseFromUi.
     */
    private String mLanguage;

    /**
     * Maps question id to its UI data and is filled by generatePages. If two questions share an
     * id, only the later one stays in this map, while the per-page lists still hold both.
     */
    private HashMap<String, QuestionUi.UiData> mUiDatasByQuestionId;

    /**
     * One list per survey page, in page order. The list index matches the ViewPager position and
     * the index into mRemoveFocusViews.
     */
    private ArrayList<ArrayList<QuestionUi.UiData>> mUiDatasByPageIndex;
    /**
     * Rules from the definition. evaluateRules fills mRuleResults in place, keyed by rule id, and
     * getRuleResultSnapshot reads a missing entry as false.
     */
    private ArrayList<SurveyRule> mRules;
    private HashMap<String, Boolean> mRuleResults = new HashMap<String, Boolean>();

    // this one is optional
    private String mAutosubmitRule = null;
    /**
     * Stays null when parsing fails. updateNavigation, onClick, onBackPressed, validatePageState,
     * removeFocus and closeIme all dereference it, so they depend on a successful parse.
     */
    private ViewPager mViewPager;
    /**
     * One focusable LinearLayout per page. Requesting focus on the current page's layout pulls
     * focus away from any text field on that page.
     */
    private View[] mRemoveFocusViews;
    /**
     * Set once addSurveyUi has attached the pager. Until then, onQuestionInteraction ignores
     * events, so callbacks raised while the views are built do not schedule validation.
     */
    private boolean mIsUiAdded;
    /**
     * Becomes true the first time the debounced runnable runs, and stays true. didUserInteract
     * reports it.
     */
    private boolean mDidUserInteract = false;
    // flags whether to create font spans from the survey font assets
    private static boolean mIsFontChecked = false;
    private static boolean mIsFontSpanUsed = false;
    private static Typeface mTypeFaceNormal = null;
    private static Typeface mTypeFaceBold = null;
    /**
     * Root view built by convertJsonToUi: the ViewPager, or null when the definition could not be
     * turned into pages.
     */
    private final ViewGroup mViewGroup;

    /**
     * The order of assignments matters. mListener, mParentViewGroup, mQuestionUiHelper and the
     * buttons must be set before convertJsonToUi runs, because parsing calls onSetSurveyTitle and
     * onShowPageNavigationBar, adds each page to the parent group, builds the question views and
     * finally validates nothing until interaction.
     */
    public SurveyUiHelper(final Context context, LayoutInflater layoutInflater,
                           final DisplayMetrics displayMetrics, SurveyUiListener listener,
                           ViewGroup parentGroup, View btnBack, View btnNext, View btnSubmit,
                           Reader jsonReader, SurveyTheme surveyTheme,
                           String correlationId, String responseId) {
        mContext = context;
        mDisplayMetrics = displayMetrics;
        mListener = listener;
        mParentViewGroup = parentGroup;

        mBtnBack = (Button) btnBack;
        mBtnNext = (Button) btnNext;
        mBtnSubmit = btnSubmit;
        mCorrelationId = correlationId;
        // A null or empty id is replaced by a random UUID string, so every response carries a
        // response id. That id also serves as the correlation id when the caller gave none.
        mResponseId = checkOrCreateResponseId(responseId);
        mSurveyTheme = surveyTheme;

        mQuestionUiHelper = new QuestionUiHelper(context, layoutInflater, this);
        mAdStorageHelper = AdStorageHelper.getInstance();

        // The subscriber id is read once here and used only in the bundle sent to the host
        // application after an acknowledged submission.
        final SubscriberSettingsDao subscriberSettingsDao = new SubscriberSettingsDao(context);
        mSubscriberId = subscriberSettingsDao.getSubscriberId();

        mHandler = new Handler(Looper.getMainLooper());
        mUserInteractionRunnable = createUserInteractionRunnable();

        // input method manager
        final Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Used only by closeIme to hide the soft keyboard.
        mInputMethodManager = (InputMethodManager) service;

        // All three buttons share onClick, which tells them apart by object identity.
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // build the survey UI from the JSON definition
        mViewGroup = convertJsonToUi(jsonReader);
    }

    /**
     * Should be called before anything else with this class. Initialization of the static globals
     * @param context
     */
    public static void init(Context context) {
        // Only the first call loads the font assets. Later calls, even with another context,
        // change nothing.
        if (!mIsFontChecked) {
            mIsFontChecked = true;
            final Typeface normalTypeFace = createTypeFace(context, SURVEY_FONT_NORMAL_TTF);
            final Typeface boldTypeFace = createTypeFace(context, SURVEY_FONT_BOLD_TTF);
            // The survey font is used when at least one of the two assets loads.
            mIsFontSpanUsed = normalTypeFace != null
                || boldTypeFace != null;
            if (mIsFontSpanUsed) {
                // If one face is missing, the other stands in for it. For example, if only
                // SurveyFontBold.ttf loads, both normal and bold text use the bold face.
                mTypeFaceNormal = normalTypeFace != null ?
                        normalTypeFace : boldTypeFace;
                mTypeFaceBold = boldTypeFace != null ?
                        boldTypeFace : normalTypeFace;
            }
        }
    }
    /**
     * Loads a typeface from the application's assets. It returns null when loading throws, for
     * example because the asset file is absent, after logging the exception in debuggable builds.
     */
    private static Typeface createTypeFace(Context context, String typeFaceName) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    typeFaceName);
        } catch (Exception e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        return typeface;
    }
    private static final String SURVEY_FONT_NORMAL_TTF = "SurveyFontNormal.ttf";
    private static final String SURVEY_FONT_BOLD_TTF = "SurveyFontBold.ttf";
    /**
     * Creates the span with the survey font
     * @param isBold whether normal/bold style
     * @return null (if unneeded) / object
     */
    public static FontSpan getFontSpan(boolean isBold) {
        // Returns null when no survey font was loaded, so callers must check for null.
        // getSpannedText checks the flag itself and so never attaches a null span.
        return mIsFontSpanUsed ? new FontSpan(isBold ? mTypeFaceBold : mTypeFaceNormal) : null;
    }
    /**
     * Returns the survey typeface
     * @param isBold whether normal/bold style
     * @return null (if unneeded) / object
     */
    public static Typeface getTypeface(boolean isBold) {
        // Returns the bold or the normal face when the survey font is in use, and null otherwise.
        return mIsFontSpanUsed ? isBold ? mTypeFaceBold : mTypeFaceNormal : null;
    }
    /**
     * Creates text spanned with the survey font
     * @param text to translate
     * @param isBold whether normal/bold style
     * @return spanned text to directly set
     */
    public static CharSequence getSpannedText(CharSequence text, boolean isBold) {
        final CharSequence result;
        // Null or empty text, or no survey font, returns the input unchanged. Otherwise the span
        // covers the whole text, and the exclusive-exclusive flag keeps text inserted later at
        // either edge from taking the font.
        if (!TextUtils.isEmpty(text) && mIsFontSpanUsed) {
            final SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(getFontSpan(isBold), 0, spannableString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = spannableString;
        } else {
            result = text;
        }
        return result;
    }

    private String checkOrCreateResponseId(String responseId) {
        return TextUtils.isEmpty(responseId) ? generateResponseId() : responseId;
    }

    private String generateResponseId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Debounce delay. Each new event within 200 ms cancels the pending run and restarts the timer,
     * so a burst of keystrokes leads to a single validation 200 ms after the last one.
     */
    private static final long INTERACTION_TIMEOUT_MS = 200L;
    /**
     * In the runnable, validatePageState runs first so that mRuleResults holds the current answers
     * before the autosubmit rule is checked. The auto-submit needs only a non-empty rule id whose
     * latest result is true; it does not depend on whether the page is valid. The pending callback
     * is removed before submitting, so no other queued run follows this submission.
     */
    private Runnable createUserInteractionRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                log("User interaction");
                validatePageState();
                mDidUserInteract = true;
                mListener.onSurveyUserInteraction();
                if (!TextUtils.isEmpty(mAutosubmitRule) &&
                        getRuleResultSnapshot(mAutosubmitRule)) {
                    removeInteractionCallback();
                    submitResponse(SUBMIT_STATUS_ACKNOWLEDGED);
                    mListener.onSurveySubmitClicked();
                }
            }
        };
    }

    /**
     * Adds the generated UI to the parent layout
     * @return layout that has been added (or null)
     */
    public ViewGroup addSurveyUi() {
        // Without a built view or a parent group, nothing is themed or attached, mIsUiAdded stays
        // false and null is returned.
        if (mViewGroup != null && mParentViewGroup != null) {
            setupSurveyUiButtonsTheme();
            mParentViewGroup.addView(mViewGroup);
            // the buttons come from the layout, apply the survey font to them as well
            setButtonFont(mBtnBack);
            setButtonFont(mBtnNext);
            setButtonFont(mBtnSubmit);
            // From here on, onQuestionInteraction schedules validation.
            mIsUiAdded = true;
        }
        return mViewGroup;
    }

    public boolean isUiAdded() {
        return mIsUiAdded;
    }

    /**
     * Expects the next and back backgrounds to be LayerDrawables whose layers, found by resource
     * id, are StateListDrawables, and expects the submit background to be a StateListDrawable.
     * Child 0 of each is treated as the disabled state and child 1 as the enabled state. Each
     * theme value is applied only when non-null; otherwise the resource's own look stays.
     */
    private void setupSurveyUiButtonsTheme() {
        if (mSurveyTheme != null) {
            // next btn
            LayerDrawable nextBtnLayerDrawable = (LayerDrawable) mBtnNext.getBackground();

            StateListDrawable backgroundStateDrawable = (StateListDrawable) nextBtnLayerDrawable.findDrawableByLayerId(R.id.background_next);
            GradientDrawable[] backgroundDrawables = getGradientDrawableArrayFromViewBackground(backgroundStateDrawable);

            GradientDrawable disabledBackgroundGradient = backgroundDrawables[0];
            GradientDrawable enabledBackgroundGradient = backgroundDrawables[1];

            StateListDrawable chevronStateDrawable = (StateListDrawable) nextBtnLayerDrawable.findDrawableByLayerId(R.id.chevron_next);
            Drawable[] chevronDrawables = getDrawableArrayFromViewBackground(chevronStateDrawable);

            Drawable disabledChevronDrawable = chevronDrawables[0];
            Drawable enabledChevronDrawable = chevronDrawables[1];

            // back btn
            LayerDrawable prevBtnLayerDrawable = (LayerDrawable) mBtnBack.getBackground();

            backgroundStateDrawable = (StateListDrawable) prevBtnLayerDrawable.findDrawableByLayerId(R.id.background_back);
            backgroundDrawables = getGradientDrawableArrayFromViewBackground(backgroundStateDrawable);

            GradientDrawable disabledBackGradientProgress = backgroundDrawables[0];
            GradientDrawable enabledBackgroundGradientProgress = backgroundDrawables[1];

            chevronStateDrawable = (StateListDrawable) prevBtnLayerDrawable.findDrawableByLayerId(R.id.chevron_back);
            chevronDrawables = getDrawableArrayFromViewBackground(chevronStateDrawable);

            Drawable disabledChevronDrawableProgress = chevronDrawables[0];
            Drawable enabledChevronDrawableProgress = chevronDrawables[1];


            // submit btn
            backgroundStateDrawable = (StateListDrawable) mBtnSubmit.getBackground();
            backgroundDrawables = getGradientDrawableArrayFromViewBackground(backgroundStateDrawable);

            GradientDrawable disabledBackgroundGradientSubmit = backgroundDrawables[0];
            GradientDrawable enabledBackgroundGradientSubmit = backgroundDrawables[1];

            if (mSurveyTheme.next_button_enabled_icon_color != null)
                enabledChevronDrawable.setColorFilter(SurveyTheme.getColor(mSurveyTheme.next_button_enabled_icon_color), PorterDuff.Mode.SRC_IN);
            if (mSurveyTheme.next_button_disabled_icon_color != null)
                disabledChevronDrawable.setColorFilter(SurveyTheme.getColor(mSurveyTheme.next_button_disabled_icon_color), PorterDuff.Mode.SRC_IN);
            if (mSurveyTheme.prev_button_enabled_icon_color != null)
                enabledChevronDrawableProgress.setColorFilter(SurveyTheme.getColor(mSurveyTheme.prev_button_enabled_icon_color), PorterDuff.Mode.SRC_IN);
            if (mSurveyTheme.prev_button_disabled_icon_color != null)
                disabledChevronDrawableProgress.setColorFilter(SurveyTheme.getColor(mSurveyTheme.prev_button_disabled_icon_color), PorterDuff.Mode.SRC_IN);

            if (mSurveyTheme.next_button_corners != null) {
                float cornerRadius = SurveyTheme.getPixelDimension(mSurveyTheme.next_button_corners, getDisplayMetrics());
                disabledBackgroundGradient.setCornerRadius(cornerRadius);
                enabledBackgroundGradient.setCornerRadius(cornerRadius);
            }
            if (mSurveyTheme.prev_button_corners != null) {
                float cornerRadius = SurveyTheme.getPixelDimension(mSurveyTheme.prev_button_corners, getDisplayMetrics());
                disabledBackGradientProgress.setCornerRadius(cornerRadius);
                enabledBackgroundGradientProgress.setCornerRadius(cornerRadius);
            }

            if (mSurveyTheme.next_button_disabled_background_color != null) {
                disabledBackgroundGradient.setColor(SurveyTheme.getColor(mSurveyTheme.next_button_disabled_background_color));
            }
            if (mSurveyTheme.next_button_enabled_background_color != null) {
                enabledBackgroundGradient.setColor(SurveyTheme.getColor(mSurveyTheme.next_button_enabled_background_color));
            }

            // A stroke is drawn only when both the outline colour and the stroke size are set;
            // either one alone is ignored.
            if (mSurveyTheme.next_button_outline_color != null && mSurveyTheme.next_button_stroke_size != null) {
                disabledBackgroundGradient.setStroke(SurveyTheme.getPixelDimension(mSurveyTheme.next_button_stroke_size, getDisplayMetrics()), SurveyTheme.getColor(mSurveyTheme.next_button_outline_color));
                enabledBackgroundGradient.setStroke(SurveyTheme.getPixelDimension(mSurveyTheme.next_button_stroke_size, getDisplayMetrics()), SurveyTheme.getColor(mSurveyTheme.next_button_outline_color));
            }


            if (mSurveyTheme.prev_button_disabled_background_color != null) {
                disabledBackGradientProgress.setColor(SurveyTheme.getColor(mSurveyTheme.prev_button_disabled_background_color));
            }
            if (mSurveyTheme.prev_button_enabled_background_color != null) {
                enabledBackgroundGradientProgress.setColor(SurveyTheme.getColor(mSurveyTheme.prev_button_enabled_background_color));
            }

            if (mSurveyTheme.prev_button_stroke_size != null && mSurveyTheme.prev_button_outline_color != null) {
                disabledBackGradientProgress.setStroke(SurveyTheme.getPixelDimension(mSurveyTheme.prev_button_stroke_size, getDisplayMetrics()), SurveyTheme.getColor(mSurveyTheme.prev_button_outline_color));
                enabledBackgroundGradientProgress.setStroke(SurveyTheme.getPixelDimension(mSurveyTheme.prev_button_stroke_size, getDisplayMetrics()), SurveyTheme.getColor(mSurveyTheme.prev_button_outline_color));
            }


            if (mSurveyTheme.submit_button_disabled_background_color != null) {
                disabledBackgroundGradientSubmit.setColor(SurveyTheme.getColor(mSurveyTheme.submit_button_disabled_background_color));
            }

            if (mSurveyTheme.submit_button_enabled_background_color != null) {
                enabledBackgroundGradientSubmit.setColor(SurveyTheme.getColor(mSurveyTheme.submit_button_enabled_background_color));
            }

            if (mSurveyTheme.submit_button_outline_color != null) {
                // The submit button's stroke width comes from a dimension resource rather than the
                // theme. It is truncated to whole pixels by the int cast.
                int stroke_size = (int) mContext.getResources().getDimension(R.dimen.callator_survey_submit_button_stroke_size);
                disabledBackgroundGradientSubmit.setStroke(stroke_size, SurveyTheme.getColor(mSurveyTheme.submit_button_outline_color));
                enabledBackgroundGradientSubmit.setStroke(stroke_size, SurveyTheme.getColor(mSurveyTheme.submit_button_outline_color));
            }

            if (mSurveyTheme.submit_button_corners != null) {
                float cornerRadius = SurveyTheme.getPixelDimension(mSurveyTheme.submit_button_corners, getDisplayMetrics());
                disabledBackgroundGradientSubmit.setCornerRadius(cornerRadius);
                enabledBackgroundGradientSubmit.setCornerRadius(cornerRadius);
            }

            if (mSurveyTheme.submit_button_text_color != null) {
                Button btn_submit = (Button) mBtnSubmit;
                btn_submit.setTextColor(SurveyTheme.getColor(mSurveyTheme.submit_button_text_color));
            }

            if (mSurveyTheme.submit_button_min_width != null) {
                int minWidth = SurveyTheme.getPixelDimension(mSurveyTheme.submit_button_min_width, getDisplayMetrics());
                mBtnSubmit.setMinimumWidth(minWidth);
            }
            if (mSurveyTheme.survey_submit != null) {
                TextView btnText = (TextView) mBtnSubmit;
                btnText.setText(mSurveyTheme.survey_submit);
            }
        }

    }

    /**
     * Reads the children from the container's constant state and returns the first two in
     * declaration order. A drawable with fewer than two children makes the indexing throw.
     */
    private Drawable[] getDrawableArrayFromViewBackground(StateListDrawable view) {
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) view.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();
        Drawable[] drawables = new Drawable[]{children[0], children[1]};
        return drawables;
    }

    /**
     * Same as getDrawableArrayFromViewBackground, but casts both children to GradientDrawable, so
     * the states must be shape drawables.
     */
    private GradientDrawable[] getGradientDrawableArrayFromViewBackground(StateListDrawable view) {
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) view.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();
        GradientDrawable[] drawables = new GradientDrawable[]{(GradientDrawable) children[0], (GradientDrawable) children[1]};
        return drawables;
    }

    /**
     * Applies the survey font only when it is in use and the view shows text. Text that is already
     * Spannable is left alone, so a second call does not re-wrap styled text.
     */
    private void setButtonFont(View view) {
        if (mIsFontSpanUsed && view instanceof TextView) {
            TextView btn = (TextView) view;
            final CharSequence action = btn.getText();
            if (!(action instanceof Spannable)) {
                btn.setText(getSpannedText(action, false));
            }
        }
    }

    /**
     * Uses the pager's child count as the page count. With three pages, position 0 shows only
     * next, position 1 shows back and next, and position 2 shows back and submit. It then
     * revalidates so the enabled state matches the new page.
     */
    void updateNavigation() {
        boolean isFirstViewShowing = mViewPager.getCurrentItem() > 0;
        boolean isLastViewShowing = mViewPager.getCurrentItem() < (mViewPager.getChildCount() - 1);

        mBtnBack.setVisibility(isFirstViewShowing ? View.VISIBLE : View.INVISIBLE);
        mBtnNext.setVisibility(isLastViewShowing ? View.VISIBLE : View.INVISIBLE);
        mBtnSubmit.setVisibility(isLastViewShowing ? View.INVISIBLE : View.VISIBLE);
        validatePageState();
    }

    /**
     * Any exception while parsing or building pages, such as malformed JSON, is logged and leaves
     * the result null. Language, id, URI, rules and the autosubmit rule are stored only after the
     * pager is built, so a failure leaves them null too.
     */
    private ViewGroup convertJsonToUi(Reader jsonReader) {
        ViewGroup view = null;
        log("convertJsonToUi()");
        try {
            final Gson gson = new Gson();
            final SurveyDef surveyDef = gson.fromJson(jsonReader, SurveyDef.class);
            if (surveyDef == null || !surveyDef.hasPages()) {
                log("convertJsonToUi: No pages in survey");
            } else {
                // The title is passed on with the bold survey font when one is loaded.
                final CharSequence title = getSpannedText(surveyDef.title, true);
                mListener.onSetSurveyTitle(title);
                ViewGroup[] pages = generatePages(surveyDef);
                // switching the navigation depends on whether there are some views at all
                mListener.onShowPageNavigationBar(pages != null && pages.length >= 1);
                mViewPager = generateViewPager(surveyDef, pages);
                view = mViewPager;
                mLanguage = surveyDef.language;
                mSurveyId = surveyDef.id;
                mResponseUri = surveyDef.getResponseUri();
                mRules = surveyDef.rules;
                mAutosubmitRule = surveyDef.options != null ?
                        surveyDef.options.autoSubmitRule : null;
            }
        } catch (Exception e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        return view;
    }

    /**
     * Setting the offscreen limit to the page count keeps every page instantiated, so answers on
     * pages not currently shown stay in their views for validation and submission.
     */
    private ViewPager generateViewPager(SurveyDef def, ViewGroup[] pages) {
        final ViewPager pager = new SurveyViewPager(mContext);
        pager.setId(generateViewId());
        pager.setAdapter(new SurveyPagerAdapter(mContext, pages, this));
        pager.setOffscreenPageLimit(pages.length);
        return pager;
    }

    /**
     * Every question on every page is laid out as separator, title, then question view. The
     * separator and title are recorded as the question's related views. The running number handed
     * to createTitle starts at 0 across all pages; setQuestionUiTitleNumberOnAllPages later
     * renumbers the visible questions from 1.
     */
    private ViewGroup[] generatePages(SurveyDef def) {
        final ViewGroup[] pages = new ViewGroup[def.pages.size()];
        mUiDatasByPageIndex = new ArrayList<ArrayList<QuestionUi.UiData>>();
        mUiDatasByQuestionId = new HashMap<String, QuestionUi.UiData>();
        mRemoveFocusViews = new View[def.pages.size()];
        int titleNumber = 0;
        for (int p = 0; p < pages.length; p++) {
            ArrayList<QuestionUi.UiData> pageUiDatas = new ArrayList<QuestionUi.UiData>();
            ScrollView scroll = new ScrollView(mContext);
            scroll.setId(generateViewId());
            // The page's scroll view and its inner layout both report touches to onTouch, which
            // clears focus and schedules validation.
            scroll.setOnTouchListener(this);

            LinearLayout layout = new LinearLayout(mContext);
            layout.setId(generateViewId());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setOnTouchListener(this);
            SurveyPage page = def.pages.get(p);

            ViewGroup titleViewGroup;
            View questionSeparator;

            QuestionUi.UiData data;
            int questionCount = page.questions.size();
            for (int i = 0; i < questionCount; i++) {
                SurveyQuestion question = page.questions.get(i);

                questionSeparator = mQuestionUiHelper.createQuestionSeparator(layout);
                layout.addView(questionSeparator);

                titleViewGroup = (ViewGroup) mQuestionUiHelper.createTitle(question, titleNumber, layout);
                layout.addView(titleViewGroup);

                data = mQuestionUiHelper.createQuestion(question, layout);
                data.setRelatedViews(new View[]{questionSeparator, titleViewGroup});
                data.setTitleViewGroup(titleViewGroup);
                pageUiDatas.add(data);
                mUiDatasByQuestionId.put(question.id, data);
                layout.addView(data.getView());

                titleNumber++;
            }

            scroll.addView(layout);
            // Making the page layout clickable and focusable in touch mode lets removeFocus move
            // focus onto it, away from text fields.
            layout.setClickable(true);
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
            mRemoveFocusViews[p] = layout;
            pages[p] = scroll;
            mUiDatasByPageIndex.add(pageUiDatas);
            // Each page is also added to the parent group here, before addSurveyUi adds the pager
            // itself.
            mParentViewGroup.addView(pages[p]);
        }
        return pages;
    }

    /**
     * Ids count up from 1000 per instance, one for each generated pager, scroll view and layout.
     * Two helper instances hand out the same ids.
     */
    public int generateViewId() {
        return mNextViewId++;
    }

    /**
     * Back moves one page back without validating. Next moves forward only if the current page is
     * valid. Any other view is a question control: it clears focus and schedules validation
     * through onQuestionInteraction.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            submitInteractionCallback();
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            closeIme();
        } else if (v == mBtnNext) {
            submitInteractionCallback();
            // only move on when the current page is valid
            if (validatePageState()) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
            closeIme();
        } else if (v == mBtnSubmit) {
            // Cancels a pending debounced run first. Otherwise that run could fire after this
            // manual submit and, if the autosubmit rule holds, submit a second time.
            removeInteractionCallback();
            if (validatePageState()) {
                submitResponse(SUBMIT_STATUS_ACKNOWLEDGED);
                mListener.onSurveySubmitClicked();
            }
        } else {
            removeFocus();
            onQuestionInteraction();
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the pager.
     */
    private void closeIme() {
        mInputMethodManager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
    }

    /**
     * Steps back one page and returns true when past the first page. On the first page it returns
     * false, so the caller can handle the back press itself.
     */
    public boolean onBackPressed() {
        boolean isFirstViewShowing = mViewPager.getCurrentItem() > 0;
        if (isFirstViewShowing) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
        return isFirstViewShowing;
    }

    /**
     * Handling state changes e.g. rotation
     * @return bundle with current state
     */
    Parcelable saveState() {
        return null;
    }

    /**
     * Handling state changes e.g. rotation
     */
    void restoreState(Parcelable state, ClassLoader loader) {

    }

    // helper log method with the class TAG
    public void log(String message) {
        Logger2.debug(TAG, message);
    }

    /**
     * Only schedules validation once the UI has been attached by addSurveyUi.
     */
    private void onQuestionInteraction() {
        if (mIsUiAdded) {
            log("onQuestionInteraction()");
            submitInteractionCallback();
        }
    }

    /**
     * Removing before posting keeps at most one pending run, which restarts the 200 ms delay on
     * every event.
     */
    private void submitInteractionCallback() {
        removeInteractionCallback();
        mHandler.postDelayed(mUserInteractionRunnable, INTERACTION_TIMEOUT_MS);
    }

    private void removeInteractionCallback() {
        mHandler.removeCallbacks(mUserInteractionRunnable);
    }

    /**
     * Rules are evaluated first, then visibility is updated, then visible questions are
     * renumbered, because numbering depends on visibility. Only the current page's questions
     * decide validity. For example, a page with two required questions, one answered and the other
     * hidden by its display rule, is valid. Next and submit are both enabled or disabled by the
     * same result.
     */
    private boolean validatePageState() {
        boolean valid = true;
        mSurveyUiRuleHelper.evaluateRules(mRules, mUiDatasByQuestionId, mRuleResults);
        setQuestionUiVisibilityOnAllPages();
        setQuestionUiTitleNumberOnAllPages();
        for (QuestionUi.UiData data : mUiDatasByPageIndex
                .get(mViewPager.getCurrentItem())) {
            // A required question that is hidden by its display rule does not make the page
            // invalid, because it can never be answered.
            if (isQuestionRequiredCurrently(data) &&
                    data.isVisible() && !data.hasValidSelection(true)) {
                valid = false;
                data.highlight(mContext, mSurveyTheme);
            } else { // states can have flipped since the last validation
                data.removeHighlight(mContext, mSurveyTheme);
            }
        }
        mBtnNext.setEnabled(valid);
        mBtnSubmit.setEnabled(valid);
        return valid;
    }

    /**
     * Questions without a display rule keep their current visibility. For questions with one, the
     * result read from getRuleResultSnapshot is never null, so a rule with no recorded result
     * hides the question.
     */
    private void setQuestionUiVisibilityOnAllPages() {
        for (QuestionUi.UiData data : mUiDatasByQuestionId.values()) {
            final String ruleId = data.getDisplayRuleId();
            if (ruleId != null) { // otherwise preserve current state (or default visibility)
                final Boolean ruleResult = getRuleResultSnapshot(ruleId);
                data.setVisibility(ruleResult == null ? true : ruleResult);
            }
        }
    }

    /**
     * Numbers visible questions from 1 across all pages in page order. For example, with A visible
     * and B hidden on page 1 and C visible on page 2, A gets 1 and C gets 2.
     */
    private void setQuestionUiTitleNumberOnAllPages() {
        int visibleTitleNumber = 1;
        for (ArrayList<QuestionUi.UiData> groupUiDatas : mUiDatasByPageIndex) {
            for (QuestionUi.UiData data : groupUiDatas) {
                if (data.isVisible()) {
                    data.setTitleNumber(visibleTitleNumber);
                    visibleTitleNumber++;
                }
            }
        }
    }

    /**
     * Spinner selection, clearing the selection and list item clicks are all handled the same way:
     * clear focus, then schedule validation once the UI is attached.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinnerAdapter, View view, int i, long l) {
        removeFocus();
        onQuestionInteraction();
    }

    @Override
    public void onNothingSelected(AdapterView<?> spinnerAdapter) {
        removeFocus();
        onQuestionInteraction();
    }

    @Override
    public void onItemClick(AdapterView<?> view, View view2, int i, long l) {
        removeFocus();
        onQuestionInteraction();
    }

    /**
     * Unlike the other callbacks, this schedules validation even before the UI is attached. It
     * returns false so the touched view still handles the event itself.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        removeFocus();
        submitInteractionCallback();
        return false;
    }

    /**
     * Moves focus to the current page's layout. This requires the pager to exist and the page
     * index to be within mRemoveFocusViews.
     */
    private void removeFocus() {
        mRemoveFocusViews[mViewPager.getCurrentItem()].requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit restarts the debounce, so validation runs only after typing pauses for 200
        // ms.
        onQuestionInteraction();
    }

    /**
     * Public entry for progress-style controls. It clears focus and schedules validation.
     */
    public void onProgressChanged() {
        removeFocus();
        onQuestionInteraction();
    }

    /**
     * The stored correlation id is the caller's one when non-empty, and otherwise the response id.
     * For example, with correlationId "" and a generated id X, the bundle holds X under both keys.
     * Nothing is stored when no visible question has an answer, and the host application is
     * notified only for acknowledged submissions.
     */
    public void submitResponse(String submitStatus) {
        final Bundle bundleToBePutInStorage = new Bundle();
        bundleToBePutInStorage.putString(RESPONSE_KEY_SURVEY_ID, mSurveyId);
        bundleToBePutInStorage.putString(RESPONSE_KEY_RESPONSE_URI, mResponseUri);
        bundleToBePutInStorage.putString(RESPONSE_KEY_RESPONSE_ID, mResponseId);
        final boolean isCorrelationIdValidForResponse = !TextUtils.isEmpty(mCorrelationId);
        final String correlationIdToBeUsedToSearchResponseInServer = isCorrelationIdValidForResponse ?
                mCorrelationId : mResponseId;
        bundleToBePutInStorage.putString(RESPONSE_KEY_CORRELATION_ID,
                correlationIdToBeUsedToSearchResponseInServer);
        // Fills isPartial and json into the bundle only when at least one answer exists; the
        // boolean result gates the rest of the submission.
        final boolean hasGeneratedResponse = generateResponseFromUi(bundleToBePutInStorage,
                submitStatus, DeviceIds.getBlankId());
        if (hasGeneratedResponse) {
            log(String.format("Submitting response (responseId: %s, corrId: %s)", mResponseId,
                    mCorrelationId));
            // The flag tells the queue whether a caller-supplied correlation id exists, which
            // decides whether call information is fetched.
            submitResponseToSubmissionQueue(bundleToBePutInStorage, isCorrelationIdValidForResponse);
            if (SUBMIT_STATUS_ACKNOWLEDGED.equals(submitStatus)) {
                notifyHostAppAboutSubmission(
                        bundleToBePutInStorage.getString(RESPONSE_KEY_CORRELATION_ID));
            }
        } else {
            log("No response was given to any question => Skipping submission");
        }
    }

    /**
     * Does nothing when no host application is registered. The correlation id passed in is the
     * same value stored with the response.
     */
    private void notifyHostAppAboutSubmission(String correlationId) {
        final HostApplication hostApplication = CallatorService.getHostApplication();
        if (hostApplication != null) {
            // distributing data to the SDK client app is done via data bundle
            final Bundle dataBundle = new Bundle();
            dataBundle.putString("m-subs-id", mSubscriberId);
            dataBundle.putString("s-corr-id", correlationId);
            dataBundle.putString("s-inst-id", mSurveyId);
            hostApplication.onCallatorEvent(HostApplication.CallatorEvent.SURVEY_SUBMITTED, dataBundle);
        }
    }

    /**
     * Walks every question on every page. A currently required question that is hidden or lacks a
     * valid selection makes the response partial and is left out. A visible question is included
     * only if it produced an answer, and hidden optional questions are dropped. For example, with
     * required Q1 answered, required Q2 hidden and optional Q3 blank, only Q1 is included,
     * isPartial is true and the method returns true.
     */
    private boolean generateResponseFromUi(Bundle uiDataResultsBundle, String submitStatus,
                                           String lifetimeId) {
        final String dateString = getCurrentDateString();
        final SurveyResponse response = new SurveyResponse(dateString,
                TimeZone.getDefault().getID(), mLanguage, submitStatus, lifetimeId);
        SurveyResponseQuestion responseQuestion;
        boolean hasAnswerToAnyQuestion = false;
        boolean hasAnsweredAllShownAndRequiredQuestions = true;
        for (ArrayList<QuestionUi.UiData> groupUiDatas : mUiDatasByPageIndex) {
            for (QuestionUi.UiData data : groupUiDatas) {
                final SurveyQuestion question = data.getQuestion();
                log(String.format("Processing answer for %s (id: %s)", question.title,
                        question.id));
                final boolean isCurrentlyRequiredQuesiton =
                        isQuestionRequiredCurrently(data);
                final boolean noAnswerToMandatoryQuestion = isCurrentlyRequiredQuesiton &&
                        (!data.isVisible() ||!data.hasValidSelection(true));
                if (noAnswerToMandatoryQuestion) {
                    log("No answer given for required question (or not visible) => partial response");
                    hasAnsweredAllShownAndRequiredQuestions = false;
                } else {
                    if (data.isVisible()) {
                        responseQuestion = new SurveyResponseQuestion(question.id);
                        data.addAnswersIfAny(responseQuestion);
                        if (responseQuestion.isAnswered()) {
                            log(String.format("Adding response for %s question",
                                    isCurrentlyRequiredQuesiton ? "required" : "optional"));
                            response.addQuestion(responseQuestion);
                            hasAnswerToAnyQuestion = true;
                        } else {
                            log(String.format("No answer given for %s question",
                                    isCurrentlyRequiredQuesiton ? "required" : "optional"));
                        }
                    } else {
                        log("Invisible optional question - omitting from the results");
                    }
                }
            }
        }
        // in case there is some response generated, we add also static content
        if (hasAnswerToAnyQuestion) {
            // Listener-supplied attributes are attached only to acknowledged responses, and only
            // when the map is non-null and non-empty.
            if (SUBMIT_STATUS_ACKNOWLEDGED.equals(submitStatus)) {
                final Map<String, Object> dynamicAttributesMap =
                        mListener.onSupplySurveySubmissionAttributes();
                if (dynamicAttributesMap != null && !dynamicAttributesMap.isEmpty()) {
                    response.setAttributes(dynamicAttributesMap);
                }
            }
            uiDataResultsBundle.putBoolean(RESPONSE_KEY_IS_PARTIAL,
                    !hasAnsweredAllShownAndRequiredQuestions);
            final Gson gson = new Gson();
            final String json = gson.toJson(response);
            uiDataResultsBundle.putString(RESPONSE_KEY_JSON, json);
            log("Response JSON:");
            log(json);
        }
        return hasAnswerToAnyQuestion;
    }

    /**
     * A required override of true wins. Otherwise a referenced required rule decides, and a rule
     * with no recorded result counts as false. The required flag is used only when no rule id is
     * given. For example, a question flagged as required that references a rule evaluated false is
     * not required.
     */
    private boolean isQuestionRequiredCurrently(QuestionUi.UiData data) {
        boolean isCurrentlyRequiredQuesiton = data.getRequiredOverride(data);
        if (!isCurrentlyRequiredQuesiton) {
            final String requiredRuleId = data.getRequiredRuleId();
            final boolean hasReferencedRule = !TextUtils.isEmpty(requiredRuleId);
            final Boolean ruleResultSnapshot = hasReferencedRule ?
                    getRuleResultSnapshot(requiredRuleId) : null;
            isCurrentlyRequiredQuesiton = ruleResultSnapshot == null ? data.isRequiredByFlag() :
                    ruleResultSnapshot;
        }
        return isCurrentlyRequiredQuesiton;
    }

    /**
     * A missing result and a false result both read as false.
     */
    private boolean getRuleResultSnapshot(String ruleId) {
        return Boolean.TRUE.equals(mRuleResults.get(ruleId));
    }

    /**
     * A new formatter is made on each call. Locale.US keeps the digits ASCII, and the Z pattern
     * writes the device's offset, such as +0100.
     */
    private String getCurrentDateString() {
        return  new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Runs off the UI thread. It first stores the response, then, only when the caller supplied a
     * correlation id, fetches call information for that id and starts call-log tracking.
     */
    private void submitResponseToSubmissionQueue(final Bundle response,
            final boolean hasCorrelationId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAdStorageHelper.addSurveyResponse(mContext.getApplicationContext(), response);
                if (hasCorrelationId) {
                    final CallInfoFetcher fetcher = new CallInfoFetcher(mContext);
                    fetcher.fetchCallInfo(mCorrelationId);
                    CallLogTrackingService.start(mContext);
                }
            }
        }).start();
    }

    public boolean didUserInteract() {
        return mDidUserInteract;
    }

    /**
     * Rating changes are handled like the other question inputs: clear focus, then schedule
     * validation.
     */
    @Override
    public void setRating(float rating) {
        removeFocus();
        onQuestionInteraction();
    }

    public SurveyTheme getTheme() {
        return mSurveyTheme;
    }

    /**
     * Used when theming the buttons to turn theme dimensions into pixels.
     */
    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

}
