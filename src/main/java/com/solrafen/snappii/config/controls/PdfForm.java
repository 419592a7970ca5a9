package com.solrafen.snappii.config.controls;

/**
 * A form shown over a PDF template.
 */
public interface PdfForm extends Control {
    String getPdfTemplate();

    boolean isViewAsPdf();
}
