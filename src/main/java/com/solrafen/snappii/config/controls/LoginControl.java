package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * The login form. loginMode "Custom" logs in through the consumer's own operation.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class LoginControl extends UniversalForm {
    private String loginMode;
    private String consumerId;
    private String operationName;

    public LoginControl() {
    }

    public LoginControl(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, LoginControl.class);
    }
}
