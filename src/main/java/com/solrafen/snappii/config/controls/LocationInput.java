/*
 * Describes a form input bound to a field for the device location, with an includeMapImage switch
 * and the names of the address, latitude, longitude and map image parameters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * The device location, with an optional map image.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class LocationInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    private boolean includeMapImage;
    private String addressParameterName;
    private String latitudeParameterName;
    private String longitudeParameterName;
    private String mapImageParameterName;

    public LocationInput() {
    }

    public LocationInput(SnappiiButton button, JsonObject json) {
        super(button);
        // readInput runs before the class-level read, and both take the same JSON object.
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, LocationInput.class);
    }
}
