/*
 * Fetches the app info from the server for the current user. It builds a GetAppInfoCommand from
 * the module's app id and the signed-in user's id, sends it through the module's requestor and
 * parses the JSON answer with Gson. The result is stored in the module before it is returned. An
 * empty answer raises an exception instead.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.Gson;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;

/**
 * Asks the server for the app's info (published version, billing state) and keeps it in the
 * module.
 */
public class LiveAppInfoLoader {

    private final LiveAppModule<AppInfo> appModule;

    public LiveAppInfoLoader(LiveAppModule<AppInfo> appModule) {
        this.appModule = appModule;
    }

    public AppInfo load() throws Exception {
        int userId = appModule.getUserCredentialsProvider().getUserInfo().getID();
        GetAppInfoCommand command = new Builder(appModule.getAppId(), userId).build();
        String json = appModule.getRequestor().getAppInfo(command);
        AppInfo appInfo = new Gson().fromJson(json, AppInfo.class);
        // Gson returns null for an empty or null body; the load stops here rather than storing no
        // info.
        if (appInfo == null) {
            throw new IllegalStateException("No app info for app " + appModule.getAppId());
        }
        appModule.setAppInfo(appInfo);
        return appInfo;
    }

    /**
     * Fills in the builder's self type so the generic base builder can be created with an app id
     * and user id.
     */
    private static final class Builder extends GetAppInfoCommand.BaseGetAppInfoBuilder<Builder> {
        Builder(long appId, int userId) {
            super(appId, userId);
        }
    }
}
