/*
 * Receives taps on a view; SCustomButtonView calls it while enabled and ignores the returned
 * boolean.
 */
package com.solrafen.snappii.ui.view;

public interface SButtonListener {
    boolean onSButtonClick(SView view);
}
