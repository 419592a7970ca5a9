/*
 * Builds a notification on one fixed channel. On Android 8.0 (API 26) and later, each call first
 * registers the channel with default importance. A compat builder then fills in the icon, texts,
 * sound, time, tap intent and auto-cancel from the arguments.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public final class NotificationBuilder {

    static final String CHANNEL_ID = "messages";

    private NotificationBuilder() {
    }

    public static Notification build(Context context, int icon, String title, String ticker, String text, Uri sound,
                                     long when, PendingIntent intent, boolean autoCancel) {
        // Channels exist only from API 26; below that the compat builder ignores the channel id,
        // so no manager call is made.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setSound(sound)
                .setWhen(when)
                .setContentIntent(intent)
                .setAutoCancel(autoCancel)
                .build();
    }
}
