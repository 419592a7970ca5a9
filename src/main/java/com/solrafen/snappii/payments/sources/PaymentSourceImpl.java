/*
 * Gives the details of a payment for a shipping address, which decides tax and shipping. The three
 * exceptions separate transport, nothing-to-pay and bad-address cases.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.values.SAddressInputValue;

import java.io.IOException;

/**
 * Where the amount of a payment comes from.
 */
public interface PaymentSourceImpl {
    PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException;
}
