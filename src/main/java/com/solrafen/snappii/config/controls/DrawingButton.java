/*
 * Button control that adds nothing to SnappiiButton; one constructor only sets the control id.
 */
package com.solrafen.snappii.config.controls;

@SuppressWarnings("serial")
public class DrawingButton extends SnappiiButton {
    private static final String TAG = DrawingButton.class.getName();

    public DrawingButton(String controlId) {
        setControlId(controlId);
    }

    public DrawingButton() {
    }
}
