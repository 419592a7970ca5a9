/*
 * Has no attributes of its own; the constructor keeps the parsed shared attributes and hands the
 * JSON to ControlFields for this class.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * The list of deals (notifications) the server sends.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class NotificationsControl extends SnappiiButton {

    public NotificationsControl() {
    }

    public NotificationsControl(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, NotificationsControl.class);
    }
}
