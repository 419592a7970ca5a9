package com.solrafen.snappii.network.exceptions;

import java.io.IOException;

/** Any failure of a call to the server: transport, parsing or an error the server answered. */
public class SnappiiClientException extends IOException {
    public SnappiiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
