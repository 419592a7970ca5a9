package com.solrafen.snappii.config.controls;

/**
 * A label with rich (HTML) text, read by its own type adapter.
 */
@SuppressWarnings("serial")
public class AdvancedLabel extends Label {
    public AdvancedLabel() {
    }
}
