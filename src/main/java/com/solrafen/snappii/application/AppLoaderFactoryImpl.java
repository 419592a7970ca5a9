/*
 * Picks the loader implementation from the `customizableApp` boolean resource. Each branch builds
 * a module, builds an info loader bound to that same module, and gives both to the matching
 * loader. A true value yields a customizable loader with a customized module, and false yields a
 * live loader with a live module typed on `AppInfo`. A new module and loader are created on every
 * call.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.live.CustomAppInfoLoader;
import com.solrafen.snappii.application.live.CustomizableAppLoader;
import com.solrafen.snappii.application.live.CustomizedAppModule;
import com.solrafen.snappii.application.live.LiveAppInfoLoader;
import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.the_mobile_app_shop.load_one_app.R;

public class AppLoaderFactoryImpl {
    @SuppressWarnings("unchecked")
    public AppLoader create(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        AppLoader appLoader;

        // The flag is fixed at build time through resources, so one build always produces the same
        // loader type.
        boolean customizableApp = context.getResources().getBoolean(R.bool.customizableApp);
        if (customizableApp) {
            CustomizedAppModule appModule = new CustomizedAppModule(context, requestor, request);
            CustomAppInfoLoader appInfoLoader = new CustomAppInfoLoader(appModule);
            appLoader = new CustomizableAppLoader(appModule, appInfoLoader);
        } else {
            LiveAppModule<AppInfo> appModule = new LiveAppModule<>(context, requestor, request);
            LiveAppInfoLoader appInfoLoader = new LiveAppInfoLoader(appModule);
            appLoader = new LiveAppLoader<>(appModule, appInfoLoader);
        }

        return appLoader;
    }
}
