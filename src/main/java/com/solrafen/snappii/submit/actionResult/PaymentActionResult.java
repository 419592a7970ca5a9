package com.solrafen.snappii.submit.actionResult;

/**
 * Result of a payment action; the actions after a failed payment don't run.
 */
public class PaymentActionResult extends ActionResult {
    @Override
    public boolean failNextOnError() {
        return true;
    }
}
