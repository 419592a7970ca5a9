package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A picture on a page: the control's image URL, or one taken from a data source field.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Image extends SnappiiButton implements HasFieldId {
    private FieldId imageFieldId = FieldId.EMPTY;

    public Image() {
    }

    public Image(SnappiiButton button) {
        super(button);
    }

    public Image(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, Image.class);
    }

    @Override
    public FieldId getFieldId() {
        return imageFieldId;
    }
}
