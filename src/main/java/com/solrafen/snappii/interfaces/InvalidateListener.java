/*
 * Notified with the sender object when that sender reports an invalidation.
 */
package com.solrafen.snappii.interfaces;

public interface InvalidateListener {
    void invalidated(Object sender);
}
