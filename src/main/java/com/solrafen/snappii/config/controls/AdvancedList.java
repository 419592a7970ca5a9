package com.solrafen.snappii.config.controls;

/**
 * An advanced control defined in the app definition and shown inside a form page.
 */
public interface AdvancedList extends AdvancedControl {
}
