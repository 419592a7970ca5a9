package com.solrafen.snappii.common;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.UserActivitySenderService;

import java.util.Collections;

/**
 * Reports what the user did to the server's activity log. Each action is one text
 * "event:subject:time-in-ms"; the service sends it, or keeps it while offline.
 */
public class UserActivitySender {

    public static void sendActivity(String event, String subject) {
        String action = event + ":" + (subject == null ? "" : subject) + ":" + System.currentTimeMillis();
        UserActivitySenderService.startActionSendActivity(SnappiiApplication.getContext(),
                Collections.singletonList(action));
    }

    public static void sendFreeSubmissionsUsed(int maxFreeSubmissions) {
        sendActivity("FreeSubmissionsUsed", String.valueOf(maxFreeSubmissions));
    }
}
