package com.solrafen.snappii.payments;

import java.math.BigDecimal;

/**
 * What a charge takes: the amount with tax and shipping, the currency and the description.
 */
public class PaymentDetails {
    private final BigDecimal amount;
    private final BigDecimal tax;
    private final BigDecimal shipping;
    private final String currency;
    private final String description;

    public PaymentDetails(BigDecimal amount, BigDecimal tax, BigDecimal shipping, String currency, String description) {
        this.amount = amount;
        this.tax = tax;
        this.shipping = shipping;
        this.currency = currency;
        this.description = description;
    }

    public BigDecimal getTotal() {
        return amount.add(tax).add(shipping);
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    /** Nothing to pay for, or no amount. */
    public static class InsufficientPaymentInfoException extends Exception {
        public InsufficientPaymentInfoException(String message) {
            super(message);
        }
    }

    /** The shipping address can't be taxed or shipped to. */
    public static class WrongAddressException extends Exception {
        public WrongAddressException(String message) {
            super(message);
        }
    }
}
