/*
 * Lets a view write its state into a StateBundle and read it back.
 */
package com.solrafen.snappii.ui.view;

public interface CanSaveState {
    void saveState(StateBundle stateBundle);

    void restoreState(StateBundle stateBundle);
}
