package com.solrafen.snappii.ui.view;

public interface BackButtonListener {
    /** @return true when the event was consumed */
    boolean onBackButtonPressed();
}
