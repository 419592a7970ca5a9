/*
 * Reads the form's card fields, builds a card from them and, if the number passes a local
 * card-type check, sends an "addCard" command with the app's publishable payment key through the
 * task's requestor. The command's reply goes to CardInputPresenter to be added to the cards' data
 * source. run records an ActionResult, and its success flag becomes the task's finished flag. Its
 * text is the local check's message or the exception's message. paymentFields is also used by
 * EditCardInStripeTask.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasPaymentField;
import com.solrafen.snappii.payments.stripe.StripeCard;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.payments.stripe.StripeCommand;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.CardInputPresenter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves a new card for the signed-in user ("submitAddCard"): the card fields of the form go
 * through the server to the payment gateway; the saved card is copied into the cards' data source.
 */
class AddStripeCardTask extends FormSubmitTask {
    private static final String TAG = AddStripeCardTask.class.getSimpleName();

    /**
     * Used for two things: finding each value's control, and reading the publishable key from the
     * payment settings.
     */
    private final Config config;

    public AddStripeCardTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        // Starts unsuccessful with no text, so an offline device tries nothing and the task
        // finishes failed with a null result text.
        ActionResult result = new ActionResult();
        if (Utils.isConnected()) {
            Map<String, String> fields = paymentFields(config, getFormValue());
            StripeCard card = new StripeCard();
            card.setNumber(fields.get("cardNumber"));
            card.setExpMonth(fields.get("expirationMonth"));
            card.setExpYear(fields.get("expirationYear"));
            card.setCVC(fields.get("code"));
            // Only the number is checked here; when getType returns null, no command is sent, so
            // the expiry and code are not checked on this side.
            if (new CreditCardValidator().getType(fields.get("cardNumber")) == null) {
                result.setResult(Utils.getLocalString("invalidCardNumber", "The card number is invalid"));
            } else try {
                // Any exception, whether from sending the command or from adding its reply, lands
                // in the catch below and leaves success false.
                CardInputPresenter.addCardToDatasource(getRequestor().executeCommand(
                        StripeCommand.create("addCard", config.getPaymentSettings().getPublishableKey(), card)));
                result.setSuccess(true);
            } catch (Exception e) {
                Log.e(TAG, "addCard", e);
                result.setResult(e.getMessage());
            }
        }
        // Both setters run on every path, so callers can read the finished flag and the result
        // once run returns.
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }

    /**
     * The form's values by the payment field type of their controls (cardNumber, expirationMonth,
     * expirationYear, code).
     */
    static Map<String, String> paymentFields(Config config, SFormValue formValue) {
        // Keyed by payment field type; if two controls share a type, the later value wins. A value
        // whose control is missing or not a HasPaymentField is skipped, so get returns null for an
        // absent field.
        Map<String, String> fields = new HashMap<>();
        for (SValue value : formValue.getValues()) {
            Control control = config.getControlById(value.getControlId());
            if (control instanceof HasPaymentField) {
                fields.put(((HasPaymentField) control).getPaymentFieldType(), value.getTextValue());
            }
        }
        return fields;
    }
}
