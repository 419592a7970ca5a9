package com.solrafen.snappii.application.live;

/**
 * App info of a customizable app; CustomizableAppLoader checks its expiry.
 */
public class CustomAppInfoLoader extends LiveAppInfoLoader {

    public CustomAppInfoLoader(CustomizedAppModule appModule) {
        super(appModule);
    }
}
