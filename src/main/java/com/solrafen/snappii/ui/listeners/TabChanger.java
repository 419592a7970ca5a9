/*
 * Switches the app to a tab picked by id from the global config, and logs and stops if the config
 * or the tab is missing. On the way it reports the click and, when ads on tabs are enabled, bumps
 * the application's ad count. A tab that is a logout button, or that holds exactly one logout
 * button, runs logout instead of switching. Otherwise it changes tab through the form manager, or
 * pushes a new form for the tab when no activity is given.
 */
package com.solrafen.snappii.ui.listeners;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.LogoutClickListener;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

public class TabChanger {

    private static final String TAG = TabChanger.class.getSimpleName();

    public void changeTab(String tabId, AppCompatActivity activity) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Log.e(TAG, "Config is null");
            return;
        }

        Control tab = config.getControlById(tabId);
        if (tab == null) {
            Log.e(TAG, "Control not found in config: tabId = " + tabId);
            return;
        }

        UserActivitySender.sendActivity("ClickedTabNative", tabId);

        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs()) {
            // Counted before the logout check, so a logout tab still increases the count.
            snappiiApplication.setAdBoundsCount(snappiiApplication.getAdBoundsCount() + 1);
        }

        List<Control> controls = tab.getControls();

        boolean isLogoutTab = tab instanceof LogoutButton;
        // Only a lone child counts: a tab with two controls whose first is a logout button
        // switches normally.
        boolean isLogoutButton = controls != null && controls.size() == 1 && controls.get(0) instanceof LogoutButton;
        if (isLogoutTab || isLogoutButton) {
            if (!isLogoutTab) {
                tab = controls.get(0);
            }

            LogoutClickListener listener = new LogoutClickListener((LogoutButton) tab, activity);
            listener.execute();
            return;
        }


        if (activity != null) {
            SnappiiApplication.getFormManager().changeTab(tabId);
            activity.invalidateOptionsMenu();
        } else {
            SFormValue value = new SFormValue(tabId);
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }
}
