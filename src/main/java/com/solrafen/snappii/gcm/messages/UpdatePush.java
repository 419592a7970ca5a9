/*
 * Handles a push saying an app has a new config version. It first checks that the push targets the
 * currently loaded app module. Pushes for the dev branch go through only when the logged-in user
 * owns the app. An accepted push posts a sticky RefreshAppRequestEvent on the default EventBus and
 * then shows a notification whose OK action restarts the app with an update request.
 * createUpdateAppIntent is public and static, so the same restart intent can be built outside this
 * push flow. Parse errors and other exceptions are logged and the push is dropped.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class UpdatePush implements PushMessage {

    private static final String TAG = UpdatePush.class.getSimpleName();

    @Override
    public void process(Context context, Bundle data) {
        try {
            // A missing appId becomes -1, which matches no loaded app. Non-numeric text, or a
            // missing "appVersion" (Long.parseLong(null)), throws NumberFormatException, which the
            // catch below absorbs.
            long updatedAppId = Long.parseLong(data.getString("appId", "-1"));
            // appType may be null; any value other than exactly "dev" is treated as the production
            // branch below.
            String appType = data.getString("appType");
            ConfigVersion updatedAppVersion = new ConfigVersion(Long.parseLong(data.getString("appVersion")));

            // 0 - development branch, 2 - production branch
            int updatedAppBranch = "dev".equals(appType) ? 0 : 2;
            String updatedAppName = data.getString("appName", "");

            // If a push arrives before any app module exists, it is dropped just like a push for
            // another app id.
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // probably, request was from wrong app
            if (appModule == null || appModule.getAppId() != updatedAppId) {
                return;
            }

            boolean isAppOwner = isAppOwner(appModule);

            // Only app owner can receive notifications from dev config
            if (isAppOwner || updatedAppBranch == 2) {
                // A production-branch push gets past this check for every user, owner or not.
                sendEvent(updatedAppId, updatedAppVersion, updatedAppBranch, updatedAppName);
                sendNotification(context, updatedAppId, appType, updatedAppVersion, updatedAppBranch, updatedAppName);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Converts the logged-in user's ID to a string and compares it with the config's user id. For
     * example, ID 42 matches "42" but not "042". With no logged-in user or no config the result is
     * false, so that user gets production pushes only.
     */
    private boolean isAppOwner(SnappiiAppModule appModule) {
        // Check that current user is app-owner
        boolean isAppOwner = false;

        UserLoginInfo moduleUserInfo = appModule.getUserCredentialsProvider().getUserInfo();

        if (moduleUserInfo != null) {
            Config config = appModule.getConfig();
            if (config != null) {
                String ownerId = config.getUserId();
                isAppOwner = String.valueOf(moduleUserInfo.getID()).equals(ownerId);
            }
        }
        return isAppOwner;
    }

    private void sendNotification(Context context, long appId, String appType, ConfigVersion appVersion, int appBranch, String appName) {
        Log.d(TAG, String.format(Locale.getDefault(), "appId: %d App type: %s %s", appId, appType, appVersion));
        // Every update notification uses the same fixed id. The title and message are localised
        // strings with the app name passed in.
        new SnappiiNotification.Builder(context)
                .setNotificationId(982375102)
                .setTitle(Utils.getLocalString(context, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, appName))
                .setMessage(Utils.getLocalString(context, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, appName))
                .addAction(new NotificationCompat.Action(0,
                        Utils.getLocalString(context, "okButton", R.string.okButton),
                        createUpdateAppPendingIntent(context, appId, appBranch)))
                .dismissOnTap(true)
                .build()
                .show();
    }

    private static PendingIntent createUpdateAppPendingIntent(Context context, long appId, int appBranch) {
        Intent intent = createUpdateAppIntent(context, appId, appBranch);
        // The request code is always 0 and FLAG_CANCEL_CURRENT is set, so an earlier pending
        // update intent is cancelled and replaced. The action therefore carries the latest appId
        // and branch, and FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The intent that restarts the app with an update request, as the notification's action does.
     */
    public static Intent createUpdateAppIntent(Context context, long appId, int appBranch) {
        // The request carries the pushed app id and branch. The three setters configure it before
        // AppRestarter turns it into the intent.
        AppLoadRequest appUpdateRequest = new AppLoadRequest(appId, appBranch);
        appUpdateRequest.setUpdateState(1);
        appUpdateRequest.setBranchSelected(true);
        appUpdateRequest.setNotCheckUpdate(false);

        // Precondition: the application context must be a SnappiiApplication with a loaded app
        // module, because the module's result is used directly.
        SnappiiApplication application = (SnappiiApplication) context.getApplicationContext();
        SnappiiAppModule appModule = application.getAppModule();
        AppRestarter appRestarter = appModule.getAppRestarter();
        return appRestarter.forceStart(context, appUpdateRequest);
    }

    private void sendEvent(long appId, ConfigVersion appVersion, int appBranch, String appName) {
        EventBus eventBus = EventBus.getDefault();
        // postSticky keeps the latest event of this type, so a subscriber that registers later
        // still receives it.
        eventBus.postSticky(new BusMessages.RefreshAppRequestEvent(appId, appBranch, appVersion, appName));
    }
}
