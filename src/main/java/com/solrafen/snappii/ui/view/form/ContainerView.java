/*
 * Combines the refresh, lifecycle, state-saving, input, click, search, activity-result, app-menu
 * and data-observer roles for a container. It adds radio-group queries, which
 * AbstractContainerView answers by passing its visible views to RadioInputManager.
 */
package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;

public interface ContainerView extends Refreshable, ViewLifecycleListener, CanSaveState, SCanBeChanged, SClickable, SSearchable, WaitActivityResult, WantToAppMenu, ContainerDataObserver {

    void updateRadioInputValue(String controlId, String controlIdToEnable, boolean isEnabled);

    boolean isRadioGroupEnabled(String radioGroupId);

}
