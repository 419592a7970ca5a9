package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

import lombok.Getter;
import lombok.Setter;

/**
 * A bar code or QR code read with the camera; the picture can be sent as parameterImageName.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CodeInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    private boolean qrCode;
    private boolean useFrontCamera;
    private String parameterImageName;

    public CodeInput() {
    }

    public CodeInput(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, CodeInput.class);
    }

    public boolean isQRCode() {
        return qrCode;
    }
}
