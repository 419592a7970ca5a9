package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * An input whose value is a set of items, each edited in a form of its own pages.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public abstract class AbstractItemsSetInput extends FormInput {

    protected AbstractItemsSetInput() {
    }

    protected AbstractItemsSetInput(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, AbstractItemsSetInput.class);
    }
}
