package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The payment form: what is paid for (paymentSourceType "shoppingCart" or a fixed amount) and
 * the signed-in user's cards, loaded once and kept until cleared.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class PaymentControl extends UniversalForm {
    private String paymentSourceType = "";
    private double amount;
    private String currency;
    private String description;
    private boolean submitParentForm;
    private transient List<Object> userCards;

    public PaymentControl() {
    }

    public PaymentControl(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, PaymentControl.class);
    }

    public void clearUserCards() {
        userCards = null;
    }
}
