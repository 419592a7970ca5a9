/*
 * Builds form pages that put each page's control layout in a scroll container, unless the page is
 * a single full-screen control. When the form's control is a PdfForm with a non-blank template and
 * the page has a canvas, it also builds a PDF page view sized to the canvas and binds it to the
 * page's SViews. These PDF views are kept by page index in pdfViews, hidden while the mode is
 * FORM, shown by switchMode in PDF mode, and recycled in destroyItem.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.snappii.library.pdf.PdfOverlayBinder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.CanvasSettings;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.PdfControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormPageAdapter extends BaseFormPageAdapter {

  /**
   * The mode at build time decides whether a new PDF view starts hidden.
   */
  private FormMode mode = FormMode.FORM;

  /**
   * PDF views by the page index they were built for; pages without a PDF view have no entry.
   */
  private SparseArray<SnappiiPdfFormView> pdfViews = new SparseArray<SnappiiPdfFormView>();

  public FormPageAdapter(SViewFactory sViewFactory, SButtonListener sButtonListener) {
    super(sViewFactory, sButtonListener);
  }

  public FormMode getMode() {
    return mode;
  }

  public void switchMode(FormMode mode) {
    // Only PDF views that already exist are updated; pages built later get their visibility in
    // addPdfPage.
    this.mode = mode;
    for (int i = 0; i < pdfViews.size(); i++) {
      View v = pdfViews.valueAt(i);
      if (v != null) {
        v.setVisibility(mode == FormMode.PDF ? View.VISIBLE : View.GONE);
      }
    }
  }

  public SnappiiPdfFormView getPdfView(int position) {
    return pdfViews.get(position);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    // The PDF view is recycled and its entry dropped, so getPdfView returns null for this position
    // until the page is built again.
    SnappiiPdfFormView v = pdfViews.get(position);
    if (v != null) {
      v.recycle();
      pdfViews.remove(position);
    }
  }

  @Override
  protected ViewGroup createPageLayout(Context context, SnappiiPage page, int index) {
    // The superclass call records this page's views in attachedViews, which addPdfPage later reads
    // through getViewsOnPage.
    ViewGroup layout = super.createPageLayout(context, page, index);

    List<Control> buttons = page.getControls();
    // A page holding only a full-screen control fills the page itself and is not wrapped for
    // scrolling.
    if (!isFullScreen(buttons)) {
      layout = createScrollableContainer(layout, context);
    }

    return layout;
  }

  @Override
  protected FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup viewGroup, int pageIndex) {
    FormLayout view = new FormLayout(context);
    if (page != null) {
      // The page layout is built before the PDF view because the overlay bindings need the views
      // it records.
      ViewGroup formView = createPageLayout(context, page, pageIndex);
      view.setFormView(formView);
      addPdfPage(viewGroup, page, pageIndex, view);
    }
    return view;
  }

  private void addPdfPage(ViewGroup viewGroup, SnappiiPage page, int pageIndex, FormLayout view) {
    Config config = SnappiiApplication.getConfig();
    Control parent = config.getControlById(getFormValue().getControlId());
    if (parent instanceof PdfForm) {
      String pdfTemplate = ((PdfForm) parent).getPdfTemplate();
      if (StringUtils.isNotBlank(pdfTemplate)) {
        SnappiiPdfFormView formPdfView = new SnappiiPdfFormView(viewGroup.getContext());
        CanvasSettings canvas = page.getCanvas();
        // Without a canvas no PDF view is made or stored, so getPdfView returns null for that
        // page.
        if (canvas != null) {
          // The casts drop any fraction, so a canvas width of 612.7 becomes 612.
          formPdfView.setWidth((int) canvas.getWidth());
          formPdfView.setHeight((int) canvas.getHeight());

          List<SView> viewsOnPage = getViewsOnPage(pageIndex);

          for (SView sView : viewsOnPage) {
            Control control = config.getControlById(sView.getControlId());
            // Only views whose control is a PdfControl with a PDF frame get an overlay, and each
            // overlay is synced right after binding.
            if (control instanceof PdfControl) {
              PdfControl pdfControl = (PdfControl) control;
              SnappiiFrame frame = pdfControl.getPdfFrame();
              if (frame != null) {
                PdfOverlayBinder<?> binder = formPdfView.bind(sView, pdfControl);
                binder.syncOverlay();
              }
            }
          }

          if (mode == FormMode.FORM) {
            formPdfView.setVisibility(View.GONE);
          }

          pdfViews.put(pageIndex, formPdfView);

          view.setPdfView(formPdfView);

          // The pager index doubles as the template's page number, so pager page 0 shows the first
          // page of the template.
          formPdfView.loadPage(pdfTemplate, pageIndex);
        }
      }
    }
  }

  private boolean isFullScreen(List<Control> buttons) {
    // True only for exactly one control whose type is FULL_SCREEN.
    return buttons.size() == 1 && buttons.get(0).getControlType() == ControlType.FULL_SCREEN;
  }

  public String getPageIcon(int position) {
    String icon = null;
    // Plain pages have no icon and return null.
    SnappiiPage page = pages.get(position);
    if (page instanceof ExpandedSnappiiPage) {
      ExpandedSnappiiPage p = (ExpandedSnappiiPage) page;
      icon = p.getIcon();
    }
    return icon;
  }

}
