package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

/**
 * A view made for a config control. Every implementer is an android View.
 */
public interface SView<V extends SValue> {
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    V getValue();

    /** The value may be null when the form has none for the control. */
    void setValue(V value);

    String getControlId();

    void setControlId(String controlId);

    void setSViewListener(SViewListener listener);

    boolean isViewEnabled();

    void setViewEnabled(boolean enabled);

    boolean isVisible();

    void setVisible(boolean visible);
}
