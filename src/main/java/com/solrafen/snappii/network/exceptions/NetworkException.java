/*
 * Transport failure. A nonzero HTTP code is appended, as in "msg (HTTP 500)"; zero leaves the
 * message as given.
 */
package com.solrafen.snappii.network.exceptions;

public class NetworkException extends SnappiiClientException {
    public NetworkException(String message, Exception cause, int httpCode) {
        super(httpCode == 0 ? message : message + " (HTTP " + httpCode + ")", cause);
    }
}
