package com.solrafen.snappii.ui.view.pdf;

/**
 * How a PDF form is shown: as form controls or as the PDF with the values over it.
 */
public enum FormMode {
    FORM, PDF
}
