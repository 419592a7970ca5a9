/*
 * Holds one page's form views and an optional PDF view in a frame, where each setter swaps out the
 * view it set before. The form view is always inserted beneath the PDF view, and the layout
 * refresh and scroll methods work only on the form view, doing nothing or returning 0 when there
 * is none.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;

/**
 * One page of a form: its (usually scrollable) form views, with an optional PDF view over them.
 */
public class FormLayout extends FrameLayout {
    private ViewGroup formView;
    private SnappiiPdfFormView pdfView;

    public FormLayout(Context context) {
        super(context);
    }

    public void setFormView(ViewGroup formView) {
        if (this.formView != null) {
            // The previous form view is removed first, so the page never holds two.
            removeView(this.formView);
        }
        this.formView = formView;
        if (formView != null) {
            // Index 0 keeps the form view below a PDF view that was added earlier, so the PDF view
            // stays drawn on top.
            addView(formView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setPdfView(SnappiiPdfFormView pdfView) {
        if (this.pdfView != null) {
            removeView(this.pdfView);
        }
        this.pdfView = pdfView;
        if (pdfView != null) {
            addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Lays the page out again, e.g. after controls were shown or hidden.
     */
    public void refreshFormLayout() {
        if (formView != null) {
            formView.requestLayout();
            formView.invalidate();
        }
        requestLayout();
    }

    public int getFormScrollY() {
        // Without a form view the page reports a scroll of 0.
        return formView != null ? formView.getScrollY() : 0;
    }

    public void scrollFormToY(int y) {
        if (formView != null) {
            // Only the vertical offset changes; the current horizontal scroll is kept.
            formView.scrollTo(formView.getScrollX(), y);
        }
    }
}
