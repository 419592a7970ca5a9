package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * An input whose value is a table of rows kept in a data source.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public abstract class AbstractTableInput extends AbstractItemsSetInput {
    private int dataSourceId;

    protected AbstractTableInput() {
    }

    protected AbstractTableInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, AbstractTableInput.class);
    }
}
