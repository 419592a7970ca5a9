package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.values.SCardInputValue;

import java.util.Map;

/**
 * The card that a charge or a new saved card is made from: a saved card by its id, or a card
 * number with its expiry and code.
 */
public class StripeCard {
    private String cardId;
    private String number;
    private String expMonth;
    private String expYear;
    private String cvc;

    public StripeCard() {
    }

    public StripeCard(SCardInputValue.CreditCard card) {
        cardId = card.getCardId();
        number = card.getNumber();
        expMonth = String.valueOf(card.getExpMonth());
        expYear = String.valueOf(card.getExpYear());
        cvc = card.getCVC();
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    void putParams(Map<String, Object> params) {
        params.put("stripeCardId", cardId);
        params.put("number", number);
        params.put("expirationMonth", expMonth);
        params.put("expirationYear", expYear);
        params.put("cvc", cvc);
    }
}
