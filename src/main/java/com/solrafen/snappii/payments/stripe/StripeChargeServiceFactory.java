/*
 * Makes a charge service bound to one publishable key, card and requestor. Each charge builds a
 * "charge" StripeCommand, adds the total, currency and description, and sends it. The reply's
 * success flag and errorMessage become the PaymentConfirmation.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.payments.ChargeService;
import com.solrafen.snappii.payments.PaymentConfirmation;
import com.solrafen.snappii.payments.PaymentDetails;

import org.json.JSONObject;

/**
 * Makes the Stripe charge service: the card and the amount go through the server to the gateway,
 * which answers paid or declined.
 */
public class StripeChargeServiceFactory {
    private final String publishableKey;
    private final StripeCard card;
    private final NewSnappiiRequestor requestor;

    public StripeChargeServiceFactory(String publishableKey, StripeCard card, NewSnappiiRequestor requestor) {
        this.publishableKey = publishableKey;
        this.card = card;
        this.requestor = requestor;
    }

    public ChargeService getChargeService() {
        return new ChargeService() {
            @Override
            public PaymentConfirmation charge(PaymentDetails details) throws Exception {
                StripeCommand command = StripeCommand.create("charge", publishableKey, card);
                // getTotal adds amount, tax and shipping; toPlainString avoids exponent form, so
                // 1E+3 goes out as "1000".
                command.getParams().put("amount", details.getTotal().toPlainString());
                command.getParams().put("currency", details.getCurrency());
                command.getParams().put("description", details.getDescription());
                try {
                    JSONObject reply = new JSONObject(requestor.executeCommand(command));
                    // A reply without success counts as unpaid, and errorMessage stays null when
                    // absent.
                    return new PaymentConfirmation(reply.optBoolean("success"), reply.optString("errorMessage", null));
                } catch (SnappiiApiException declined) {
                    return new PaymentConfirmation(false, declined.getMessage());
                }
            }
        };
    }
}
