package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Signs the user out, after a confirmation when needConfirmation is set.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class LogoutButton extends SnappiiButton {
    private boolean needConfirmation;
    private String mode;
    private String consumerId;

    public LogoutButton() {
    }

    public LogoutButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, LogoutButton.class);
    }
}
