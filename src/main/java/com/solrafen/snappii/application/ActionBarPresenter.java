/*
 * Styles an activity's action bar and runs its menu. This covers navigation and the back button,
 * the theme, the title, and building and handling the options menu. configureMenu receives the
 * module, config, form manager and current tab, so the menu can depend on the loaded app's state.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.view.FormManager;

public interface ActionBarPresenter {

    void applyNavigation(Activity activity, boolean hasBackButton);

    void applyStyle(Activity activity, AppTheme theme);

    void setTitle(Activity activity, String title);

    void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config,
                       FormManager formManager, int currentTab);

    boolean processMenuItemClick(Activity activity, MenuItem menuItem);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean hasBackButton);

    int getMenu();
}
