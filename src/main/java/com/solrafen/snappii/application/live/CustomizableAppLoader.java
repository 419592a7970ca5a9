package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AppInfo;

/**
 * Loads a customizable app; an app the server reports as expired is refused.
 */
public class CustomizableAppLoader extends LiveAppLoader<CustomizedAppModule> {

    public CustomizableAppLoader(CustomizedAppModule appModule, CustomAppInfoLoader appInfoLoader) {
        super(appModule, appInfoLoader);
    }

    /**
     * The second argument picks the owner's trial over the owner's paid term.
     */
    @Override
    protected void checkAppInfo(AppInfo appInfo) throws Exception {
        if (appInfo.isExpired()) {
            throwExpiredException(appInfo.hasBilling(), appInfo.isTrial());
        }
    }
}
