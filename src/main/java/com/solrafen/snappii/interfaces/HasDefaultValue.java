/*
 * Implemented by things that supply a default value as text.
 */
package com.solrafen.snappii.interfaces;

public interface HasDefaultValue {
    String getDefaultValue();
}
