/*
 * Base for full-screen fragments whose host activity may implement FullScreenFragmentListener.
 * onAttach stores the activity as that listener and onDetach clears it, and showFragment and
 * notifyCloseMeRequest forward requests only while it is set. The class keeps at most one progress
 * dialog in a volatile field, which the synchronized showProgressDialog and dismissProgress
 * replace or clear. Dialog helpers do nothing when the fragment has no activity.
 */
package com.callator.mobile.sdk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callator.mobile.sdk.dialogs.YesNoDialogBuilder;
import com.callator.mobile.sdk.dialogs.YesNoDialogListener;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public abstract class FullScreenFragment extends AbstractFragment {

  private final static String TAG = "AbstractFragment";
  private FullScreenFragmentListener fragmentListener;

  public abstract FullScreenFragmentInfo getFragmentInfo(Context context);

  private volatile ProgressDialog progressDialog;

  @Override
  public void onAttach(Activity activity) {
    Logger2.info(TAG, String.format("Fragment %s (%s) attached to activity %s", FullScreenFragment.this.getClass().getName(), FullScreenFragment.this.toString(), activity.getClass().getName()));
    super.onAttach(activity);
    try {
      // If the activity does not implement the interface, the cast throws and the field stays
      // null, so later requests are dropped.
      fragmentListener = (FullScreenFragmentListener) activity;
    } catch (ClassCastException e) {
      Logger2.warn(TAG, String.format("It would be good for activity %s to implement FullScreenFragmentListener", activity.toString()));
      //intentionally do nothing
    }

  }

  @Override
  public void onDetach() {
    Logger2.info(TAG, String.format("Fragment %s (%s) detached from its activity", FullScreenFragment.this.getClass().getName(), FullScreenFragment.this.toString()));
    super.onDetach();
    // Cleared so requests made after detaching reach no activity.
    fragmentListener = null;
  }

  /**
   * Back button pressed while this fragment is shown.
   */
  public boolean allowBackPressed() {
    //by default back press is allowed while fragment is shown on the screen
    return true;
  }

  protected void showAlertDialog(String title, String message) {

    Logger2.info(TAG, String.format("Showing message dialog from fragment %s (%s)", FullScreenFragment.this.getClass().getName(), FullScreenFragment.this.toString()));

    FragmentActivity activity = getActivity();

    // getActivity() is null when detached, and then no dialog is shown.
    if (activity != null) {
      AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
      alertDialog.setCancelable(false);
      alertDialog.setTitle(title);
      alertDialog.setMessage(message);
      alertDialog.setCancelable(true);
      alertDialog.show();
    }
  }

  protected synchronized void showProgressDialog(String text, Integer color) {

    Logger2.info(TAG, String.format("Showing progress dialog from fragment %s (%s)", FullScreenFragment.this.getClass().getName(), FullScreenFragment.this.toString()));

    Logger2.info(TAG, String.format("showProgressDialog with message=%s called.", text));


    FragmentActivity activity = getActivity();

    if (activity != null) {

      // Dismisses the previous dialog so that only one progress dialog remains on screen.
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      progressDialog = new ProgressDialog(activity, R.style.CallatorStyledDialog);
      progressDialog.setCancelable(false);
      progressDialog.show();
      // Called after show(), so the custom layout replaces the content the ProgressDialog sets up
      // when it is first shown. The findViewById calls below depend on this layout.
      progressDialog.setContentView(R.layout.callator_progress_dialog);
      progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.callator_progress_bar);
      TextView messageText = (TextView) progressDialog.findViewById(R.id.callator_progress_bar_text);

        // For null or empty text, the layout's own text is kept.
        if (text != null && !text.isEmpty()) {
            messageText.setText(text);
        }
      messageText.setTextColor(getResources().getColor(R.color.callator_progress_text));

      //tinted copy of a default indeterminate drawable
      Drawable circle = new ProgressBar(getContext()).getIndeterminateDrawable().mutate();

      // color is read as a color resource id, not a color value, and is resolved by
      // ContextCompat.getColor. When it is null, R.color.callator_progress_circle is used.
      int colorResId = color == null ? R.color.callator_progress_circle : color;
      // SRC_IN keeps the drawable's shape and alpha and fills it with the resolved color.
      circle.setColorFilter(ContextCompat.getColor(getContext(), colorResId), PorterDuff.Mode.SRC_IN);
      progressBar.setIndeterminateDrawable(circle);

      int currentapiVersion = Build.VERSION.SDK_INT;
      // View.setBackground exists from API 16 (JELLY_BEAN); older versions need
      // setBackgroundDrawable.
      if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
        progressBar.setBackground(circle);
      } else {
        progressBar.setBackgroundDrawable(circle);
      }
    }
  }


  /**
   * Removes progress dialog from screen
   */
  protected synchronized void dismissProgress() {
    Logger2.info(TAG, String.format("Dismiss progres dialog from fragment %s (%s)", FullScreenFragment.this.getClass().getName(), FullScreenFragment.this.toString()));
    // Works when no dialog is showing, so repeated calls are harmless.
    if (progressDialog != null)
      progressDialog.dismiss();
    // Reset so a later showProgressDialog does not dismiss this dialog a second time.
    progressDialog = null;
  }

  /**
   * Shows Yes/No confirmation dialog.
   * @param listener Listener to process the user's choice
   * @param titleId title from resources to use
   * @param message Message of the dialog
   */
  protected void showDefaultYesNoDialog(YesNoDialogListener listener, int titleId, String message) {
    FragmentActivity activity = getActivity();
    // A null listener or a missing activity shows nothing, so setListener never sees null here.
    if (activity != null && listener != null) {
      // A negative titleId gives a dialog without a title.
      YesNoDialogBuilder builder = new YesNoDialogBuilder(activity, titleId, message);
      builder.setListener(listener);
      builder.show();
    }
  }

  /**
   * Shows the Yes/No dialog
   * @param listener the listener to process the Yes/No choice
   * @param yesNoDialog the builder configured for the dialog
   */
  protected void showYesNoDialog(YesNoDialogListener listener,
                                 YesNoDialogBuilder yesNoDialog) {
    // Either argument being null skips the dialog, so setListener does not throw.
    if (yesNoDialog != null && listener != null) {
      yesNoDialog.setListener(listener);
      yesNoDialog.show();
    }
  }

  protected void showFragment(String fragmentName) {
    // The field is read once into a local, so the null check and the call use the same value even
    // if onDetach clears the field in between.
    FullScreenFragmentListener listener = fragmentListener;

    if (fragmentName != null && listener != null) {
      Logger2.info(TAG, String.format("Show fragment request %s", fragmentName));
      listener.showFragment(fragmentName);
    }
  }

  protected void notifyCloseMeRequest() {
    FullScreenFragmentListener listener = fragmentListener;
    // Without an attached listener, the close request is dropped.
    if (listener != null) {
      listener.onCloseMeRequest();
    }
  }

}
