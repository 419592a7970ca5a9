/*
 * Declares a clear operation for views whose input can be emptied.
 */
package com.solrafen.snappii.ui.view;

public interface SCanBeCleared {
    void clear();
}
