/*
 * Sound-recording input bound to a field, read from JSON in two passes: the shared input
 * attributes first, then its own.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A recorded sound clip.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class AudioInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    private int maxDuration;
    /**
     * Kept when the JSON omits recordQuality; names match in any case, so "low" gives LOW.
     */
    private RecordQuality recordQuality = RecordQuality.HIGH;

    public AudioInput() {
    }

    public AudioInput(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, AudioInput.class);
    }

    /**
     * The recorder's quality codes, in order.
     */
    public enum RecordQuality {
        LOW,
        HIGH
    }
}
