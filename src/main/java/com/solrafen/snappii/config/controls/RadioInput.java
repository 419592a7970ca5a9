package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A two-state input in a group where only one input is on.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class RadioInput extends BooleanInput {
    private String groupId;

    public RadioInput() {
    }

    public RadioInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, RadioInput.class);
    }
}
