package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A form input that can also serve a login or sign-up form; loginField names what it supplies
 * there ("email", "password", "name", ...).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class LoginSignUpInput extends FormInput {
    private String loginField;

    public LoginSignUpInput() {
    }

    public LoginSignUpInput(SnappiiButton button) {
        super(button);
    }

    public LoginSignUpInput(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, LoginSignUpInput.class);
    }
}
