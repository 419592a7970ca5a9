package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * An input that picks one record of the signed-in user (a card, an address).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public abstract class AbstractListInput extends AbstractItemsSetInput {
    private String header;
    private String placeholder;
    private String emptyMessage;

    protected AbstractListInput() {
    }

    protected AbstractListInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, AbstractListInput.class);
    }
}
