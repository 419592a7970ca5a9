/*
 * Holds one validation outcome: the status is fixed when the object is built, while the message,
 * control id and page can be set afterwards to point the user at the failing input.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;

/**
 * Outcome of a validation: status 0 is valid; message, control id and page locate the error.
 */
public class ValidationResult {
    /**
     * One shared instance built with status 0 and no message; a setter called on it changes it for
     * every holder.
     */
    public static final ValidationResult OK = new ValidationResult();

    private int status;
    private LocalizedString message;
    private String controlId;
    /**
     * Stays 0 until setPage is called.
     */
    private int page;

    public ValidationResult() {
        this(0);
    }

    public ValidationResult(int status) {
        this.status = status;
    }

    public ValidationResult(int status, LocalizedString message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public LocalizedString getMessage() {
        return message;
    }

    public void setMessage(LocalizedString message) {
        this.message = message;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
