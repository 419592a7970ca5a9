/*
 * Charges a card for a payment form and reports the outcome as a PaymentActionResult. run checks
 * connectivity and calls sendToPayment. On success it clears the user's shopping-cart rows when
 * the payment control draws from a shopping cart, then clears the control's stored user cards.
 * sendToPayment checks the app's payment settings, the control type and the gateway, takes the
 * shipping address from the form and builds a card. It then gets payment details from a payment
 * source and charges them through a charge service from StripeChargeServiceFactory. Failures found
 * in these checks and calls end in an unsuccessful result that carries a message.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasPaymentField;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.payments.ChargeService;
import com.solrafen.snappii.payments.PaymentConfirmation;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.sources.PaymentSourceFactory;
import com.solrafen.snappii.payments.sources.PaymentSourceImpl;
import com.solrafen.snappii.payments.stripe.StripeCard;
import com.solrafen.snappii.payments.stripe.StripeChargeServiceFactory;
import com.solrafen.snappii.submit.actionResult.PaymentActionResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public  class SendToPaymentTask extends FormSubmitTask {

    public static final String TAG = SendToPaymentTask.class.getSimpleName();


    private Config config;
    public SendToPaymentTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        PaymentActionResult submResult = null;
        if (Utils.isConnected()) {
            submResult = sendToPayment();
            setSuccessfullyFinished(submResult.isSuccess());
            if (submResult.isSuccess()) {
                // The control is looked up by the submitted form's control id. The cast relies on
                // sendToPayment, which succeeds only when that control is a PaymentControl.
                PaymentControl paymentControl = (PaymentControl) config.getControlById(getFormValue().getControlId());
                // Cart clearing happens only when the payment source type is exactly
                // "shoppingCart".
                if (paymentControl != null && paymentControl.getPaymentSourceType().equals("shoppingCart")) {
                    clearShoppingCart();
                }
                paymentControl.clearUserCards();

            }
        }else {
            // An offline submission fails with no message, unlike the failure paths in
            // sendToPayment.
            setSuccessfullyFinished(false);
            submResult = new PaymentActionResult();
            submResult.setSuccess(false);
        }
        setActionResult(submResult);

    }

    private void clearShoppingCart() {
        // The cart data source is looked up by the fixed id -2; if the config has no such source,
        // nothing is removed.
        DataSource ds = config.getDataSourceById(-2);
        if (ds != null) {
            RemoveDataQuery query = new RemoveDataQuery();
            query.setDataSourceId(ds.getId());
            List<WhereItem> where = new ArrayList<>();
            DataField userId = ds.getFieldById("snappii_userid");
            // Only rows whose "snappii_userid" field equals the current user's id as text are
            // removed; for example, user 57 matches "57", so other users' rows stay.
            WhereItem item = new WhereItem(userId, AdvancedSearchCondition.EQUALS, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND");
            where.add(item);
            query.setWhereItems(where);
            DataSourceManager.getInstance().remove(query, null);
        }


    }

    private PaymentActionResult sendToPayment(){

        PaymentActionResult result = new PaymentActionResult();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        // With no payment settings, the method stops before looking up any control.
        if (paymentSettings == null) {
            result.setSuccess(false);
            result.setResult("Payments are not configured for the application");
        }else {

            Control control = config.getControlById(getFormValue().getControlId());

            // This also covers a missing control, since instanceof is false for null.
            if (!(control instanceof PaymentControl)) {
                result.setSuccess(false);
                result.setResult("Internal error");
            } else if (!"Stripe".equals(paymentSettings.getGateway())) {
                // A blank gateway is reported as "EMPTY_GATEWAY", giving "Payments via
                // EMPTY_GATEWAY are not supported"; any other name is echoed, so a gateway "X"
                // gives "Payments via X are not supported".
                String errorMessage = StringUtils.isBlank(paymentSettings.getGateway())? "EMPTY_GATEWAY" : paymentSettings.getGateway();
                result.setSuccess(false);
                result.setResult("Payments via " + errorMessage + " are not supported");
            } else {

                // The address starts empty, so a form without an address input still passes a
                // non-null address. When several inputs hold addresses, the last one iterated is
                // used.
                SAddressInputValue.Address shippingAddress = new SAddressInputValue.Address();
                for (SValue value : getFormValue().getValues()) {
                    if (value instanceof SAddressInputValue) {
                        SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
                        if (address != null) {
                            shippingAddress = address;
                        }
                    }
                }
                StripeCard stripeCard = makeCard(getFormValue());
                PaymentControl paymentForm = (PaymentControl) control;

                int userID = SnappiiApplication.getInstance().getUserInfo().getID();
                // The payment source that computes the amount details is chosen from the settings,
                // the payment control, the form value and the current user's id.
                PaymentSourceImpl sourceImpl = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentForm, getFormValue(), userID);

                PaymentDetails paymentDetails;

                try {
                    paymentDetails = sourceImpl.getPaymentDetails(shippingAddress);
                } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
                    result.setSuccess(false);
                    result.setResult(e.getMessage());
                    return result;
                }

                // The charge service is built from the gateway's publishable key, the card made
                // from the form, and this task's requestor.
                StripeChargeServiceFactory chargeFactory = new StripeChargeServiceFactory(paymentSettings.getPublishableKey(), stripeCard, getRequestor());
                ChargeService chargeService = chargeFactory.getChargeService();

                PaymentConfirmation confirmation;
                try {
                    confirmation = chargeService.charge(paymentDetails);
                    // A failed confirmation passes its own error message through, while an
                    // exception thrown by the charge is logged and reduced to "Payment error".
                    if (confirmation.isSuccess()) {
                        result.setSuccess(true);
                    } else {
                        result.setSuccess(false);
                        result.setResult(confirmation.getErrorMessage());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "sendToPayment", e);
                    result.setSuccess(false);
                    result.setResult("Payment error");

                }

            }
        }

        return result;

    }

	/**
	 * Builds the card from the first non-empty card-input value when there is one. Otherwise it
	 * assembles the card field by field from values whose controls declare a payment field type.
	 */
	private StripeCard makeCard(SFormValue formValue) {
        StripeCard creditStripeCard;
        boolean fillBasicFields = true;

        Collection<SValue> valueCollection = formValue.getValues();

        // The Guava filter is a lazy view, so Iterables.isEmpty and Iterables.get each walk the
        // value collection again.
        Iterable<SValue> creditCardValues = FluentIterable.from(valueCollection).filter(new Predicate<SValue>() {
            @Override
            public boolean apply(SValue sValue) {
                return sValue instanceof SCardInputValue && !sValue.isEmpty();
            }
        });

        if (!Iterables.isEmpty(creditCardValues)) {
            SCardInputValue sCardInputValue = (SCardInputValue) Iterables.get(creditCardValues, 0);
            SCardInputValue.CreditCard creditCard = sCardInputValue.getCreditCard();
            creditStripeCard = new StripeCard(creditCard);
        } else {
            creditStripeCard = new StripeCard();

            for (SValue value : valueCollection) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof HasPaymentField) {
                    String paymentFieldType = ((HasPaymentField) control).getPaymentFieldType();
                    // Controls marked "_dontuse_" are skipped. When several values map to the same
                    // field type, the later value overwrites the earlier one.
                    if (!"_dontuse_".equals(paymentFieldType)) {
                        if (fillBasicFields) addFieldToCard(creditStripeCard, paymentFieldType, value.getTextValue());
                    }
                }
            }
        }
        return creditStripeCard;
    }

    private void addFieldToCard(StripeCard stripeCard, String paymentFieldType, String value) {
        // Only these four names set card fields; any other payment field type leaves the card
        // unchanged.
        switch (paymentFieldType) {
            case "cardNumber":
                stripeCard.setNumber(value);
                break;
            case "expirationMonth":
                stripeCard.setExpMonth(value);
                break;
            case "expirationYear":
                stripeCard.setExpYear(value);
                break;
            case "code":
                stripeCard.setCVC(value);
                break;
        }
    }

}
