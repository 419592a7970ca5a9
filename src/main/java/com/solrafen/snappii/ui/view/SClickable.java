/*
 * Lets a view take the SButtonListener that its taps go to.
 */
package com.solrafen.snappii.ui.view;

public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
