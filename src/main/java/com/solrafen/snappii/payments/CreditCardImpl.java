package com.solrafen.snappii.payments;

/**
 * A payment card as the card input and the saved-cards list show it.
 */
public interface CreditCardImpl {
    String getCardId();

    String getNumber();

    int getExpMonth();

    int getExpYear();

    String getCVC();

    String getCardholderName();

    String getAddressLine1();

    String getAddressLine2();

    String getAddressCity();

    String getAddressState();

    String getAddressCountry();

    String getAddressZip();
}
