/*
 * Thrown for an app whose owner's trial period has expired.
 */
package com.solrafen.snappii.application.exceptions;

public class CustomizableAppOwnerTrialExpiredException extends CustomizableAppExpiredException {

    public CustomizableAppOwnerTrialExpiredException(String message) {
        super(message);
    }
}
