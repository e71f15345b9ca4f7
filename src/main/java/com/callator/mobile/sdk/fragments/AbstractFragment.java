package com.callator.mobile.sdk.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.mobile.sdk.utils.ExpandableLayoutUtils;
import com.callator.sdk.R;

public abstract class AbstractFragment extends Fragment {

    /**
     * @return ID of the layout file to show in this fragment
     */
    protected int getLayoutId() {
        // View.NO_ID is -1, so by default no view is inflated.
        return View.NO_ID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // A negative id means the fragment has no layout and onCreateView returns null;
        // attachToRoot is false because the fragment manager adds the view itself.
        return layoutId < 0 ? null : inflater.inflate(layoutId, container, false);
    }

    /**
     * Shows the toast message if the flag is {@code true}
     */
    protected void showToastMessage(String message, boolean showToast) {
        if (showToast)
            showToastMessage(message);
    }

    protected void showToastMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    protected void showCustomToast(String message, int duration) {
        // A null message is shown as empty text instead of being passed to setText.
        String msg = message != null ? message : new String();

        //custom toast view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // There is no parent at inflate time, so layout params from the toast layout's root are
        // ignored.
        View layout = inflater.inflate(R.layout.callator_toast,null);
        TextView text = (TextView) layout.findViewById(R.id.callator_toast_text);
        text.setText(msg);

        //toast containing a custom view
        Toast toast = new Toast(getContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }


    /**
     * Shows Yes/No dialog
     * @param onClickListener the listener to be called on Yes or No buttons
     * @param textResId resource id of the message to be shown on dialog
     */
    protected void showYesNoDialog(DialogInterface.OnClickListener onClickListener, int textResId) {
        // The same listener handles both buttons; it tells them apart by the button id passed to
        // onClick.
        if (onClickListener == null) {
            throw new IllegalArgumentException("Dialog click listener must not be null");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(textResId))
                .setPositiveButton(getString(R.string.callator_yes), onClickListener)
                .setNegativeButton(getString(R.string.callator_no), onClickListener);
        builder.show();
    }

    /**
     * Creates an animator rotating a View. Below API level 11, where
     * ObjectAnimator is not available, returns {@code null}.
     * @param arrowView The image to be rotated
     * @param from Start angle
     * @param to End angle
     */
    public ObjectAnimator createRotateAnimator(View arrowView, float from, float to) {
        ObjectAnimator animator = null;
        // ObjectAnimator is only available from API 11, so older devices get null and callers must
        // check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animator = ObjectAnimator.ofFloat(arrowView, "rotation", from, to);
            animator.setDuration(300);
            // The animation lasts 300 ms and uses the interpolator created for the value 8.
            animator.setInterpolator(ExpandableLayoutUtils.createInterpolator(8));
        }

        return animator;
    }
}
