/*
 * Builds the survey screen's action bar from resource flags, which a survey theme may override.
 * setupActionBar first decides whether any header is shown; if not, the action bar is hidden.
 * Otherwise it inflates a custom header layout and aligns its inner view. It then sets up the logo
 * and title from the resource defaults and theme overrides, installs the header as the action
 * bar's custom view, and clears toolbar insets. getLauncherIconResId supplies the logo from the
 * application info, and a null theme means only resource values apply.
 */
package com.callator.mobile.sdk.fragments.survey;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.sdk.utils.ManifestMetaDataReader;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * A simple helper class that sets up custom action bar according to parameters.
 */
public class SurveyActionBarHelper {
    /**
     * Setup action bar defined with theme and/or parameters.
     * @param activity Activity supporting app compat (action bar).
     * @param theme Current theme or null.
     */
    public static void setupActionBar(final AppCompatActivity activity,
                                      final SurveyTheme theme) {
        // Access action bar compat.
        final ActionBar actionBar = activity.getSupportActionBar();
        //get display metrics for using wherever needed
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // Metrics are read once up front so a theme's title font size can be converted to pixels
        // later in the method.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Allow customization?
        boolean doCustomize = theme != null;
        // Display header.
        boolean displayHeader = activity.getResources()
                .getBoolean(R.bool.callator_enable_survey_header);
        // Theme flags are nullable Integers: null keeps the resource value, and any value above
        // zero enables the feature, e.g. 0 hides the header and 1 shows it.
        if (doCustomize && theme.enable_survey_header != null) {
            // Override header.
            displayHeader = theme.enable_survey_header.intValue() > 0;
        }

        // actionBar is used without a null check, so the activity must already have a support
        // action bar.
        if (!displayHeader) {
            // Do not display header, hide action bar.
            actionBar.hide();
        } else {
            // Display header:
            boolean displayLogo = activity.getResources()
                    .getBoolean(R.bool.callator_enable_survey_logo);
            // Each header part starts from its own boolean resource, so an app can change the
            // defaults without a theme.
            boolean displayTitle = activity.getResources()
                    .getBoolean(R.bool.callator_enable_survey_title);
            boolean displayCustomerTitle = activity.getResources()
                    .getBoolean(R.bool.callator_enable_survey_customer_title);

            // With a theme, the logo and title flags take the theme's values when set. The
            // customer-title flag is only OR-ed, so a non-blank survey_title can switch it on, but
            // the theme can never switch it off.
            if (doCustomize) {
                // Logo may be overridden.
                if (theme.enable_survey_logo != null) {
                    displayLogo = theme.enable_survey_logo.intValue() > 0;
                }
                // Survey title may be overridden.
                if (theme.enable_survey_title != null) {
                    displayTitle = theme.enable_survey_title.intValue() > 0;
                }
                // Customer title may be overridden.
                displayCustomerTitle |= !TextUtils2.isBlank(theme.survey_title);
            }
            // Setup custom view.
            final ViewGroup header = (ViewGroup)activity.getLayoutInflater()
                    .inflate(R.layout.callator_survey_header, null);
            // Alignment is applied only when the header root is a FrameLayout, because the copied
            // params are FrameLayout params whose gravity positions the child; for any other root
            // the alignment value is ignored.
            if(theme != null){
                if(theme.survey_header_alignment != null) {
                    View headerAlignable = header.findViewById(R.id.callator_survey_header_alignable);
                    if (headerAlignable != null && header instanceof FrameLayout) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(headerAlignable.getLayoutParams());
                        params.gravity = SurveyTheme.getGravityValue(theme.survey_header_alignment);
                        headerAlignable.setLayoutParams(params);
                    }
                }
            }
            final int cnt = header.getChildCount();
            // The custom view fills the whole action bar anchored left; where the title sits
            // inside it comes from the alignable child's gravity set above.
            final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.LEFT
            );
            // Customize logo.
            ImageView logo = null;
            // Nothing happens if the layout has no logo view. When the app's icon cannot be
            // resolved, the logo is hidden rather than left empty.
            if ((logo = (ImageView)header.findViewById(R.id.logo)) != null) {
                if (displayLogo) {
                    try {
                        logo.setImageResource(getLauncherIconResId());
                    } catch (PackageManagerHelper.ApplicationInfoNotAvailableException ex) {
                        Logger2.printStackTraceIfDebuggable(ex);
                        logo.setVisibility(View.GONE);
                    }
                } else {
                    // Hide logo.
                    logo.setVisibility(View.GONE);
                }
            }
            // Customize title.
            TextView title = null;
            if ((title = (TextView)header.findViewById(R.id.title)) != null) {
                if (displayTitle) {
                    // Title text is resolved in steps: the resource string, replaced by the
                    // theme's survey_title when non-null, then nulled if customer titles are off.
                    // Empty text falls back to the application label, or to "" if that fails.
                    // Example: resource customer-title flag false, theme title "Feedback" gives
                    // flag true and shows "Feedback"; with no theme the app label is shown.
                    String titleText = activity.getResources().getString(R.string.callator_survey_title);
                    if (doCustomize) {
                        if (theme.survey_title != null) {
                            titleText = theme.survey_title;
                        }

                        if (theme.survey_header_title_font_color != null) {
                            title.setTextColor(SurveyTheme.getColor(
                                    theme.survey_header_title_font_color));
                        }
                    }
                    // Display customer title?
                    if (!displayCustomerTitle) {
                        // Do not show customer title.
                        titleText = null;
                    }
                    if (TextUtils.isEmpty(titleText)) {
                        // Use label that corresponds to application.
                        final ManifestMetaDataReader manifestReader = new ManifestMetaDataReader();
                        try {
                            titleText = manifestReader.getApplicationLabel();
                        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException ex) {
                            Logger2.printStackTraceIfDebuggable(ex);
                            titleText = "";
                        }
                    }
                    title.setText(SurveyUiHelper.getSpannedText(titleText, true));
                    if(doCustomize && theme.survey_header_title_font_size != null) {
                        // The size is converted with the display metrics and set as raw pixels, so
                        // TextView does not scale it a second time.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SurveyTheme.getPixelDimension(theme.survey_header_title_font_size, displayMetrics));
                    }
                } else {
                    // No title, hide.
                    title.setVisibility(View.GONE);
                }
            }
            // Turning off the built-in title and home views leaves the custom header as the only
            // content of the bar.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // Set custom view.
            actionBar.setCustomView(header, params);
            actionBar.setDisplayShowCustomEnabled(true);

            // Without a theme color, the action bar keeps whatever background the activity's style
            // gives it.
            if(doCustomize && theme.survey_header_background_color != null){
                actionBar.setBackgroundDrawable(new ColorDrawable(SurveyTheme.getColor(theme.survey_header_background_color)));
            }
            // Clear toolbar insets and padding.
            ViewParent wrapper = actionBar.getCustomView().getParent();
            // This relies on setCustomView having run first. When the header is hosted in a
            // Toolbar, zero insets and padding let it span the full width with no start gap.
            if (wrapper instanceof Toolbar) {
                Toolbar toolbar = (Toolbar)wrapper;
                toolbar.setContentInsetsAbsolute(0, 0);
                toolbar.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Get the resource id for launcher/application icon.
     *
     * @return Resource id for launcher icon for the application.
     *
     * @throws PackageManagerHelper.ApplicationInfoNotAvailableException Can not find application info
     * containing resource id for launcher icon.
     */
    private static int getLauncherIconResId()
            throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        // Use application info to find launcher icon.
        return PackageManagerHelper.getApplicationInfo().icon;
    }
}
