/*
 * Reuses every LoginControl field and its JSON reading; only the type marks it as the sign-up
 * form.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * The sign-up form.
 */
@SuppressWarnings("serial")
public class SignUpControl extends LoginControl {
    public SignUpControl() {
    }

    public SignUpControl(SnappiiButton button, JsonObject json) {
        super(button, json);
    }
}
