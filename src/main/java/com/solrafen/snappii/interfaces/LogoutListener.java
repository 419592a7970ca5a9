/*
 * Notified when the user logs out; it takes no arguments.
 */
package com.solrafen.snappii.interfaces;

public interface LogoutListener {
    void onLogout();
}
