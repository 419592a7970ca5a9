/*
 * Holds the process-wide state of the running app and exposes it through static accessors, so code
 * without a Context can reach the loaded module, its config and theme, the form manager and the
 * signed-in user. onCreate stores the instance first, then sets up crash reporting, the image
 * loader and a connectivity receiver. When the device comes back online while an app is loaded,
 * that receiver starts OfflineSubmitService. The module, localizations and user are written
 * through setters and read through the static getters, so none of these have values before
 * onCreate has run.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.location.Location;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.SnappiiEmailIntentSender;
import com.solrafen.snappii.utils.Utils;

import org.acra.ACRA;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import java.util.Arrays;
import java.util.Locale;

/**
 * The running app: the loaded app module, the signed-in user, the form manager and the
 * localizations.
 */
public class SnappiiApplication extends Application {

    private static SnappiiApplication instance;

    /**
     * Volatile, so a module set on one thread is seen by the threads that later read the config
     * through getConfig.
     */
    private volatile SnappiiAppModule appModule;
    private volatile LocalizationProvider localizationProvider;
    /**
     * Starts as EMPTY_USER and setUserInfo maps null to it, so readers never get null here.
     */
    private volatile UserLoginInfo userInfo = UserLoginInfo.EMPTY_USER;
    private final FormManager formManager = new FormManager();
    /**
     * Only stored and returned here.
     */
    private int adBoundsCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before everything else, so getContext and getConfig already return this object when
        // ACRA or the receiver run.
        instance = this;
        // Crashes are offered to the user as an e-mail report; the system still sees them.
        ACRA.init(this, new ConfigurationBuilder(this)
                .setReportSenderFactoryClasses(CrashMailSenderFactory.class)
                .setAlsoReportToAndroidFramework(true));
        // Universal Image Loader needs init before it loads any image; the default configuration
        // is built from this context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Registered on the application, so it stays registered for the life of the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Back online: the submits and datasource queries queued while offline are sent.
                if (Utils.isConnected() && getConfig() != null) {
                    // The service is started with the action the service itself names for offline
                    // submits, and only if a config is loaded.
                    startService(new Intent(context, OfflineSubmitService.class)
                            .setAction(OfflineSubmitService.getOfflineSubmitIntentAction(context)));
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * ACRA builds this factory from its class, so it must stay a public static class that can be
     * created without arguments.
     */
    public static final class CrashMailSenderFactory implements ReportSenderFactory {
        @Override
        public ReportSender create(Context context, ACRAConfiguration config) {
            return new SnappiiEmailIntentSender(config);
        }
    }

    public static SnappiiApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The loaded app's config, or null while no app is loaded.
     */
    public static Config getConfig() {
        // Null before onCreate has run or while no module is set; each case gives a null config
        // rather than an exception.
        SnappiiAppModule module = instance == null ? null : instance.appModule;
        return module == null ? null : module.getConfig();
    }

    public static AppTheme getAppTheme() {
        Config config = getConfig();
        return config == null ? null : config.getAppTheme();
    }

    public static FormManager getFormManager() {
        return instance.formManager;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public UserLoginInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Null means nobody is signed in.
     */
    public void setUserInfo(UserLoginInfo userInfo) {
        // A null argument becomes EMPTY_USER, which keeps getUserInfo from returning null.
        this.userInfo = userInfo == null ? UserLoginInfo.EMPTY_USER : userInfo;
    }

    public String getProcessorUrl() {
        // The address comes from the module's ProcessorUrlProvider and so follows the serverUrl
        // setting; it is null while no module is set.
        return appModule == null ? null : appModule.getProcessorUrlProvider().getProcessorUrl();
    }

    /**
     * The last known device location, or null.
     */
    public Location getLocation() {
        // LocationProvider holds no strategy until its init has run; in that case this returns
        // null.
        LocationStrategy strategy = LocationProvider.getStrategy();
        return strategy == null ? null : strategy.getLastLocation();
    }

    /**
     * "Miles" in the countries that measure road distances in miles, else "Kilometers".
     */
    public String getDistanceUnits() {
        String country = Locale.getDefault().getCountry();
        // The check uses only the locale's country code. A default locale with country "GB" gives
        // "Miles", while one with no country, whose code is "", gives "Kilometers".
        return Arrays.asList("US", "GB", "LR", "MM").contains(country) ? "Miles" : "Kilometers";
    }

    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }
}
