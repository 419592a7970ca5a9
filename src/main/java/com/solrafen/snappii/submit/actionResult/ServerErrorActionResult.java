/*
 * Wraps a failed server API call as a failed action result. The user-facing message is the
 * exception's localized error text, and the error code decides whether the caller may retry.
 */
package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

import java.util.Arrays;

public class ServerErrorActionResult extends ActionResult {
    private SnappiiApiException exception;

    public ServerErrorActionResult(SnappiiApiException exception) {
        this.exception = exception;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String getResult() {
        return SnappiiApiExceptionHelper.getLocalizedMessageError(exception);
    }

    @Override
    public boolean isRecoverableAfterError() {
        // XOR with true negates the membership test. A disabled user, a disabled app or a missing
        // form is not recoverable, and any other error code is.
        return true ^ Arrays.asList(SnappiiApiErrorCode.USER_ID_DISABLED,
                SnappiiApiErrorCode.APP_IS_DISABLED,
                SnappiiApiErrorCode.FORM_IS_NOT_FOUND)
                .contains(exception.getSnappiiApiErrorCode());
    }

    public SnappiiApiException getException() {
        return exception;
    }
}
