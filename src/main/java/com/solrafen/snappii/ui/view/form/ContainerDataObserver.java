package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.values.SValue;

/**
 * A container view told by its form about value, enable and visibility changes.
 */
public interface ContainerDataObserver {
    void notifyValueChanged(SValue value);

    void notifyEnableChanged(String controlId, boolean isEnable);

    void notifyVisibleChanged(String controlId, boolean isVisible);
}
