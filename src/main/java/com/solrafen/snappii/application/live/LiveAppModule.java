/*
 * Holds the state of an app loaded from the server and supplies its behaviours. The loader writes
 * the app info and config into it. setConfig records which user the config was loaded for, and
 * shouldReloadAfterLoginChange compares that user with a newly signed-in one. The user,
 * localizations and push handling go through SnappiiApplication and PushMessage, so the module
 * keeps no user of its own. Most behaviour getters build a new anonymous object on each call. The
 * action bar presenter is the exception: it is one instance shared by all callers.
 */
package com.solrafen.snappii.application.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.DefaultActionBarPresenter;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.gcm.messages.PushMessage;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.MainActivity;

/**
 * The module of an app loaded from the server: what the loader fills in, and the app's
 * behaviours (restart, exit, action bar, pushes, signed-in user).
 */
public class LiveAppModule<T extends AppInfo> implements SnappiiAppModule<T> {

    private final Context context;
    private final NewSnappiiRequestor requestor;
    /**
     * The app id and branch are read from this request for the module's whole life.
     */
    private final AppLoadRequest request;
    private final ProcessorUrlProvider processorUrlProvider;
    private final ActionBarPresenter actionBarPresenter = new DefaultActionBarPresenter();
    private T appInfo;
    private Config config;
    /**
     * The user id at the time of the last setConfig call; setConfig(null) updates it too.
     */
    private int configUserId;
    private ConfigCache configCache;
    /**
     * Only stored by the setter.
     */
    private FontsProvider fontsProvider;

    public LiveAppModule(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        // Only the application context is kept, not the context passed in.
        this.context = context.getApplicationContext();
        this.requestor = requestor;
        this.request = request;
        // Built once on the application context and reused by SnappiiApplication.getProcessorUrl.
        this.processorUrlProvider = new ProcessorUrlProvider(this.context);
    }

    @Override
    public long getAppId() {
        return request.getAppId();
    }

    /**
     * Starts the launcher activity afresh, in a new task, with the given request.
     */
    @Override
    public AppRestarter getAppRestarter() {
        return new AppRestarter() {
            @Override
            public Intent forceStart(Context context, AppLoadRequest request) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(AppLoadRequest.EXTRA, request);
                // NEW_TASK lets the intent start from a non-activity context, and CLEAR_TASK
                // removes the task's existing activities, so MainActivity starts alone with the
                // new request.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return intent;
            }
        };
    }

    @Override
    public T getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(T appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
        // The id is read from the app-wide signed-in user through getUserCredentialsProvider, so
        // the order of signing in and setting the config matters.
        configUserId = getUserCredentialsProvider().getUserInfo().getID();
    }

    @Override
    public AppLoadRequest getAppLoadRequest() {
        return request;
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return processorUrlProvider;
    }

    @Override
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    /**
     * The server gives each user the config for that user, so a config loaded for another user
     * must be loaded anew.
     */
    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo userInfo) {
        // A null user counts as EMPTY_USER, the same value SnappiiApplication stores after a
        // sign-out.
        int userId = userInfo == null ? UserLoginInfo.EMPTY_USER.getID() : userInfo.getID();
        // For example, with a config loaded for user 5, signing in as user 7 returns true, and
        // signing in again as 5 returns false. With no config it is always false.
        return config != null && userId != configUserId;
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return new ExitAppBehaviour() {
            @Override
            public void exit(Activity activity) {
                // Finishes this activity and the activities below it in the task that share its
                // affinity.
                activity.finishAffinity();
            }
        };
    }

    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        return new UserCredentialsProvider() {
            @Override
            public UserLoginInfo getUserInfo() {
                // Reads the user each time it is called, so a later sign-in or sign-out is seen
                // without a new provider.
                return SnappiiApplication.getInstance().getUserInfo();
            }
        };
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return actionBarPresenter;
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return new NotificationSupport() {
            @Override
            public void onPushReceived(Context context, Bundle data) {
                // Push data that the factory does not match gives null and is dropped without
                // processing.
                PushMessage message = PushMessage.Factory.of(data);
                if (message != null) {
                    message.process(context, data);
                }
            }
        };
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        // Localizations are kept app-wide in SnappiiApplication, where getLocalizationProvider
        // reads them, and not in this module.
        SnappiiApplication.getInstance().setLocalizationProvider(localizationProvider);
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }
}
