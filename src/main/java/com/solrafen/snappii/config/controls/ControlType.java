package com.solrafen.snappii.config.controls;

/**
 * How a control is shown: inside its page frame, over the whole screen, or not at all.
 */
public enum ControlType {
    FRAME,
    FULL_SCREEN,
    INVISIBLE
}
