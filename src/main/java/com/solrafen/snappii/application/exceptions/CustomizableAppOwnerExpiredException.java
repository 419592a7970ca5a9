/*
 * Thrown for an app whose owner's paid subscription has expired.
 */
package com.solrafen.snappii.application.exceptions;

public class CustomizableAppOwnerExpiredException extends CustomizableAppExpiredException {

    public CustomizableAppOwnerExpiredException(String message) {
        super(message);
    }
}
