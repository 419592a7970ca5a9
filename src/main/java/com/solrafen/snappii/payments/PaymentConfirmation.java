package com.solrafen.snappii.payments;

/**
 * The gateway's answer to a charge: paid, or declined with its message.
 */
public class PaymentConfirmation {
    private final boolean success;
    private final String errorMessage;

    public PaymentConfirmation(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
