/*
 * Base activity that shows alert, error and progress dialogs through the platform's managed-dialog
 * calls (showDialog, removeDialog) and drives them from a Handler. Other code posts a Message
 * whose data carries an int under "dismiss" and, depending on it, a text under MESSAGE_EXTRA or
 * PROGRESS_MESSAGE_EXTRA. The handler stores that text in dialogMessage or progressMessage, then
 * shows or removes dialogs. onCreateDialog builds each dialog from those fields, and
 * onPrepareDialog refreshes the text of reused alerts. progressMessage survives recreation through
 * onSaveInstanceState and onCreate, and a pending dialog id links showPendingDialog with
 * clearPendingDialog and the save step.
 */
package com.callator.mobile.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.utils.TextUtils2;
import com.callator.sdk.R;

/**
 * Contains helpful methods for handling dialogs
 * 
 */
@Deprecated
public abstract class AbstractActivity extends Activity {
	/**
	 * Bundle keys read by messageHandler and showMessageFromIntent; PROGRESS_MESSAGE_EXTRA is also
	 * the key under which progressMessage is saved across recreation.
	 */
	public static final String MESSAGE_EXTRA = "message";
	public static final String PROGRESS_MESSAGE_EXTRA = "progressMessage";
	public static final String DISMISS_ACTIVITY_ACTION = "DISMISS_ACTIVITY";

	/**
	 * Values for the "dismiss" int in a handler message; any other value, including 0 when the key
	 * is absent, only updates the progress dialog text.
	 */
	public static final int FINISH_ACTIVITY_CODE  = 101;
	public static final int SHOW_MESSAGE_CODE = 100;
	public static final int SHOW_OPTIONAL_MESSAGE_CODE = 102;
	public static final int SHOW_ERROR_CODE = 103;
	public static final int SHOW_ALERT_CODE = 104;
	
	/**
	 * Ids passed to showDialog, removeDialog and onCreateDialog; each selects one case in
	 * onCreateDialog.
	 */
	protected static final int MESSAGE_DIALOG_ID = 10000;
	protected static final int PROGRESS_DIALOG_ID = 10001;
	public static final int ERROR_DIALOG_ID = 10002;
	public static final int FINISH_ERROR_DIALOG_ID = 10003;
	public static final int LOADING_DIALOG_ID = 10004;
	public static final int WAITING_DIALOG_ID = 10005;
	/**
	 * Assigned when a progress or waiting dialog is built, so it refers to whichever of the two
	 * was created last; the handler's fallback branch and showPendingDialog read it.
	 */
	protected ProgressDialog progressDialog;
	private String dialogMessage;
	private String progressMessage;
	/**
	 * Id shown by showPendingDialog and not yet cleared; null when none is pending.
	 */
	private Integer pendingDialogId;
	

	protected final Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			// getInt yields 0 when the sender set no "dismiss" key, which lands in the final else
			// branch.
			int dismiss = message.getData().getInt("dismiss");

