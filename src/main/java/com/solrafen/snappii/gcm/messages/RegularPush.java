/*
 * Turns a push bundle that carries an "id" into a system notification. process reads the fields,
 * defaulting them to empty strings. sendNotification packs them into an intent for
 * NotificationViewActivity, wraps that in a one-shot PendingIntent and posts what
 * NotificationBuilder builds. Any exception while building or posting is logged and the push is
 * dropped.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.Calendar;

class RegularPush implements PushMessage {

    private static final String TAG = RegularPush.class.getSimpleName();

    @Override
    public void process(Context context, Bundle data) {
        String notificationId = data.getString("id");
        // A bundle without "id" is ignored completely. The other three keys fall back to "", so
        // nothing further down gets null from a missing key.
        if (notificationId != null) {
            String payload = data.getString("payload", "");
            String url = data.getString("url", "");
            String image = data.getString("image", "");

            Log.i(TAG, "Notification received (new API): " + payload + ", id: " + notificationId + ", url: " + url + ", image: " + image);

            sendNotification(context, notificationId, payload, url, image);
        }
    }

    private void sendNotification(Context context, String id, String payload, String url, String image) {

        try {

            CharSequence tickerText = "Message Received";

            // One value serves twice: it is the notification's timestamp, and cast to int it is
            // the PendingIntent request code. The cast keeps only the low 32 bits.
            long when = System.currentTimeMillis();

            final String appPackage = context.getApplicationContext().getPackageName();
            String appName = Utils.getApplicationName(context, appPackage);
            // The title is "Notification from " followed by whatever name Utils returns for this
            // package.
            CharSequence contentTitle = "Notification from " + appName;

            Intent notificationIntent = new Intent(context, NotificationViewActivity.class);
            // The activity gets the payload under the key "text", not "payload", so readers of
            // this intent must use that key.
            notificationIntent.putExtra("text", payload);
            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("url", url);
            notificationIntent.putExtra("image", image);
            // A request code of its own per push, so an untapped earlier notification keeps its
            // extras and this one gets its own.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri soundNotification = Uri.parse("android.resource://" + appPackage + "/raw/notification");
            Notification notification = NotificationBuilder.build(context, R.drawable.notification_icon, contentTitle.toString(), tickerText.toString(), payload,
                    soundNotification, when, contentIntent, true);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Calendar calendar = Calendar.getInstance();
            // The millisecond field of the current time is always between 0 and 999.
            // NotificationManager.notify replaces a visible notification that has the same id
            // instead of adding a second one.
            int notificationMessageId = calendar.get(Calendar.MILLISECOND);

            nm.notify(notificationMessageId, notification);

        } catch (Exception e) {
            // Any failure is only logged here, so the user sees nothing for this push and it is
            // not retried.
            Log.e(TAG, "Create notification (new version): ", e);
        }
    }

}
