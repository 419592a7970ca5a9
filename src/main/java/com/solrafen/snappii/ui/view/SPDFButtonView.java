package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.PDFButton;

import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * A button that opens a PDF (PDFRunListener downloads it first when it is not cached). Once the
 * PDF is in the cache the button looks fully enabled.
 */
public class SPDFButtonView extends SCustomButtonView {

    /** The value of a PDF button: the address of its PDF. */
    public static class PdfButtonValue extends SValue {
        private String pdfUrl;

        public PdfButtonValue(String controlId) {
            super(controlId);
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public void setPdfUrl(String pdfUrl) {
            this.pdfUrl = pdfUrl;
        }
    }

    private PdfButtonValue value;

    public SPDFButtonView(Context context) {
        super(context);
    }

    public static SPDFButtonView createView(Context context, PDFButton control) {
        SPDFButtonView view = createView(new SPDFButtonView(context), control);
        view.getValue().setPdfUrl(control.getPdfUrl());
        view.refresh();
        return view;
    }

    @Override
    public PdfButtonValue getValue() {
        if (value == null) {
            value = new PdfButtonValue(getControlId());
        }
        return value;
    }

    @Override
    public void setValue(SValue value) {
        super.setValue(value);
        if (value instanceof PdfButtonValue) {
            this.value = (PdfButtonValue) value;
        }
        refresh();
    }

    /** Shows whether the PDF is already downloaded. */
    public void refresh() {
        String url = getValue().getPdfUrl();
        boolean cached = StringUtils.isNotBlank(url)
                && InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf").exists();
        setAlpha(cached || StringUtils.isBlank(url) ? 1f : 0.8f);
    }
}
