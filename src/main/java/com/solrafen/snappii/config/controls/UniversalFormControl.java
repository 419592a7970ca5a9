/*
 * A form control with no behaviour of its own: each constructor passes its arguments straight to
 * the matching UniversalForm constructor.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * A plain form.
 */
@SuppressWarnings("serial")
public class UniversalFormControl extends UniversalForm {
    public UniversalFormControl() {
    }

    public UniversalFormControl(Control button) {
        super(button);
    }

    public UniversalFormControl(SnappiiButton button, JsonObject json) {
        super(button, json);
    }
}
