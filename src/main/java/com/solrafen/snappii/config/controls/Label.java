/*
 * Holds a page label's text, alignment, font size and colour, and reports textFieldId as its bound
 * field, so code working through HasFieldId reads a label like any bound input.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A text on a page, fixed or taken from a data source field (textFieldId).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Label extends SnappiiButton implements HasFieldId {
    private String text;
    private String textAlignment;
    private String verticalAlign;
    private float fontSize;
    private int color;
    /**
     * Starts as FieldId.EMPTY rather than null, so getFieldId has a value even when no text field
     * is given.
     */
    private FieldId textFieldId = FieldId.EMPTY;

    public Label() {
    }

    public Label(SnappiiButton button) {
        super(button);
    }

    public Label(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, Label.class);
    }

    @Override
    public FieldId getFieldId() {
        return textFieldId;
    }
}
