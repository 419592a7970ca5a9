package com.solrafen.snappii.network.exceptions;

/** An error the server answered with; getMessage() is the server's message. */
public class SnappiiApiException extends SnappiiClientException {
    private final SnappiiApiErrorCode errorCode;

    public SnappiiApiException(SnappiiApiErrorCode errorCode, String message) {
        super(message, null);
        this.errorCode = errorCode;
    }

    public SnappiiApiErrorCode getSnappiiApiErrorCode() {
        return errorCode;
    }
}
