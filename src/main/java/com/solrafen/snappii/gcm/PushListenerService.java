package com.solrafen.snappii.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.gcm.messages.PushMessage;

/**
 * Receives push messages (the intent's extras are the message data) and hands them to the
 * loaded app, or straight to the matching message when no app is loaded.
 */
public class PushListenerService extends IntentService {

    public static final String ACTION_RECEIVE = "com.solrafen.snappii.gcm.RECEIVE";
    private static final String TAG = PushListenerService.class.getSimpleName();

    public PushListenerService() {
        super("PushListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent == null ? null : intent.getExtras();
        if (data == null) {
            return;
        }
        Log.d(TAG, "Push received: " + data.keySet());
        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        if (module != null) {
            module.getNotificationSupport().onPushReceived(this, data);
        } else {
            PushMessage message = PushMessage.Factory.of(data);
            if (message != null) {
                message.process(this, data);
            }
        }
    }
}
