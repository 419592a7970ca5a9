package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Picks one of the signed-in user's saved payment cards; the *CtrlId fields name the card form's inputs.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CardInput extends AbstractListInput {
    private String cardNumberCtrlId;
    private String expMonthCtrlId;
    private String expYearCtrlId;
    private String cvcCtrlId;
    private String cardholderNameCtrlId;

    public CardInput() {
    }

    public CardInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, CardInput.class);
    }
}
