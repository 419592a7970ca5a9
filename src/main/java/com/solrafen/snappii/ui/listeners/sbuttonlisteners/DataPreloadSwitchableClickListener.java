/*
 * Data preload button that also toggles offline mode. In offline mode a tap only switches the
 * buttons' state through the offline mode manager. Otherwise it preloads data and switches the
 * buttons' state after a successful load. The loading flag is mirrored to the offline mode manager
 * before the view is enabled or disabled.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SView;

public class DataPreloadSwitchableClickListener extends DataPreloadClickListener {

    public DataPreloadSwitchableClickListener(DataPreloadButton button, SView view) {
        super(button, view);
    }

    @Override
    public void execute() {
        if (OfflineModeManager.getInstance().isOffline()) {
            OfflineModeManager.getInstance().changeButtonsState(((View) view).getContext());
        } else {
            super.execute();
        }
    }

    @Override
    protected void onSuccessLoading() {
        super.onSuccessLoading();
        OfflineModeManager.getInstance().changeButtonsState(((View) view).getContext());
    }

    @Override
    protected void updateLoadingProgress(boolean toState) {
        OfflineModeManager.getInstance().setLoadingInProgress(toState);
        super.updateLoadingProgress(toState);
    }
}
