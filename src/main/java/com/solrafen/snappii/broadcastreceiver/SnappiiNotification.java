/*
 * Wraps a NotificationCompat builder so callers can set up a notification fluently and then show
 * or cancel it under one fixed id. The nested Builder forwards each setting to the platform
 * builder; build() adds the app's sound and hands everything to the private constructor, which
 * picks the id and sets the small icon. show() and cancel() use the same id, and isShown reflects
 * only these two calls on this object, not a dismissal by the user or by auto-cancel.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.the_mobile_app_shop.load_one_app.R;

import java.util.concurrent.atomic.AtomicInteger;

public class SnappiiNotification {
    private static final String TAG = SnappiiNotification.class.getName();

    /**
     * Shared by notify and cancel so that cancel removes exactly what show posted.
     */
    private int notificationID;
    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private boolean isShown = false;

    private SnappiiNotification(Context context, NotificationCompat.Builder notificationBuilder, Integer notificationId) {
        this.context = context;
        mBuilder = notificationBuilder;
        init(notificationId);
    }

    private void init(Integer notificationId) {
        // A new counter starting at 0 is created on each call, so the id comes out as 1 every
        // time; notifications built without an explicit id all share id 1, and showing one
        // replaces another with that id.
        if (notificationId == null) {
            AtomicInteger counter = new AtomicInteger(0);
            notificationID = counter.incrementAndGet();
        } else {
            notificationID = notificationId;
        }
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set here so every built notification carries a small icon, which Android requires to
        // display it.
        mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Log.d(TAG, "Show notification");
        // The builder is rebuilt on each call, so showing again with the same id updates the
        // existing notification with the latest settings.
        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel(){
        Log.d(TAG, "Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    public boolean isShown() {
        return isShown;
    }

     public static class Builder {
        private final NotificationCompat.Builder builder;
        private Context context;
        /**
         * Boxed so that null means no id was given, which makes init choose one.
         */
        private Integer notificationId;

        public Builder(Context context) {
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder ongoing(boolean isOngoing) {
            builder.setOngoing(isOngoing);
            return this;
        }

        public Builder indeterminateProgress() {
            // With indeterminate set to true, the max and progress values of 0 are ignored and an
            // animated bar is shown.
            builder.setProgress(0, 0, true);
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            builder.addAction(action);
            return this;
        }

        public Builder dismissOnTap(boolean dismiss) {
            // With true, the notification is removed when tapped, but isShown stays true.
            builder.setAutoCancel(dismiss);
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public SnappiiNotification build() {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "notification"));

            return new SnappiiNotification(context, builder, notificationId);
        }
    }
}
