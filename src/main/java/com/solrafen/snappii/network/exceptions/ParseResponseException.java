/*
 * A reply that couldn't be read as its type; the message reads "Cannot parse T: M" and keeps the
 * cause.
 */
package com.solrafen.snappii.network.exceptions;

public class ParseResponseException extends SnappiiClientException {
    public ParseResponseException(String typeName, String message, Exception cause) {
        super("Cannot parse " + typeName + ": " + message, cause);
    }
}
