package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A form over a PDF template; its pages carry the PDF canvas and its controls their PDF frames.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class PdfFormControl extends UniversalForm implements PdfForm {
    private String pdfTemplate;
    private boolean viewAsPdf;

    public PdfFormControl() {
    }

    public PdfFormControl(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, PdfFormControl.class);
    }

    /**
     * True for a PDF form and for a button that wraps one.
     */
    public static boolean isPdfFormControl(Control control) {
        return getPdfControl(control) != null;
    }

    /**
     * The PDF form itself or the one a button wraps; null for anything else.
     */
    public static PdfFormControl getPdfControl(Control control) {
        if (control instanceof PdfFormControl) {
            return (PdfFormControl) control;
        }
        if (control != null && control.isControlContainer() && control.getWrappedControl() instanceof PdfFormControl) {
            return (PdfFormControl) control.getWrappedControl();
        }
        return null;
    }
}
