package com.solrafen.snappii.ui.view.pdf;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfForm;

import org.apache.commons.lang3.StringUtils;

public class SnappiiPdfFormViewKt {

    /**
     * A form can be shown over its PDF when it has a PDF template.
     */
    public static boolean canDisplayAsPdfForm(Control control) {
        return control instanceof PdfForm && StringUtils.isNotBlank(((PdfForm) control).getPdfTemplate());
    }
}
