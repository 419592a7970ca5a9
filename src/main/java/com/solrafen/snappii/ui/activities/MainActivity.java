/*
 * Builds its views in code, loads the app on a worker thread, and learns the outcome through
 * event-bus messages checked against pendingRequest, so answers to outdated loads are ignored.
 * After a load it styles the action bar, lays out the bottom tab bar, and asks the form manager to
 * show a tab in the container whose id it was given in onCreate. Later events update the tab bar,
 * the back arrow or the menu, or reload the app; these are form stack changes, user changes,
 * refresh and update requests, exit, and subscription needs. The activity stays on the bus from
 * onCreate to onDestroy; its submit results handler is registered only between onStart and onStop.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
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
import com.solrafen.snappii.gcm.messages.UpdatePush;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.MoreTabAdapter;
import com.solrafen.snappii.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.SubscriptionsDialogFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.Map;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The launcher: loads the app the intent (or the build) names, then shows its first tab's form
 * with the tabs in a bottom bar (the ones beyond its room under "More"). A failed load shows why.
 */
public class MainActivity extends RxPermissionDispatcherActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /** Tabs the bottom bar has room for; with more tabs the last place is "More". */
    private static final int BAR_ROOM = 5;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NavigationBroadcastReceiver navigationReceiver;
    private FrameLayout container;
    private ProgressBar progress;
    private TextView message;
    private SnappiiAppModule appModule;
    /**
     * The request of the load in progress, or null. Answers for any other request are ignored, and
     * user changes are not acted on while it is set.
     */
    private AppLoadRequest pendingRequest;
    private LinearLayout bottomBar;
    private RecyclerView moreList;
    /**
     * Used by selectTab to switch the shown tab.
     */
    private final TabChanger tabChanger = new TabChanger();
    private FormSubmitResultsHandler submitResultsHandler;
    /** Re-created (a rotation): the tab shown before is shown again once the app is loaded. */
    private boolean recreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Re-created, the activity loads the app again: its forms come back from the form manager
        // once the app is loaded, not as restored fragments without an app.
        super.onCreate(null);
        recreated = savedInstanceState != null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        // A generated id, given to the form manager below so it knows where to place forms.
        container.setId(View.generateViewId());
        progress = new ProgressBar(this);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.RED);
        message.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        content.addView(container);
        // The "More" list lies over the form container in the same frame and stays hidden until
        // the More item is tapped.
        moreList = new RecyclerView(this);
        moreList.setLayoutManager(new LinearLayoutManager(this));
        moreList.setVisibility(View.GONE);
        content.addView(moreList);
        // A zero height with weight 1 gives the content all the height the progress bar, message
        // and tab bar leave.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bottomBar = new LinearLayout(this);
        bottomBar.setVisibility(View.GONE);
        root.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        SnappiiApplication.getFormManager().setContainerId(container.getId());
        navigationReceiver = new NavigationBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(FormManager.NAVIGATION_BROADCAST);
        // From Android 13 a dynamically registered receiver must say whether it is exported; not
        // exported means only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(navigationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(navigationReceiver, filter);
        }
        // Registered before loadApp, because the worker thread posts a non-sticky result that
        // would otherwise reach no subscriber.
        EventBus.getDefault().register(this);
        submitResultsHandler = new FormSubmitResultsHandler(this);
        loadApp(getLoadRequest());
    }

    /** The screen in front shows a submit's answer: this one while it is shown. */
    @Override
    protected void onStart() {
        super.onStart();
        // The handler subscribes to sticky events, so results posted while the activity was
        // stopped arrive when it starts again.
        EventBus.getDefault().register(submitResultsHandler);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(submitResultsHandler);
        super.onStop();
    }

    private AppLoadRequest getLoadRequest() {
        AppLoadRequest request = (AppLoadRequest) getIntent().getSerializableExtra(AppLoadRequest.EXTRA);
        if (request == null) {
            // Without a request in the intent, the app id from the build's resources is loaded.
            request = new AppLoadRequest(getResources().getInteger(R.integer.appId), 2);
        }
        return request;
    }

    /**
     * Loads off the main thread; the outcome comes back as AppLoadedMessage or AppLoadError.
     */
    private void loadApp(final AppLoadRequest request) {
        // Set before the thread starts so that onAppLoaded and onAppLoadError can match the answer
        // to this call.
        pendingRequest = request;
        progress.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // The loader clears the app module first: the old form must not be measured without it.
        container.setVisibility(View.GONE);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader steps run in order on the worker thread. A failure at any step posts
                // AppLoadError carrying this request, so the error is matched just like a success.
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
        // Compared by identity, so an answer for a request replaced by a later loadApp call is
        // dropped.
        if (loaded.appModule.getAppLoadRequest() != pendingRequest) {
            return;
        }
        pendingRequest = null;
        appModule = loaded.appModule;
        progress.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        Config config = appModule.getConfig();
        ActionBarPresenter presenter = appModule.getActionBarPresenter();
        if (config.getAppTheme() != null) {
            presenter.applyStyle(this, config.getAppTheme());
        }
        presenter.setTitle(this, config.getAppName());
        presenter.applyNavigation(this, false);
        List<Control> tabs = config.getTabs();
        // An app without tabs shows the error text, and the tab bar stays hidden.
        if (tabs == null || tabs.isEmpty()) {
            showError(Utils.getLocalString("appNoTabsMessage", "The app has no tabs"));
            return;
        }
        showTabBar(config, tabs);
        // After a recreate, the tab the form manager still reports is looked up by index, else the
        // first tab is shown. recreated is reset so later reloads, such as after a user change,
        // start at the first tab.
        SnappiiApplication.getFormManager().changeTab(tabs.get(recreated ? getCurrentTabIndex() : 0).getControlId());
        recreated = false;
        // Rebuilds the menu now that appModule is set, since onCreateOptionsMenu gives no menu
        // while it is null.
        invalidateOptionsMenu();
    }

    private void showTabBar(Config config, List<Control> tabs) {
        NavigationTheme theme = config.getAppTheme() == null ? null : config.getAppTheme().getNavigationTheme();
        // Gray items, a blue selected item and a white background are the defaults passed for when
        // the theme or a color is missing.
        BottomDecorationLayoutProvider layoutProvider = new BottomDecorationLayoutProvider(
                com.solrafen.snappii.config.themes.common.Color.valueOf(theme == null ? null : theme.getDefaultColor(), Color.GRAY),
                com.solrafen.snappii.config.themes.common.Color.valueOf(theme == null ? null : theme.getSelectedColor(), Color.BLUE),
                com.solrafen.snappii.config.themes.common.Color.valueOf(theme == null ? null : theme.getBackgroundColor(), Color.WHITE));
        // Cleared so that a reload does not add the items a second time.
        bottomBar.removeAllViews();
        bottomBar.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
        // For example, 7 tabs give 4 on the bar, "More" in the fifth place and 3 tabs in its list,
        // while 5 tabs all fit with no "More".
        int onBar = tabs.size() > BAR_ROOM ? BAR_ROOM - 1 : tabs.size();
        for (int i = 0; i < onBar; i++) {
            addBarItem(tabs.get(i).getName(), tabs.get(i).getControlId(), layoutProvider);
        }
        if (onBar < tabs.size()) {
            addBarItem(Utils.getLocalString("moreButton", "More"), null, layoutProvider);
            MoreTabAdapter adapter = new MoreTabAdapter(tabs.subList(onBar, tabs.size()), layoutProvider);
            adapter.setItemListener(new MoreTabAdapter.ItemListener() {
                @Override
                public void onItemClick(String viewId) {
                    selectTab(viewId);
                }
            });
            moreList.setAdapter(adapter);
            moreList.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
        }
        // The list starts hidden after every layout.
        moreList.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * A bar item shows a tab's name; the one with no tab id opens the "More" list.
     */
    private void addBarItem(String name, final String tabId, BottomDecorationLayoutProvider layoutProvider) {
        CheckedTextView item = new CheckedTextView(this);
        item.setText(name);
        // The tag holds the tab id that updateTabBar compares with the current tab; a null tag
        // marks the "More" item.
        item.setTag(tabId);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 24, 0, 24);
        // A color state list, so the item's checked state selects the selected color.
        item.setTextColor(layoutProvider.getItemIconTintList());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabId == null) {
                    // Only toggles the list; the shown tab doesn't change.
                    moreList.setVisibility(moreList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    updateTabBar();
                } else {
                    selectTab(tabId);
                }
            }
        });
        bottomBar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private void selectTab(String tabId) {
        // The list is hidden before the tab changes, so the new form is not covered.
        moreList.setVisibility(View.GONE);
        tabChanger.changeTab(tabId, this);
        updateTabBar();
    }

    /** Marks the shown tab, or "More" while its list is open or one of its tabs is shown. */
    private void updateTabBar() {
        String current = SnappiiApplication.getFormManager().getCurrentTab();
        boolean moreOpen = moreList.getVisibility() == View.VISIBLE;
        boolean onBar = false;
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            CheckedTextView item = (CheckedTextView) bottomBar.getChildAt(i);
            boolean shown = item.getTag() != null && item.getTag().equals(current);
            onBar |= shown;
            // A tab item is checked when it is the current tab and the list is closed. The "More"
            // item, added last so that onBar has seen every tab item, is checked while its list is
            // open or when no bar item matched. For example, with tabs A–G and F shown, no tag
            // matches, so "More" is checked.
            item.setChecked(item.getTag() == null ? moreOpen || !onBar : shown && !moreOpen);
        }
    }

    /**
     * A form opened or closed: the back arrow shows while the tab has a form to go back to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onFormStackChanged(BusMessages.FormStackChanged changed) {
        // Removed so the same change is not delivered again to a later registration.
        EventBus.getDefault().removeStickyEvent(changed);
        // Before the first load there is no action bar presenter to update; the event is already
        // consumed.
        if (appModule == null) {
            return;
        }
        FormManager formManager = SnappiiApplication.getFormManager();
        // The back arrow shows when the current tab's shown form is not its first form.
        appModule.getActionBarPresenter().setDisplayHomeAsUpEnabled(this, !formManager.isFirstFormForTab(formManager.getCurrentTab()));
        updateTabBar();
        invalidateOptionsMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppLoadError(BusMessages.AppLoadError error) {
        // An error for a request that was replaced is ignored, just like an outdated success.
        if (error.appLoadRequest != pendingRequest) {
            return;
        }
        pendingRequest = null;
        Log.e(TAG, "App not loaded", error.exception);
        Exception e = error.exception;
        String text;
        // The two expiry cases get their own texts; any other error shows the generic text plus
        // its message, or its class name when the message is null.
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
        // Removed so a refresh is handled once, then treated like a user change.
        EventBus.getDefault().removeStickyEvent(refresh);
        onUserChanged();
    }

    /**
     * An update push while the launcher is open offers the restart, as its notification does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRefreshAppRequest(final BusMessages.RefreshAppRequestEvent update) {
        EventBus.getDefault().removeStickyEvent(update);
        // The dialog's texts name the app from the push, and OK opens the update intent for the
        // pushed app id and branch.
        new AlertDialog.Builder(this)
                .setTitle(Utils.getLocalString(this, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, update.appName))
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, update.appName))
                .setPositiveButton(Utils.getLocalString(this, "okButton", R.string.okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(UpdatePush.createUpdateAppIntent(MainActivity.this, update.appId, update.appBranch));
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(BusMessages.UserInfoChanged changed) {
        onUserChanged();
    }

    /**
     * A config loaded for another user is loaded anew, with its forms afresh; else only the menu
     * changes.
     */
    private void onUserChanged() {
        // Ignored before the first load and while a load is in progress.
        if (appModule == null || pendingRequest != null) {
            return;
        }
        if (appModule.shouldReloadAfterLoginChange(SnappiiApplication.getInstance().getUserInfo())) {
            // The forms are cleared before reloading so the reloaded app starts with fresh forms;
            // the module's own request is reused, so the same app is loaded again.
            SnappiiApplication.getFormManager().clear();
            loadApp(appModule.getAppLoadRequest());
        } else {
            invalidateOptionsMenu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExit(BusMessages.ExitFromApplication exit) {
        // The app module chooses how to exit; before any load the activity just finishes.
        if (appModule != null) {
            appModule.getExitBehaviour().exit(this);
        } else {
            finish();
        }
    }

    /**
     * A form past its free submissions (FormView.showSubscriptionDialog) offers the company contact
     * and the app's monthly and annual subscription plans.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedSubscription(BusMessages.NeedSubscription need) {
        Config config = SnappiiApplication.getConfig();
        // Without a config or a purchase config, no dialog is shown.
        PurchaseConfig purchase = config == null ? null : config.getPurchaseConfig();
        if (purchase != null) {
            // The nav bar color of the theme tints the dialog, with black when there is no theme.
            int color = config.getAppTheme() != null ? config.getAppTheme().getNavBarColor() : Color.BLACK;
            SubscriptionsDialogFragment.newInstance(purchase.getPhone(), purchase.getEmail(), need.callerControlId,
                    color, plan(purchase, "monthly"), plan(purchase, "annual")).show(getFragmentManager(), "SubscriptionsDialog");
        }
    }

    /** The available subscription plan of the type, or null; no store tells its price here. */
    private static SkuDetails plan(PurchaseConfig purchase, String type) {
        if (purchase.getSubscriptions() != null) {
            for (Map.Entry<String, PurchaseConfig.Subscription> plan : purchase.getSubscriptions().entrySet()) {
                // The first available plan of the type found in the map's iteration order is used,
                // with no price.
                if (type.equals(plan.getValue().getType()) && plan.getValue().isAvailable()) {
                    return new SkuDetails(plan.getKey(), null);
                }
            }
        }
        return null;
    }

    /**
     * The index of the shown tab among the app's tabs (0 when unknown).
     */
    private int getCurrentTabIndex() {
        // Needs appModule to be set; both callers run only once the app is loaded.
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
        // Leaves the container as it is; after a failed loadApp it stays hidden because loadApp
        // hid it.
        progress.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (appModule == null) {
            // No menu until the app is loaded; onAppLoaded invalidates the menu so it is built
            // then.
            return false;
        }
        ActionBarPresenter presenter = appModule.getActionBarPresenter();
        getMenuInflater().inflate(presenter.getMenu(), menu);
        presenter.configureMenu(this, menu, appModule, appModule.getConfig(), SnappiiApplication.getFormManager(), getCurrentTabIndex());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like Back, so the shown form gets the first chance to handle it.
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
        // Only a FormFragment tagged "mainFragment" is asked. When none is found, or it returns
        // false, the default Back handling runs.
        if (!(fragment instanceof FormFragment) || !((FormFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityResultBus gets each result first; only results it does not handle go to the
        // default handling.
        if (!ActivityResultBus.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(navigationReceiver);
        super.onDestroy();
    }
}
