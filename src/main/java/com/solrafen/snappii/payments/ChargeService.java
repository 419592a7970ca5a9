package com.solrafen.snappii.payments;

/**
 * Charges the payer's card with what PaymentDetails says.
 */
public interface ChargeService {
    PaymentConfirmation charge(PaymentDetails details) throws Exception;
}
