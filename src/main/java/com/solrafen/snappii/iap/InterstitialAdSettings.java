package com.solrafen.snappii.iap;

/**
 * The app's interstitial ad settings from its config.
 */
public class InterstitialAdSettings {

    private boolean showAdsOnTabs;

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }
}
