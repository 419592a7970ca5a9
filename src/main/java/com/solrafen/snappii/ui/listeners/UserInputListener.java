package com.solrafen.snappii.ui.listeners;

/**
 * Told when the user (not the code) changed a value.
 */
public interface UserInputListener {
    void onUserInput();
}
