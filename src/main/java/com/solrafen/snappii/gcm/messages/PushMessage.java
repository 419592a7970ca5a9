package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

/**
 * A received push message, handled from its data.
 */
public interface PushMessage {

    void process(Context context, Bundle data);

    final class Factory {

        private Factory() {
        }

        /**
         * An update push carries the new app version, a regular one its message id; other data is
         * no message of this app (null).
         */
        public static PushMessage of(Bundle data) {
            if (data == null) {
                return null;
            }
            if (data.containsKey("appVersion")) {
                return new UpdatePush();
            }
            if (data.containsKey("id")) {
                return new RegularPush();
            }
            return null;
        }
    }
}
