package com.solrafen.snappii.ui.view;

import android.widget.EditText;

import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows an input's instructions when its text breaks a rule: the error message of the
 * instructions, else their text, else a general message.
 */
public class InstructionsPresenter {
    private final EditText editText;
    private final Instructions instructions;

    public InstructionsPresenter(EditText editText, Instructions instructions) {
        this.editText = editText;
        this.instructions = instructions;
    }

    public void showError() {
        String message = null;
        if (instructions != null) {
            message = StringUtils.isNotBlank(instructions.getErrorMessage()) ? instructions.getErrorMessage() : instructions.getText();
        }
        if (StringUtils.isBlank(message)) {
            message = Utils.getLocalString("invalidValue", "Invalid value");
        }
        editText.setError(message);
    }

    public void hideError() {
        editText.setError(null);
    }
}
