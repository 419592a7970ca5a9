/*
 * Two-state input bound to a field; the superclass constructor reads the inherited attributes
 * before this class reads its own.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import lombok.Getter;
import lombok.Setter;

/**
 * A two-state input; its value is yesValue or noValue.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class BooleanInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * These defaults are kept unless the JSON gives the keys a non-null value.
     */
    private String yesValue = "Yes";
    private String noValue = "No";
    /**
     * Null when the JSON omits it.
     */
    private String defaultValue;

    public BooleanInput() {
    }

    public BooleanInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, BooleanInput.class);
    }
}
