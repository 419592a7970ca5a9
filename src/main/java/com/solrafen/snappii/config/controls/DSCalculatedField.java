package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A calculated field over data source records: an aggregate of one field.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class DSCalculatedField extends CalculatedField {
    private int dataSourceId;
    private String dataSourceField;
    private String aggregateFunction;
    private String dsFieldType = "";

    public DSCalculatedField() {
    }

    public DSCalculatedField(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, DSCalculatedField.class);
    }
}
