/*
 * Carries one activity result to the view that asked for it. The control id is fixed when the
 * request starts, and the result code and returned intent are filled in later through the setters.
 */
package com.solrafen.snappii.ui.view;

import android.content.Intent;

/**
 * An activity result addressed to the view of one control.
 */
public class SBundle {
    /**
     * Views compare this id with their own to decide whether a result is theirs.
     */
    private final String controlId;
    private int resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}
