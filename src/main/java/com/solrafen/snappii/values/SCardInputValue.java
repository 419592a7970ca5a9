/*
 * Holds a payment card entered in a control. setCreditCard stores the card, marks the value empty
 * when the card is null and uses the card number as the text value; clone makes a copy with a new
 * control id that shares the same card object. CreditCard carries the card and billing fields read
 * through CreditCardImpl. Its setters return the card for chaining, and the string forms of the
 * expiry setters parse the text to an int.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.payments.CreditCardImpl;

import java.io.Serializable;

public class SCardInputValue extends SValue {

    /**
     * Null until setCreditCard is called; getCreditCard then returns that same object.
     */
    private CreditCard creditCard;

    public SCardInputValue() {
        super();
    }

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SCardInputValue other) {
        super.copyTo(other);
        // Assignment copies the reference, so both values see later changes to the card.
        other.creditCard = this.creditCard;
    }

    @Override
    public SCardInputValue clone(String newControlId) {
        SCardInputValue cloned = new SCardInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
        setEmpty(creditCard == null);
        // The text value is the card's number at this call; later setNumber calls on the card
        // don't change it.
        setTextValue(creditCard == null ? "" : creditCard.getNumber());
    }

    /**
     * Setters store what they are given without checks; expiry fields that were never set read 0.
     */
    public static class CreditCard implements CreditCardImpl, Serializable {
        private String brand;
        private String cardId;
        private String number;
        private int expMonth;
        private int expYear;
        private String cvc;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;
        private String cardholderName;

        public String getBrand() {
            return brand;
        }

        public CreditCard setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        @Override
        public String getCardId() {
            return cardId;
        }

        public CreditCard setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        @Override
        public String getNumber() {
            return number;
        }

        public CreditCard setNumber(String number) {
            this.number = number;
            return this;
        }

        @Override
        public int getExpMonth() {
            return expMonth;
        }

        /**
         * The month is stored as given, without a range check, so 13 is kept.
         */
        public CreditCard setExpMonth(int expMonth) {
            this.expMonth = expMonth;
            return this;
        }

        /**
         * Text such as " 07 " sets 7; text that is not an integer sets 0.
         */
        public CreditCard setExpMonth(String expMonth) {
            return setExpMonth(parseInt(expMonth));
        }

        @Override
        public int getExpYear() {
            return expYear;
        }

        public CreditCard setExpYear(int expYear) {
            // The year is stored as given, so a two-digit 30 stays 30 and is not turned into a
            // four-digit year.
            this.expYear = expYear;
            return this;
        }

        public CreditCard setExpYear(String expYear) {
            return setExpYear(parseInt(expYear));
        }

        @Override
        public String getCVC() {
            return cvc;
        }

        public CreditCard setCvc(String cvc) {
            this.cvc = cvc;
            return this;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        public CreditCard setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        public CreditCard setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        public CreditCard setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        public CreditCard setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        public CreditCard setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        public CreditCard setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }

        public CreditCard setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        /**
         * Trims before parsing; null, blank, non-numeric or out-of-int-range text all give 0, so
         * "2030" gives 2030 and "12/30" gives 0.
         */
        private static int parseInt(String s) {
            try {
                return Integer.parseInt(s == null ? "" : s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
