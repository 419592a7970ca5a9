package com.solrafen.snappii.config.controls;

/**
 * A control placed over a PDF page; a null frame means it is not on the PDF.
 */
public interface PdfControl extends Control {
    SnappiiFrame getPdfFrame();
}
