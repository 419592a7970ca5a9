package com.solrafen.snappii.config.controls;

/**
 * An input that supplies one card field of a payment: "cardNumber", "expirationMonth",
 * "expirationYear" or "code".
 */
public interface HasPaymentField {
    String getPaymentFieldType();
}
