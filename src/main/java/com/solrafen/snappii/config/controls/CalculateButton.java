/*
 * Button that names calculated fields by id; it reads no input attributes, only its own list.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Recalculates the listed calculated fields.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CalculateButton extends SnappiiButton {
    /**
     * Empty when the JSON omits the key; otherwise Gson replaces the whole list.
     */
    private List<String> calculatedFieldsId = new ArrayList<>();

    public CalculateButton() {
    }

    public CalculateButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, CalculateButton.class);
    }
}
