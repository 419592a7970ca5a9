/*
 * Address-picking list input with no attributes of its own beyond those its superclasses read.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Picks one of the signed-in user's saved addresses.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class AddressInput extends AbstractListInput {

    public AddressInput() {
    }

    public AddressInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        // Reads only the fields AddressInput declares itself; the superclass constructors have
        // already read the inherited ones.
        ControlFields.read(json, this, AddressInput.class);
    }
}
