/*
 * Contract for the per-app module that holds an app's id, config, request, requestor, context and
 * providers. `AppLoader` fills it during loading through `setLocalizationsProvider`,
 * `setConfigCache` and `setFontsProvider`. It reads the config back for fonts and AWS, and the
 * credentials provider for the cache key. The type parameter fixes which `AppInfo` subtype
 * `getAppInfo` returns.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public interface SnappiiAppModule<T extends AppInfo> {

    long getAppId();

    AppRestarter getAppRestarter();

    T getAppInfo();

    Context getApplicationContext();

    Config getConfig();

    void setConfig(Config config);

    AppLoadRequest getAppLoadRequest();

    ProcessorUrlProvider getProcessorUrlProvider();

    NewSnappiiRequestor getRequestor();

    boolean shouldReloadAfterLoginChange(UserLoginInfo userInfo);

    ExitAppBehaviour getExitBehaviour();

    UserCredentialsProvider getUserCredentialsProvider();

    ActionBarPresenter getActionBarPresenter();

    NotificationSupport getNotificationSupport();

    void setLocalizationsProvider(LocalizationProvider localizationProvider);

    void setFontsProvider(FontsProvider fontsProvider);

    ConfigCache getConfigCache();

    void setConfigCache(ConfigCache configCache);
}
