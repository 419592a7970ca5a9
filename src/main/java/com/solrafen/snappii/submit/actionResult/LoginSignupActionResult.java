package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

/**
 * Result of a login or sign-up action; the actions after a failed login don't run, and a login
 * or sign-up the server refused is dropped from the queue, not sent again.
 */
public class LoginSignupActionResult extends ActionResult {
    private final SyncCallResult callResult;
    private String email;
    private String password;

    public LoginSignupActionResult(SyncCallResult callResult) {
        this.callResult = callResult;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A refused login or sign-up tells the server's message. */
    @Override
    public String getResult() {
        String result = super.getResult();
        return result == null && !isSuccess() && callResult != null && callResult.hasError()
                ? callResult.exception.getMessage() : result;
    }

    @Override
    public boolean failNextOnError() {
        return true;
    }

    @Override
    public boolean isRecoverableAfterError() {
        return callResult == null || !(callResult.exception instanceof SnappiiApiException);
    }
}
