package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * The action a form button runs when it is tapped.
 */
public interface Executor {
    void execute();
}
