/*
 * Formula-driven field bound to a data field, read first as an input and then by its own
 * attributes.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A read-only input whose value a formula computes.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CalculatedField extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * Names go through DataType.resolveType, so unknown or blank names give TEXT.
     */
    private DataType dataType = DataType.TEXT;
    /**
     * May be given as a plain string, which is passed to the Formula constructor.
     */
    private Formula formula;
    private boolean recalculateOnSubmit;

    public CalculatedField() {
    }

    public CalculatedField(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, CalculatedField.class);
    }
}
