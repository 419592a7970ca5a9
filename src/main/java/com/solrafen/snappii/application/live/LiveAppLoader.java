/*
 * Loads an app that lives on the server. The info loader first fetches the app info and stores it
 * in the module. checkAppInfo may then refuse that info. Next the config text is taken from the
 * module's cache when the cached version matches the published one, and otherwise fetched from the
 * server. Finally it is parsed, cached under that version and set on the module. The crash data
 * maker, fonts provider and localization provider are built here for the base loader.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.utils.Utils;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Loads an app from the server: its info, then its config (from the per-user cache when the
 * cached version is the published one).
 */
public class LiveAppLoader<M extends LiveAppModule<AppInfo>> extends AppLoader<M> {

    /**
     * Called first in loadConfig; it also writes the info into the module, which the crash data
     * maker reads.
     */
    private final LiveAppInfoLoader appInfoLoader;

    public LiveAppLoader(M appModule, LiveAppInfoLoader appInfoLoader) {
        super(appModule);
        this.appInfoLoader = appInfoLoader;
    }

    @Override
    public void prepareLoading() {
        // Clears the info and the config. While the config is null the module's
        // shouldReloadAfterLoginChange returns false.
        getAppModule().setAppInfo(null);
        getAppModule().setConfig(null);
    }

    @Override
    protected StorageConfiguration getStorageConfiguration() {
        // Storage is keyed by the app id as text; app 42 uses "42".
        return new StorageConfiguration(getInternalFileDir(), String.valueOf(getAppModule().getAppId()));
    }

    @Override
    protected Config loadConfig(boolean forceRemoteFonts) throws Exception {
        AppInfo appInfo = appInfoLoader.load();
        // A subclass that throws here stops the load before the config is read from the cache or
        // fetched.
        checkAppInfo(appInfo);

        // The cache is keyed by the published version, so a new version on the server misses the
        // cache. With 8 published and 7 cached, the config is fetched again.
        ConfigVersion version = new ConfigVersion(appInfo.getVersion());
        ConfigCache cache = getConfigCache();
        // A forced remote load takes the config (and the fonts it names) from the server.
        String json = forceRemoteFonts ? null : cache.getConfig(version);
        if (json == null) {
            GetAppConfigCommand command = new ConfigBuilder(getAppModule().getAppId())
                    .setDeviceId(Utils.getDeviceId())
                    .setDeviceType(Utils.getDeviceType())
                    .build();
            // The device id and type go with the request, next to the app id.
            json = getRequestor().getAppConfigExt(command);
        }
        // ConfigAdapterFactory is registered so Gson can build the config's types; a plain Gson
        // would not use it.
        Config config = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).create()
                .fromJson(json, Config.class);
        if (config == null) {
            throw new IllegalStateException("Empty config of app " + getAppModule().getAppId());
        }
        // Written even when the text came from the cache, which rewrites the same version and
        // text.
        cache.putConfig(version, json);
        // setConfig also records the current user's id, which shouldReloadAfterLoginChange
        // compares against later.
        getAppModule().setConfig(config);
        return config;
    }

    /**
     * Refuses app info that must not be loaded; a live app has no such state.
     */
    protected void checkAppInfo(AppInfo appInfo) throws Exception {
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new CrashReportDataMaker() {
            @Override
            public void make() {
                // Returns early when ACRA has not been set up, so no custom data is added.
                if (!ACRA.isInitialised()) {
                    return;
                }
                ErrorReporter reporter = ACRA.getErrorReporter();
                reporter.putCustomData("appId", String.valueOf(getAppModule().getAppId()));
                reporter.putCustomData("branch", String.valueOf(getAppLoadRequest().getBranch()));
                // Reads the info that loadConfig stored in the module, so this relies on the info
                // having been loaded.
                reporter.putCustomData("appVersion", String.valueOf(getAppModule().getAppInfo().getVersion()));
                reporter.putCustomData("userId", String.valueOf(getAppModule().getUserCredentialsProvider().getUserInfo().getID()));
            }
        };
    }

    @Override
    protected FontsProvider createFontsProvider() {
        return new FontsProvider();
    }

    /**
     * Built on the module's application context.
     */
    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return new LocalizationProvider(getApplicationContext());
    }

    /**
     * Fills in the generic self type through getThis so chained setters return this builder.
     */
    private static final class ConfigBuilder extends GetAppConfigCommand.Builder<ConfigBuilder> {
        ConfigBuilder(long appId) {
            super(appId);
        }

        @Override
        public ConfigBuilder getThis() {
            return this;
        }
    }
}
