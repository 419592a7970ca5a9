package com.solrafen.snappii.config.controls;

/**
 * A control that lays out pages of other controls inside a form page.
 */
@SuppressWarnings("serial")
public class ContainerControl extends SnappiiButton {
    public ContainerControl() {
    }

    public ContainerControl(Control button) {
        super(button);
    }
}
