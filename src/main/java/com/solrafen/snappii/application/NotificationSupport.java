package com.solrafen.snappii.application;

import android.content.Context;
import android.os.Bundle;

/**
 * How the loaded app handles the data of a received push message.
 */
public interface NotificationSupport {

    void onPushReceived(Context context, Bundle data);
}
