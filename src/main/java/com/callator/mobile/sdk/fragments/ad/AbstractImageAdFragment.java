/*
 * Base for image ads: showAdContent stores the ad and the click and gallery flags from the
 * context, then hands off to the subclass's initUi. openAdImage decodes a bitmap from the stream
 * the subclass opens, and returns null if the file is missing. onDetach recycles the bitmap held
 * in image. onDestroy schedules a reminder only if the ad was not clicked or postponed, reminders
 * are enabled, and enough time has passed since the last one.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public abstract class AbstractImageAdFragment extends AbstractAdFragment {

    private static final String TAG = AbstractImageAdFragment.class.getName();

    protected Bitmap image;

    protected boolean mIsAdClickEnabled;

    protected boolean mIsShownFromGallery;

    protected Ad mAd;

    @Override
    protected void showAdContent(Ad ad, AdTriggerContext context) {
        mAd = ad;
        mIsAdClickEnabled = addToShowContext.isEnableAdClick();
        mIsShownFromGallery = addToShowContext.isShowedFromGallery();
        initUi();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three checks must pass before a reminder is scheduled; exceptions from saving or
        // scheduling are only printed.
        if (!adClickedDoNotUseReminder && mAd.getReminderNotificationEnabled() &&
                isTimeToSheduleReminder(mAd.getLastTimeReminderSet())){
            try{
                // The time is stamped and saved before scheduling, so a destroy within the delay
                // window skips a second reminder.
                mAd.setLastTimeReminderSet(System.currentTimeMillis());
                adService.updateAd(mAd);
                AdAlarmScheduler.scheduleReminder(mAd);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected abstract FileInputStream getImageFileInputStream() throws FileNotFoundException;

	protected abstract void initUi();

	protected Bitmap openAdImage() {
		Bitmap bmp = null;
		FileInputStream fis = null;
		try {
			fis = getImageFileInputStream();
			// decodeStream returns null for data it cannot decode; the stream is closed in finally
			// either way.
			bmp = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			Logger2.errorWithThrowable(TAG, e.getMessage(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger2.warnWithThrowable(TAG, e.getMessage(), e);
				}
			}
		}

		return bmp;
	}

    @Override
    public void onDetach() {
        super.onDetach();

        Logger2.debug(TAG, "Releasing image data.");

        // release image data
        if (image != null) {
            try {
                image.recycle();
            } catch (Exception e) {
                Logger2.printStackTraceIfDebuggable(e);
            }
        }
    }

    /**
     * Adds a missing '#', so "FF0000" becomes "#FF0000"; a value that cannot be parsed returns 0.
     */
    public int parseColor(String color) {
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        int c = 0;
        try {
            c = Color.parseColor(color);
        } catch (Exception e) {
            Logger2.debug(TAG, "Parsing color error on value: " + color);
        }
        return c;
    }

    /**
     * Zero means no reminder was ever set. Otherwise the elapsed seconds must exceed the
     * configured delay; with a delay of 3600 and the last reminder two hours ago, 7200 > 3600
     * gives true.
     */
    private boolean isTimeToSheduleReminder(long lastReminderTime) {
        return (lastReminderTime == 0 ||
                (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastReminderTime) >
                        getContext().getResources().getInteger(R.integer.callator_delay_since_last_reminder)));
    }

}
