/*
 * Builds and posts the app's notification about recordings. showNotification assembles the title
 * from the app name and the text from the recordings label plus the ticker. It then attaches the
 * caller's count and tap intent and hands the result to postNotification. Every post uses the same
 * tag and id, so a new notification replaces the one already shown instead of adding another.
 */
package com.dallador.callrecorder.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.devabdell.callrecorder.automaticrecorder.R;

public class RecordingNotifier {

    public static void showNotification(Context context, String ticker, int number, PendingIntent intent) {
        Resources res = context.getResources();

        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        String title = res.getString(R.string.app_name);

        // A null ticker becomes an empty string, so the text never reads "null".
        if (TextUtils.isEmpty(ticker)) {
            ticker = "";
        }


        String text = res.getString(R.string.recordings) + ":" + ticker;

        // DEFAULT_ALL turns on the default sound, vibration and lights. Auto-cancel removes the
        // notification once its content intent is tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_recording)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(largeIcon)
                .setTicker(ticker)
                .setNumber(number)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent_50))
                .build();
        postNotification(context, notification);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void postNotification(Context context, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag "Recording" with id 0 identifies the notification on API 5 and later. Older
        // versions use the tag's hashCode as the id instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify("Recording", 0, notification);
        } else {
            notificationManager.notify("Recording".hashCode(), notification);
        }
    }
}
