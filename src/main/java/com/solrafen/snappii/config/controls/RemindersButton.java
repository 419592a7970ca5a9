package com.solrafen.snappii.config.controls;

/**
 * A button that opens its form of reminders once the reminder permissions are granted
 * (RemindersClickListener).
 */
@SuppressWarnings("serial")
public class RemindersButton extends SnappiiButton {
}
