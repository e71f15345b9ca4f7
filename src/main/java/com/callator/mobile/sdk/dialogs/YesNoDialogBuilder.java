/*
 * Builds an AlertDialog with a warning icon, a message, an optional title and Yes/No buttons
 * labelled from SDK string resources. Each button dismisses the dialog and then reports the choice
 * to the YesNoDialogListener given through setListener. show() creates and displays the dialog
 * from the builder's current settings.
 */
package com.callator.mobile.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.callator.sdk.R;

/**
 * Helper class for showing Yes/No dialogs
 *
 */
public class YesNoDialogBuilder {


    /**
     * Protected, so subclasses can change it before show() calls create().
     */
    protected AlertDialog.Builder builder;
    private YesNoDialogListener listener;
    private Dialog dialog;

    /**
     * Constructor
     * @param title String resource id of the desired title. If title is negative,
     *              the dialog would not have any title
     */
    public YesNoDialogBuilder(Context context, int title, String message) {

        builder = new AlertDialog.Builder(context);

        // A negative id skips setTitle; the two-argument constructor passes -1, so its dialog has
        // no title.
        if (title >= 0)
            builder.setTitle(title);

        builder.setMessage(message)
                .setCancelable(true);


        builder.setIcon(
                android.R.drawable.ic_dialog_alert //standard warning icon
        );

        // yesClickListener and noClickListener are field initializers, which run before this
        // constructor body, so neither is null here.
        setPositiveButton(R.string.callator_yes);
        setNegativeButton(R.string.callator_no);
    }

    public YesNoDialogBuilder(Context context, int message) {
        this(context, -1, context.getString(message));
    }

    public YesNoDialogBuilder(Context context, int title, int message) {
        this(context, title, context.getString(message));
    }


    protected void setPositiveButton(int text) {
        builder.setPositiveButton(text, yesClickListener);
    }

    protected void setNegativeButton(int text){
        builder.setNegativeButton(text, noClickListener);
    }

    /**
     * Dismisses first, then calls listener, which stays null unless setListener was called before
     * the click.
     */
    private DialogInterface.OnClickListener yesClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    listener.onYesClicked();
                }
            };

    private DialogInterface.OnClickListener noClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    listener.onNoClicked();
                }
            };

    public void setIcon(int iconResId) {
        builder.setIcon(iconResId);
    }

    public void setListener(YesNoDialogListener yesNoDialogListener) {

        if (yesNoDialogListener == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        this.listener = yesNoDialogListener;
    }

    /**
     * Shows this dialog on screen
     */
    public void show(){

        // A new dialog is created on each call, so calling show() twice displays two dialogs.
        dialog = builder.create();
        dialog.show();
    }



}
