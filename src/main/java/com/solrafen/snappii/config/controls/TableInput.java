package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A table of rows the user adds and edits in a sub-form.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TableInput extends AbstractTableInput {
    private List<Control> cellControls;
    private int cellViewHeight;

    public TableInput() {
    }

    public TableInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, TableInput.class);
    }
}
