/*
 * Carries only pdfUrl beyond the shared button attributes, read from the definition JSON after the
 * copy constructor fills the rest.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Opens a PDF from the server (SPDFButtonView, PDFRunListener).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class PDFButton extends SnappiiButton {
    private String pdfUrl;

    public PDFButton() {
    }

    public PDFButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, PDFButton.class);
    }
}
