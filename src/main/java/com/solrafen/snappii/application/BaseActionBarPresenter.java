/*
 * Drives the action bar and its menu for any activity. A wrapper chosen per call hides whether the
 * activity uses the framework or the AppCompat action bar. Styling paints the bar with the theme's
 * navigation colour and, on API 21 and later, a darker status bar. Menu setup localizes the login,
 * logout and settings titles and shows items based on tab, config and login state. Clicks toggle
 * offline mode, open login as a form or dialog, confirm logout or open settings. After a login or
 * logout, a sticky `RefreshApplication` event is posted on the default EventBus.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.the_mobile_app_shop.load_one_app.R;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class BaseActionBarPresenter implements ActionBarPresenter {
    private static final String TAG = BaseActionBarPresenter.class.getSimpleName();

    /**
     * Adapter for the framework action bar. Like the AppCompat adapter, it ignores `setTypeface`.
     */
    private static final class ActionBarWrapperImpl implements ActionBarWrapper {

        private final android.app.ActionBar actionBar;

        public ActionBarWrapperImpl(Activity activity) {
            actionBar = activity.getActionBar();
        }

        @Override
        public void setBackground(Drawable drawable) {
            actionBar.setBackgroundDrawable(drawable);
        }

        @Override
        public void setTitle(String title) {
            actionBar.setTitle(title);
        }

        /**
         * Intentionally empty, so the typeface passed by `applyStyleInternal` has no effect on
         * this bar.
         */
        @Override
        public void setTypeface(Typeface typeface) {
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }

        @Override
        public void show() {
            actionBar.show();
        }
    }

    /**
     * Adapter for the support-library action bar of an AppCompat activity.
     */
    private static final class AppCompatActionBarWrapper implements ActionBarWrapper {

        private final android.support.v7.app.ActionBar actionBar;

        public AppCompatActionBarWrapper(AppCompatActivity appCompatActivity) {
            actionBar = appCompatActivity.getSupportActionBar();
        }

        @Override
        public void setBackground(Drawable drawable) {
            actionBar.setBackgroundDrawable(drawable);
        }

        @Override
        public void setTitle(String title) {
            actionBar.setTitle(title);
        }

        @Override
        public void setTypeface(Typeface typeface) {
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }

        @Override
        public void show() {
            actionBar.show();
        }
    }

    /**
     * A new wrapper is built on every call and never cached. The AppCompat check must come first
     * because an `AppCompatActivity` is also an `Activity`.
     */
    private ActionBarWrapper get(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return new AppCompatActionBarWrapper((AppCompatActivity) activity);
        } else {
            return new ActionBarWrapperImpl(activity);
        }
    }

    @Override
    public void applyNavigation(Activity activity, boolean hasBackButton) {
        applyNavigationInternal(get(activity), hasBackButton);
    }

    private void applyNavigationInternal(ActionBarWrapper actionBarWrapper, boolean hasBackButton) {
        // Shows the bar first so the up-button setting applies to a visible bar.
        actionBarWrapper.show();
        actionBarWrapper.setDisplayHomeAsUpEnabled(hasBackButton);
    }

    @Override
    public final void applyStyle(Activity activity, AppTheme theme) {
        applyStyleInternal(activity, get(activity), theme);
    }

    protected void applyStyleInternal(Activity activity, ActionBarWrapper actionBarWrapper,
                                      AppTheme theme) {
        actionBarWrapper.show();
        actionBarWrapper.setBackground(new ColorDrawable(theme.getNavBarColor()));
        actionBarWrapper.setTypeface(StylingUtils.getAppTypeFace());

        // `Window.setStatusBarColor` exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(getStatusBarColor(theme));
        }
    }

    /**
     * Darkens each channel to 75% and truncates. For example, nav colour (200, 100, 40) gives
     * (150, 75, 30). `Color.rgb` makes the result fully opaque whatever the input alpha.
     */
    private int getStatusBarColor(AppTheme theme) {
        int color = theme.getNavBarColor();
        double factor = 0.75;
        return Color.rgb(
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    @Override
    public final void setTitle(Activity activity, String title) {
        get(activity).setTitle(title);
    }

    @Override
    public final void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule,
                                    Config config, FormManager formManager, int currentTab) {
        // Each item is localized first, then shown or hidden. Items these methods don't recognize
        // keep their state.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            localizeItem(item);
            checkItemVisibility(item, appModule, config, formManager, currentTab);
        }
    }

    protected boolean checkItemVisibility(MenuItem item, SnappiiAppModule appModule, Config config,
                                          FormManager formManager, int tabIndex) {
        boolean isProcessed = false;
        // Tab index 0 is treated as the first tab.
        boolean isFirstTab = tabIndex == 0;
        String currentTab = formManager.getCurrentTab();
        // The tab id comes from the passed `formManager`, but the one-form check uses the
        // application-wide form manager.
        boolean isOneFormOnTab = SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
        // A null config makes this and the other config-based flags false, which hides login,
        // logout and settings. The offline item does not depend on config.
        boolean showLoginButton = (config != null && config.isShowLoginButtonOnFirstTab());
        boolean lastTabIsSignUpOrLogin = config != null && (config.getControlById(currentTab) instanceof SignUpControl ||
                config.getControlById(currentTab) instanceof LoginControl);

        // navigation type 0 is the bottom navigation
        boolean hasBottomNavigation = (config != null && (config.getCanvasSettings().getNavigationSettings().getNavigationType() == 0));
        // Login and logout are shown only when all five conditions hold. A second form pushed on
        // the first tab, or a login or sign-up control as the current tab, hides both.
        boolean isVisibleLoginLogoutButtons = isFirstTab && !lastTabIsSignUpOrLogin && showLoginButton && isOneFormOnTab && hasBottomNavigation;

        // Login state is decided by reference comparison with the `EMPTY_USER` constant.
        boolean hasUserLoggedIn = SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
        boolean showSettingsButton = (config != null && config.isShowSettingsButtonOnFirstTab());
        // Returns true only for the four known ids, so an overriding subclass can tell which items
        // are still its own.
        switch (item.getItemId()) {
            case R.id.menu_offline:
                item.setVisible(OfflineModeManager.getInstance().isOffline());
                isProcessed = true;
                break;
            case R.id.menu_login:
                item.setVisible(isVisibleLoginLogoutButtons && !hasUserLoggedIn);
                isProcessed = true;
                break;
            case R.id.menu_logout:
                item.setVisible(isVisibleLoginLogoutButtons && hasUserLoggedIn);
                isProcessed = true;
                break;
            case R.id.menu_settings:
                item.setVisible(isFirstTab && showSettingsButton && hasBottomNavigation);
                isProcessed = true;
                break;
        }
        return isProcessed;
    }

    /**
     * Titles come from localized strings, with the English text as fallback when the key is
     * missing.
     */
    protected boolean localizeItem(MenuItem item) {
        boolean isProcessed = false;
        switch (item.getItemId()) {
            case R.id.menu_login:
                item.setTitle(Utils.getLocalString("loginButton", "Login"));
                isProcessed = true;
                break;
            case R.id.menu_logout:
                item.setTitle(Utils.getLocalString("logoutButton", "Logout"));
                isProcessed = true;
                break;
            case R.id.menu_settings:
                item.setTitle(Utils.getLocalString("settingsButton", "Settings"));
                isProcessed = true;
                break;
        }

        return isProcessed;
    }

    @Override
    public boolean processMenuItemClick(final Activity activity, MenuItem menuItem) {
        // Every listed id counts as handled, even when opening settings fails. Only the default
        // case returns false.
        boolean isProcessed = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_offline:
                OfflineModeManager.getInstance().changeButtonsState(activity);
                break;
            case R.id.menu_login:

                Config config = SnappiiApplication.getConfig();

                // A non-blank default login form id opens that form on the form stack. Otherwise a
                // `LoginFragment` dialog is shown, and a successful login triggers a refresh.
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    final SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(formValue);
                } else {
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            refreshApp();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                break;
            case R.id.menu_logout:
                // The refresh happens only if the user confirms logout.
                LoginUtils.logoutConfirmation(activity, new LogoutListener() {
                    @Override
                    public void onLogout() {
                        refreshApp();
                    }
                });
                break;
            case R.id.menu_settings:
                // Any failure starting settings is only logged, so the menu click never throws.
                try {
                    Intent settingsActivity = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(settingsActivity);
                } catch (Exception e) {
                    Log.e(TAG, "Open settings dialog error", e);
                }
                break;
            default:
                isProcessed = false;
        }

        return isProcessed;
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean hasBackButton) {
        get(activity).setDisplayHomeAsUpEnabled(hasBackButton);
    }

    protected void refreshApp() {
        // Posted sticky, so a subscriber that registers later still receives the latest refresh
        // request.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }
}
