/*
 * Base of the expiry exceptions; catching it covers every expired case.
 */
package com.solrafen.snappii.application.exceptions;

public class CustomizableAppExpiredException extends Exception {

    public CustomizableAppExpiredException(String message) {
        super(message);
    }
}
