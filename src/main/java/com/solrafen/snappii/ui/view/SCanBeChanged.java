/*
 * Lets a view report user edits; SDataUploadInputView and SEditTextView call onUserInput on the
 * listener given here.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.listeners.UserInputListener;

public interface SCanBeChanged {
    void setUserInputListener(UserInputListener listener);
}
