package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Opens a list to select a record; the selection fills the target controls.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class SelectButton extends SnappiiButton {
    private int dataSourceId;
    private List<String> selectControls = new ArrayList<>();

    public SelectButton() {
    }

    public SelectButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, SelectButton.class);
    }
}
