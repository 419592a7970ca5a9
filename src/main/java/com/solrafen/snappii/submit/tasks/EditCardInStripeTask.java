/*
 * Sends an edit of a saved card's expiry month and year. The edit is built from the form's payment
 * fields, the app id, the signed-in user's id and the "StripeId" raw value of the data-source item
 * the form was opened on. The local copy of the card is updated only after the command returns
 * without throwing, so a failed request leaves the cached expiry as it was. As in
 * AddStripeCardTask, an offline device makes the task finish failed with no result text.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.network.commands.EditCardCommand;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes a saved card's expiry ("submitEditCard"); the card is the one the form was opened on
 * from the saved-cards list.
 */
class EditCardInStripeTask extends FormSubmitTask {
    private static final String TAG = EditCardInStripeTask.class.getSimpleName();

    private final Config config;

    public EditCardInStripeTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        ActionResult result = new ActionResult();
        if (Utils.isConnected()) {
            // Uses the shared lookup, so the expiry controls must carry the payment field types
            // "expirationMonth" and "expirationYear".
            Map<String, String> fields = AddStripeCardTask.paymentFields(config, getFormValue());
            EditCardCommand command = new EditCardCommand.EditCardCommandBuilder(
                    String.valueOf(SnappiiApplication.getInstance().getAppModule().getAppId()),
                    String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()))
                    .setStripeCardId(getFormValue().getDatasourceItem().getRawValues().get("StripeId"))
                    .setExpirationMonth(fields.get("expirationMonth"))
                    .setExpirationYear(fields.get("expirationYear"))
                    .build();
            try {
                getRequestor().executeCommand(command);
                // The cards' data source copy gets the new expiry too.
                Map<String, String> expiry = new HashMap<>();
                expiry.put("ExpMonth", fields.get("expirationMonth"));
                expiry.put("ExpYear", fields.get("expirationYear"));
                // Only the two expiry fields are passed, matched to the row by the item's primary
                // key.
                DataSourceManager.getInstance().update(-5, getFormValue().getDatasourceItem().getPrimaryKey(), expiry);
                result.setSuccess(true);
            } catch (Exception e) {
                Log.e(TAG, "editCard", e);
                result.setResult(e.getMessage());
            }
        }
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }
}
