/*
 * Holds the app-wide offline switch in one lazily created instance. init loads the saved state
 * from the default preferences; changeButtonsState flips and saves it, tells every registered
 * listener and refreshes the activity's menu. setLoadingInProgress notifies the same listeners,
 * which can then pass their views to updateViewState to bring offline buttons in line with both
 * flags. Before init runs, the switch reads as online.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Offline mode of the app: the switch the offline buttons and the menu item show. The state is
 * kept in the preferences so it survives a restart.
 */
public class OfflineModeManager {

    private static final String PREF_OFFLINE = "offlineMode";
    private static OfflineModeManager instance;

    public interface OfflineStateChangeListener {
        void onOfflineStateChange();
    }

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may register or unregister during
     * a notification without breaking the loop.
     */
    private final List<OfflineStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean offline;
    private boolean loadingInProgress;

    public static synchronized OfflineModeManager getInstance() {
        if (instance == null) {
            instance = new OfflineModeManager();
        }
        return instance;
    }

    /**
     * Loading progress is reset here, since it is never stored.
     */
    public void init() {
        offline = prefs().getBoolean(PREF_OFFLINE, false);
        loadingInProgress = false;
    }

    public boolean isOffline() {
        return offline;
    }

    /** Switches between offline and online and tells every view and menu showing it. */
    public void changeButtonsState(Context context) {
        // The flag flips first and is then saved, so listeners called below already read the new
        // state.
        offline = !offline;
        prefs().edit().putBoolean(PREF_OFFLINE, offline).apply();
        for (OfflineStateChangeListener listener : listeners) {
            listener.onOfflineStateChange();
        }
        if (context instanceof Activity) {
            ((Activity) context).invalidateOptionsMenu();
        }
        // Back online: what was queued while offline is sent.
        if (Utils.isConnected() && SnappiiApplication.getConfig() != null) {
            // Started whenever a connection exists and the config is loaded; the service's action
            // is taken from OfflineSubmitService for this context.
            context.startService(new Intent(context, OfflineSubmitService.class)
                    .setAction(OfflineSubmitService.getOfflineSubmitIntentAction(context)));
        }
    }

    public void setLoadingInProgress(boolean inProgress) {
        loadingInProgress = inProgress;
        for (OfflineStateChangeListener listener : listeners) {
            listener.onOfflineStateChange();
        }
    }

    /**
     * Views that are not offline buttons are ignored. The check state is set only when it differs,
     * so a button already in step is left untouched.
     */
    public void updateViewState(List<SView> views) {
        for (SView view : views) {
            if (view instanceof SOfflineButtonView) {
                SOfflineButtonView button = (SOfflineButtonView) view;
                button.setLoadingInProgress(loadingInProgress);
                if (button.isChecked() != offline) {
                    button.setChecked(offline);
                }
            }
        }
    }

    public void registerStateChangedListener(OfflineStateChangeListener listener) {
        // A listener already present is not added again, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterStateChangedListener(OfflineStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Uses the application instance, so the same preferences are read whatever context called in.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(SnappiiApplication.getInstance());
    }
}
