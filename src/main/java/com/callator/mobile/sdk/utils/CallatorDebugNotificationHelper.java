/*
 * Posts a notification that opens CallatorDebugActivity when tapped. sendNotification builds it
 * with the host app's icon from the cached application info and the default notification sound. It
 * shows the message both as collapsed text and as expanded big text, then hands it to the system
 * NotificationManager under the caller's id.
 */
package com.callator.mobile.sdk.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.callator.mobile.sdk.activity.CallatorDebugActivity;

public class CallatorDebugNotificationHelper {

    /**
     * Request code used for every pending intent this class creates.
     */
    public static final int REQUEST_CODE_PUSH = 77;

    public static void sendNotification(Context context, int notificationId, String title, String message) throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        Intent intent = new Intent(context, CallatorDebugActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, REQUEST_CODE_PUSH, intent, PendingIntent.FLAG_ONE_SHOT);
        // Fails with ApplicationInfoNotAvailableException before anything is posted if the
        // application info can't be loaded.
        int icon = PackageManagerHelper.getApplicationInfo().icon;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle((CharSequence) title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText((CharSequence) message)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
