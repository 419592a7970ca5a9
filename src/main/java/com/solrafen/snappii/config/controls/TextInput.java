/*
 * Describes a text input bound to a field, with data type, placeholder, default, instructions and
 * limits, plus the payment card field it can supply. The JSON constructor reads the inherited
 * input attributes, then its own, then appends the validations ValidationsFactory builds for it.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.ui.validation.ValidationsFactory;

import lombok.Getter;
import lombok.Setter;

/**
 * A text input: data type, placeholder, instructions, limits and speech-to-text.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TextInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue, HasPaymentField {
    private DataType dataType = DataType.TEXT;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private String defaultValue;
    private Instructions instructions;
    private int maxValue;
    private boolean showSpeechToText;
    private String paymentFieldType = "";
    private String inputThemeName;
    private boolean scrollable;
    private boolean autoExtension;
    private int maxHeight;

    public TextInput() {
    }

    public TextInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, TextInput.class);
        // Runs last, so the factory sees every field already read.
        getValidations().addAll(ValidationsFactory.forInput(this));
    }

    /**
     * A get-style accessor beside Lombok's isAutoExtension; both return the same field.
     */
    public boolean getAutoExtension() {
        return autoExtension;
    }
}
