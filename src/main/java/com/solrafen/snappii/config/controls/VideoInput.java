/*
 * A form input for a recorded video that keeps the data field it writes to and how its thumbnail
 * image is scaled, both read from the control's JSON.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A recorded video clip, shown by its thumbnail.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class VideoInput extends FormInput implements HasFieldId, Scalable {
    /**
     * Starts as FieldId.EMPTY rather than null.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;

    public VideoInput() {
    }

    public VideoInput(SnappiiButton button, JsonObject json) {
        super(button);
        // The fields common to every input are read first, then the ones VideoInput declares.
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, VideoInput.class);
    }
}
