/*
 * Listener for an SView's value changes plus a wantReceive flag; DUMMY answers false there and
 * does nothing on a change.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

public interface SViewListener {
    /**
     * Listener that ignores every change.
     */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public void onValueChanged(SView view) {
        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    };

    void onValueChanged(SView view);

    boolean wantReceive();
}
