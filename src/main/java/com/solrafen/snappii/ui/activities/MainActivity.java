package com.solrafen.snappii.ui.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactoryImpl;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The launcher: loads the app the intent (or the build) names, then shows its first tab's form.
 * A failed load shows why.
 */
public class MainActivity extends RxPermissionDispatcherActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private NavigationBroadcastReceiver navigationReceiver;
    private FrameLayout container;
    private ProgressBar progress;
    private TextView message;
    private SnappiiAppModule appModule;
    private AppLoadRequest pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        progress = new ProgressBar(this);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.RED);
        message.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        SnappiiApplication.getFormManager().setContainerId(container.getId());
        navigationReceiver = new NavigationBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(FormManager.NAVIGATION_BROADCAST);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(navigationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(navigationReceiver, filter);
        }
        EventBus.getDefault().register(this);
        loadApp(getLoadRequest());
    }

    private AppLoadRequest getLoadRequest() {
        AppLoadRequest request = (AppLoadRequest) getIntent().getSerializableExtra(AppLoadRequest.EXTRA);
        if (request == null) {
            request = new AppLoadRequest(getResources().getInteger(R.integer.appId), 2);
        }
        return request;
    }

    /**
     * Loads off the main thread; the outcome comes back as AppLoadedMessage or AppLoadError.
     */
    private void loadApp(final AppLoadRequest request) {
        pendingRequest = request;
        progress.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLoader loader = new AppLoaderFactoryImpl().create(context, NewSnappiiRequestor.getSharedInstance(), request);
                try {
                    loader.prepareLoading();
                    loader.init();
                    loader.load(false);
                    EventBus.getDefault().post(new BusMessages.AppLoadedMessage(loader.getAppModule()));
                } catch (Exception e) {
                    EventBus.getDefault().post(new BusMessages.AppLoadError(loader.getAppModule(), request, e));
                }
            }
        }, "AppLoader").start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppLoaded(BusMessages.AppLoadedMessage loaded) {
        if (loaded.appModule.getAppLoadRequest() != pendingRequest) {
            return;
        }
        pendingRequest = null;
        appModule = loaded.appModule;
        progress.setVisibility(View.GONE);
        Config config = appModule.getConfig();
        ActionBarPresenter presenter = appModule.getActionBarPresenter();
        if (config.getAppTheme() != null) {
            presenter.applyStyle(this, config.getAppTheme());
        }
        presenter.setTitle(this, config.getAppName());
        presenter.applyNavigation(this, false);
        List<Control> tabs = config.getTabs();
        if (tabs == null || tabs.isEmpty()) {
            showError(Utils.getLocalString("appNoTabsMessage", "The app has no tabs"));
            return;
        }
        SnappiiApplication.getFormManager().changeTab(tabs.get(0).getControlId());
        invalidateOptionsMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppLoadError(BusMessages.AppLoadError error) {
        if (error.appLoadRequest != pendingRequest) {
            return;
        }
        pendingRequest = null;
        Log.e(TAG, "App not loaded", error.exception);
        Exception e = error.exception;
        String text;
        if (e instanceof CustomizableAppOwnerTrialExpiredException) {
            text = Utils.getLocalString("appTrialExpiredMessage", "The app owner's trial has expired.");
        } else if (e instanceof CustomizableAppExpiredException) {
            text = Utils.getLocalString("appExpiredMessage", "This app has expired.");
        } else {
            text = Utils.getLocalString("appLoadErrorMessage", "The app could not be loaded:") + " "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        showError(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRefresh(BusMessages.RefreshApplication refresh) {
        EventBus.getDefault().removeStickyEvent(refresh);
        onUserChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(BusMessages.UserInfoChanged changed) {
        onUserChanged();
    }

    /**
     * A config loaded for another user is loaded anew; else only the menu changes.
     */
    private void onUserChanged() {
        if (appModule == null || pendingRequest != null) {
            return;
        }
        if (appModule.shouldReloadAfterLoginChange(SnappiiApplication.getInstance().getUserInfo())) {
            loadApp(appModule.getAppLoadRequest());
        } else {
            invalidateOptionsMenu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExit(BusMessages.ExitFromApplication exit) {
        if (appModule != null) {
            appModule.getExitBehaviour().exit(this);
        } else {
            finish();
        }
    }

    /**
     * The index of the shown tab among the app's tabs (0 when unknown).
     */
    private int getCurrentTabIndex() {
        List<Control> tabs = appModule.getConfig().getTabs();
        String current = SnappiiApplication.getFormManager().getCurrentTab();
        for (int i = 0; tabs != null && i < tabs.size(); i++) {
            if (tabs.get(i).getControlId().equals(current)) {
                return i;
            }
        }
        return 0;
    }

    private void showError(String text) {
        progress.setVisibility(View.GONE);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (appModule == null) {
            return false;
        }
        ActionBarPresenter presenter = appModule.getActionBarPresenter();
        getMenuInflater().inflate(presenter.getMenu(), menu);
        presenter.configureMenu(this, menu, appModule, appModule.getConfig(), SnappiiApplication.getFormManager(), getCurrentTabIndex());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return (appModule != null && appModule.getActionBarPresenter().processMenuItemClick(this, item))
                || super.onOptionsItemSelected(item);
    }

    /**
     * The shown form takes Back first; the first form of a tab leaves the app.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
        if (!(fragment instanceof FormFragment) || !((FormFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!ActivityResultBus.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(navigationReceiver);
        super.onDestroy();
    }
}