			if (dismiss == SHOW_MESSAGE_CODE) {
				// don't finish activity
				setDialogMessage(message.getData().getString(
						MESSAGE_EXTRA));
				showDialog(MESSAGE_DIALOG_ID);
				removeDialog(PROGRESS_DIALOG_ID);

			} else if (dismiss == FINISH_ACTIVITY_CODE) {
				// just close this activity
				removeDialog(PROGRESS_DIALOG_ID);
				finish();

			} else if (dismiss == SHOW_OPTIONAL_MESSAGE_CODE) {
				// A null text means there is nothing to report: onBusyChanged receives false and
				// only the progress dialog is closed.
				String message_TMP = message.getData().getString(
						MESSAGE_EXTRA);

				// true if a message is going to be shown
				onBusyChanged(message_TMP != null);

				// then write a message
				if (message_TMP != null) {
					setDialogMessage(message_TMP);
					showDialog(MESSAGE_DIALOG_ID);
				}
				removeDialog(PROGRESS_DIALOG_ID);

			} else if (dismiss == SHOW_ERROR_CODE) {
				// like SHOW_MESSAGE_CODE, but shows the error dialog and
				// also removes the waiting dialog

				setDialogMessage(message.getData().getString(
						MESSAGE_EXTRA));
				showDialog(ERROR_DIALOG_ID);
				removeDialog(PROGRESS_DIALOG_ID);
				removeDialog(WAITING_DIALOG_ID);
				
			} else if (dismiss == SHOW_ALERT_CODE) {
				// FINISH_ERROR_DIALOG_ID

				setDialogMessage(message.getData().getString(
						MESSAGE_EXTRA));
				// Unlike the error dialog, this one finishes the activity when its OK button is
				// pressed.
				showDialog(FINISH_ERROR_DIALOG_ID);
				removeDialog(PROGRESS_DIALOG_ID);

			} else {
				// just show/update message on progress bar
				progressMessage = message.getData().getString(
						PROGRESS_MESSAGE_EXTRA);
				// Stored as well as applied so that a progress dialog rebuilt later, or after
				// recreation, shows the same text.
				progressDialog.setMessage(progressMessage);
			}
		}
	};

	/**
	 * Returns a new bitmap 1.5 times the original height: the original on top, then its lower half
	 * flipped vertically below a 2-pixel gap and faded by a gradient mask. For a 100x200 image the
	 * result is 100x300, with the reflection drawn from y = 202.
	 */
	protected Bitmap createReflection(Bitmap originalImage) {
		final int reflectionGap = 2;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		// A negative y scale mirrors the copied rows top to bottom.
		matrix.preScale(1, -1);

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
				height / 2, width, height / 2, matrix, false);

		// At this point reflectionImage is already half its original height
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
				(height + height / 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap,
				null);
		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the original's bottom edge to alpha 0 at the bottom
		// of the result, with the colour channels held constant.
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0,
				bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff,
				0x00ffffff, Shader.TileMode.CLAMP);
		// Under DST_IN the rectangle keeps the pixels already drawn and scales their alpha by the
		// gradient's, so only the reflection area fades while its colours come from the reflection
		// itself.
		paint.setShader(shader);

		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
				+ reflectionGap, paint);

		return bitmapWithReflection;
	}

	/**
	 * Decodes the drawable resource with the activity's resources and passes it to
	 * createReflection.
	 */
	protected Bitmap createReflectionFromResource(int id) {
		return createReflection(BitmapFactory.decodeResource(getResources(),
				id));
	}

	protected void removeWaitingDialog() {
		removeDialog(WAITING_DIALOG_ID);
	}
	
	// handle messages in dialog
	public String getDialogMessage() {
		return dialogMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			progressMessage = savedInstanceState
					.getString(PROGRESS_MESSAGE_EXTRA);
		}

	}

	@Override
	@SuppressLint("NewApi")
	protected Dialog onCreateDialog(int id) {
		// Delegates to the two-argument form with null args, so both entry points build the same
		// dialogs.
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Managed dialogs are cached by id after creation, so the texts read here are the ones
		// current at first show; onPrepareDialog refreshes some of them.
		Dialog dialog= null;
		switch (id) {
		case MESSAGE_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getDialogMessage()).setCancelable(true)
					.setNeutralButton(R.string.callator_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}); // doesn't finish
			dialog = builder.create();
			break;

		case PROGRESS_DIALOG_ID:

			progressDialog = new ProgressDialog(this, R.style.CallatorStyledDialog);
			// Falls back to the loading string when no progress text has been received or
			// restored.
			if (progressMessage == null) {
				progressDialog.setMessage(getResources().getText(
						R.string.callator_loading));
			} else {
				progressDialog.setMessage(progressMessage);
			}
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
			
		case ERROR_DIALOG_ID:
			AlertDialog.Builder builderError = new AlertDialog.Builder(
					this);
			builderError
					.setMessage(getDialogMessage())
					.setCancelable(true)
					.setTitle(R.string.callator_error_title)
					.setNeutralButton(R.string.callator_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}); // doesn't finish

			dialog = builderError.create();
			// Overrides the builder's setCancelable(true), so the back key cannot dismiss it and
			// only the OK button closes it.
			dialog.setCancelable(false);
			break;
		case FINISH_ERROR_DIALOG_ID:
			AlertDialog.Builder builderE = new AlertDialog.Builder(this);
			builderE.setMessage(getDialogMessage())
					.setCancelable(true)
					.setTitle(R.string.callator_error_title)
					.setNeutralButton(R.string.callator_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Closing this dialog also ends the activity.
									AbstractActivity.this.finish();
								}
							});

			dialog = builderE.create();
			dialog.setCancelable(false);
			break;

		case LOADING_DIALOG_ID:
			dialog = new ProgressDialog(this,R.style.CallatorStyledDialog);
			((ProgressDialog) dialog).setMessage(getResources().getText(
					R.string.callator_loading));
			dialog.setCancelable(false);
			break;
		case WAITING_DIALOG_ID:
			progressDialog = new ProgressDialog(this,R.style.CallatorStyledDialog);
			if (progressMessage == null) {
				progressDialog.setMessage(getResources().getText(
						R.string.callator_loading));
			} else {
				progressDialog.setMessage(progressMessage);
			}
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			final Dialog currentDialog = dialog;
			// The period is read in seconds and converted to milliseconds below, e.g. 30 becomes
			// 30000.
			int period = AppConfig.getInstance().getInt("config_sms_based_waiting_period_in_seconds");
			// The delayed removal runs on the UI thread, which owns the managed dialogs.
			Handler handler = new Handler(Looper.getMainLooper());
			// removes the waiting dialog once the configured period has passed
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skips removal when the dialog has already been dismissed.
					if (currentDialog != null && currentDialog.isShowing()) {
						removeWaitingDialog();
					}
				}
			}, period * 1000);
			break;
		default:
			// Unknown ids go to the superclass with MESSAGE_DIALOG_ID rather than the requested
			// id.
			dialog = super.onCreateDialog(MESSAGE_DIALOG_ID);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only the message and error alerts get their text refreshed on each show; the
		// finish-error alert keeps the text it was created with.
		if (id == MESSAGE_DIALOG_ID || id == ERROR_DIALOG_ID) {
			((AlertDialog) dialog).setMessage(getDialogMessage());
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Called by the handler's optional-message branch with true when a message will be shown and
	 * false otherwise.
	 */
	protected void onBusyChanged(boolean busy) {
		// may be overriden by subclasses
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Discards the pending managed dialog before state is saved, so it is not recreated with
		// the restored activity.
		if (pendingDialogId != null) {
			removeDialog(pendingDialogId);
		}
		// Read back in onCreate so a rebuilt progress dialog shows the last text.
		outState.putString(PROGRESS_MESSAGE_EXTRA, progressMessage);
		super.onSaveInstanceState(outState);
	}

	// may be overriden by subclasses
	protected void clearPendingDialog(int dialogId) {
		// Removes the given id, not pendingDialogId, and only when some dialog is pending; the
		// pending id is reset in every case.
		if (pendingDialogId != null) {
			removeDialog(dialogId);
		}
		pendingDialogId = null;
	}

	public void setDialogMessage(String def) {
		// Text that TextUtils2 judges blank is replaced with the connection-error string, so
		// dialogs do not show an empty message.
		if (TextUtils2.isBlank(def)) {
			def = getString(R.string.callator_connection_error);
		}
		this.dialogMessage = def;
	}

	/**
	 * Displays dialog only if the progress dialog is not currently displayed
	 */
	protected void showPendingDialog(int dialogId)
	{
		// Nothing is shown or recorded while the progress dialog is on screen.
		if (progressDialog == null || !progressDialog.isShowing()) {
			pendingDialogId = dialogId;
			showDialog(dialogId);
		}
	}
	
	protected void showMessageFromIntent() {
		// Reads the text from the Intent that started the activity; without that extra no dialog
		// appears.
		String message = getIntent().getStringExtra(AbstractActivity.MESSAGE_EXTRA);
		if (message != null) {
			setDialogMessage(message);
			showDialog(AbstractActivity.MESSAGE_DIALOG_ID);
		}
	}
	
	protected void showToast(String text) {
		Context context = this;
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
}
