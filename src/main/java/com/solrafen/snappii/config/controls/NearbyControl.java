package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Businesses near the device: its categories, the businesses of the one picked, their map markers
 * and the favourites.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class NearbyControl extends SnappiiButton {
    private List<Category> categories = new ArrayList<>();

    public NearbyControl() {
    }

    public NearbyControl(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, NearbyControl.class);
    }
}
