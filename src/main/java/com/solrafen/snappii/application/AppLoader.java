/*
 * Loads one app into its module and exposes it to the rest of the application. `load` runs
 * `loadInternal` and then `onLoaded`, and logs and rethrows any failure. `loadInternal` sets up
 * storage, localizations, config and fonts, then the config cache and crash-report data, and hands
 * the module to the application singleton only as its last step. `onLoaded` then starts the AWS
 * wrapper, the local data source sync service and the location provider. Subclasses supply the
 * storage configuration, config loading and the provider factories, and `init` clears the
 * singleton's module and localization provider before a reload.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.network.amazon.AmazonConfigurationProvider;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

public abstract class AppLoader<APP_MODULE extends SnappiiAppModule> {

    /**
     * Module that every load step reads from and fills in. It is also what `getAppModule` returns,
     * typed as `APP_MODULE`.
     */
    private APP_MODULE appModule;

    public AppLoader(APP_MODULE appModule) {
        this.appModule = appModule;
    }

    /**
     * Any data reload preparations must be performed here
     */
    public abstract void prepareLoading() throws Exception;

    /**
     * Any data reinitializations must be performed here.
     */
    public void init() {
        // Resets the singleton's localization provider and module to null. `loadLocalizations` and
        // the end of `loadInternal` set them again.
        SnappiiApplication.getInstance().setLocalizationProvider(null);
        SnappiiApplication.getInstance().setAppModule(null);
        OfflineModeManager.getInstance().init();
    }

    /**
     * Final, so every subclass goes through the same logging and the same
     * `loadInternal`-then-`onLoaded` order.
     */
    public final void load(boolean forceRemoteFonts) throws Exception {
        try {
            loadInternal(forceRemoteFonts);
            // Reached only when `loadInternal` returned without throwing, so AWS, sync and
            // location start only for a fully loaded module.
            onLoaded();
        } catch (Exception ex) {
            Log.e("AppLoader", ex.getMessage(), ex);
            // Rethrown after logging, so the caller still sees and handles the failure.
            throw ex;
        }
    }

    protected void loadInternal(boolean forceRemoteFonts) throws Exception {
        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
        initStorageProviders();
        loadLocalizations();
        loadConfig(forceRemoteFonts);
        // `loadFonts` reads `appModule.getConfig()`, so it must stay after `loadConfig`.
        loadFonts();

        // The cache is keyed by `getAppKeyForCache`, which combines the app id with the current
        // user's ID.
        appModule.setConfigCache(getConfigCache());
        applyCrashReportData();

        // Set last, so if any earlier step throws, the singleton never receives this module.
        snappiiApplication.setAppModule(appModule);
    }

    public ConfigCache getConfigCache() {
        // Builds a new cache on each call. It is backed by preferences named by the app-and-user
        // key, so each user of an app gets separate cached config.
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

    protected File getInternalFileDir() {
        return getApplicationContext().getFilesDir();
    }

    public AppLoadRequest getAppLoadRequest() {
        return appModule.getAppLoadRequest();
    }

    protected void initStorageProviders() {
        StorageConfiguration storageConfiguration = getStorageConfiguration();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);
    }

    protected abstract StorageConfiguration getStorageConfiguration();

    protected abstract Config loadConfig(boolean forceRemoteFonts) throws Exception;

    private void initLocationProvider() {
        LocationProvider.init(getApplicationContext());
    }

    protected void onLoaded() throws IOException {
        initAwsWrapper();
        syncLocalDatasources(appModule);
        initLocationProvider();
    }

    private void initAwsWrapper() throws IOException {
        // The numeric app id is passed to the AWS provider as a string, for example 42 becomes
        // "42".
        String appDbId = String.valueOf(appModule.getAppId());
        String deviceId = Utils.getDeviceId();

        // Needs the config loaded earlier by `loadInternal`, which is why this runs from
        // `onLoaded`.
        AmazonConfiguration amazonConfiguration = appModule.getConfig().getAmazonConfiguration();
        AmazonConfigurationProvider configurationProvider = new AmazonConfigurationProvider(
                getApplicationContext(), amazonConfiguration, getRequestor(), appDbId, deviceId);
        AwsWrapper.init(configurationProvider);
    }

    protected void applyCrashReportData() {
        createCrashReportDataMaker().make();
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    protected abstract FontsProvider createFontsProvider();

    protected String getAppKeyForCache() {
        APP_MODULE appModule = getAppModule();
        long appId = appModule.getAppId();
        UserLoginInfo info = appModule.getUserCredentialsProvider().getUserInfo();
        // For example, app id 42 and user ID 7 give the key "42_7".
        return appId + "_" + info.getID();
    }

    /**
     * Always throws. Without billing it throws a plain `CustomizableAppExpiredException`. With
     * billing it throws the trial-expired type when `isExpired` is true, and the owner-expired
     * type otherwise.
     */
    protected void throwExpiredException(boolean hasBilling, boolean isExpired) throws CustomizableAppExpiredException {
        if (!hasBilling) {
            throw new CustomizableAppExpiredException("App is expired");
        }

        if (isExpired) {
            throw new CustomizableAppOwnerTrialExpiredException("Trial is expired");
        } else {
            throw new CustomizableAppOwnerExpiredException("App is expired");
        }
    }

    public APP_MODULE getAppModule() {
        return appModule;
    }

    protected Context getApplicationContext() {
        return appModule.getApplicationContext();
    }

    protected NewSnappiiRequestor getRequestor() {
        return appModule.getRequestor();
    }

    protected abstract LocalizationProvider createLocalizationsProvider();

    private void loadLocalizations() {
        LocalizationProvider provider = createLocalizationsProvider();
        provider.load();

        // The provider is stored on both the module and the application singleton, so either can
        // serve localized strings after loading.
        appModule.setLocalizationsProvider(provider);
        SnappiiApplication.getInstance().setLocalizationProvider(provider);
    }

    private void syncLocalDatasources(SnappiiAppModule appModule) {
        Intent intent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        // Starts the local data source sync as a service, so the work runs outside this loading
        // call.
        appModule.getApplicationContext().startService(intent);
    }
}
