package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * The reviews of an item and the button to add one.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ReviewListControl extends SnappiiButton {
    private String itemId;

    public ReviewListControl() {
    }

    public ReviewListControl(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, ReviewListControl.class);
    }
}
