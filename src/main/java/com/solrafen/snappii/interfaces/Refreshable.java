/*
 * Implemented by objects that can be told to refresh.
 */
package com.solrafen.snappii.interfaces;

public interface Refreshable {
    void refresh();
}
