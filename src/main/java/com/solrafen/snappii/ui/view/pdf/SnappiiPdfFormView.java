/*
 * Shows one PDF template page as a bitmap with the text of bound controls drawn in their frames.
 * bind stores a control's frame and returns a binder whose update callback records the control's
 * text and invalidates. loadPage renders the page off the main thread through renderPage and
 * localFile, then swaps the bitmap in on the main thread. onMeasure keeps the page's aspect ratio,
 * and onDraw scales every frame by view width over page width.
 */
package com.solrafen.snappii.ui.view.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.snappii.library.pdf.PdfOverlayBinder;
import com.solrafen.snappii.config.controls.PdfControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of a PDF template with the values of the form's controls drawn in their PDF frames.
 * Frames are in the page's canvas units (setWidth/setHeight), scaled to the view's width.
 */
public class SnappiiPdfFormView extends View {
    private static final String TAG = SnappiiPdfFormView.class.getSimpleName();

    /**
     * Binders, frames and texts are all keyed by control id, so binding the same id again replaces
     * its entries.
     */
    private final Map<String, PdfOverlayBinder<SView>> binders = new HashMap<>();
    private final Map<String, SnappiiFrame> frames = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Page size in the units frames use: pageWidth sets the drawing scale, and both values set the
     * view height.
     */
    private int pageWidth = 612;
    private int pageHeight = 792;
    /**
     * The view owns the rendered page and recycles it before replacing it and in recycle().
     */
    private Bitmap page;

    public SnappiiPdfFormView(Context context) {
        super(context);
        textPaint.setColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }

    public void setWidth(int width) {
        this.pageWidth = width;
        requestLayout();
    }

    public void setHeight(int height) {
        this.pageHeight = height;
        requestLayout();
    }

    public PdfOverlayBinder<SView> bind(SView view, PdfControl control) {
        final String controlId = control.getControlId();
        frames.put(controlId, control.getPdfFrame());
        PdfOverlayBinder<SView> binder = new PdfOverlayBinder<SView>(view, new PdfOverlayBinder.Overlay<SView>() {
            @Override
            public void update(SView source) {
                SValue value = source.getValue();
                // Null, empty or textless values become "", which onDraw skips, so clearing a
                // control removes its text from the page.
                texts.put(controlId, value == null || value.isEmpty() || value.getTextValue() == null ? "" : value.getTextValue());
                invalidate();
            }
        });
        binders.put(controlId, binder);
        return binder;
    }

    public PdfOverlayBinder<SView> getBinder(String controlId) {
        return binders.get(controlId);
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Renders the page of the template (a local path or a URL, downloaded once) off the UI thread.
     */
    public void loadPage(final String pdfTemplate, final int pageIndex) {
        final Context context = getContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rendered at twice its size in points so the bitmap stays sharper when stretched
                // over the view.
                final Bitmap bitmap = renderPage(context, pdfTemplate, pageIndex, 2f);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed render keeps the current page; otherwise the old bitmap is
                        // recycled and then replaced, on the same thread onDraw runs on.
                        if (bitmap != null) {
                            recycle();
                            page = bitmap;
                            invalidate();
                        }
                    }
                });
            }
        }).start();
    }

    public void recycle() {
        if (page != null) {
            page.recycle();
            page = null;
        }
    }

    /**
     * A page of a PDF rendered at scale times its size in points; null when it can't be read.
     */
    public static Bitmap renderPage(Context context, String pdfTemplate, int pageIndex, float scale) {
        try {
            File file = localFile(context, pdfTemplate);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            try {
                // An index past the last page gives null; a negative index makes openPage throw,
                // and the catch turns that into null too.
                if (pageIndex >= renderer.getPageCount()) {
                    return null;
                }
                PdfRenderer.Page pdfPage = renderer.openPage(pageIndex);
                // A 612 by 792 point page at scale 2 gives a 1224 by 1584 bitmap; the minimum of 1
                // pixel keeps createBitmap from getting a zero size.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (pdfPage.getWidth() * scale)),
                        Math.max(1, (int) (pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // Filled white first, so any area the PDF leaves unpainted stays opaque.
                bitmap.eraseColor(Color.WHITE);
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pdfPage.close();
                return bitmap;
            } finally {
                renderer.close();
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.e(TAG, "PDF page " + pageIndex + " of " + pdfTemplate + " can't be rendered", e);
            return null;
        }
    }

    private static synchronized File localFile(Context context, String pdfTemplate) throws IOException {
        if (!pdfTemplate.startsWith("http://") && !pdfTemplate.startsWith("https://")) {
            return new File(pdfTemplate.startsWith("file://") ? pdfTemplate.substring(7) : pdfTemplate);
        }
        File file = new File(new File(context.getCacheDir(), "pdf"), Integer.toHexString(pdfTemplate.hashCode()) + ".pdf");
        if (!file.exists()) {
            // The download goes to a .part file that is renamed only when it is complete, so
            // exists() never finds a half-written template. Timeouts are 15 s to connect and 30 s
            // to read.
            File part = new File(file.getPath() + ".part");
            FileUtils.copyURLToFile(new URL(pdfTemplate), part, 15000, 30000);
            if (!part.renameTo(file)) {
                throw new IOException("Can't store " + file);
            }
        }
        return file;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 1080 with the default 612 by 792 page gives 1080 * 792 / 612 = 1397 after
        // integer division; max(..., 1) avoids division by zero.
        setMeasuredDimension(width, width * pageHeight / Math.max(pageWidth, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = getWidth() / (float) Math.max(pageWidth, 1);
        if (page != null) {
            canvas.drawBitmap(page, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            SnappiiFrame frame = frames.get(entry.getKey());
            if (frame == null || entry.getValue().isEmpty()) {
                continue;
            }
            float left = (float) frame.getLeft() * scale;
            float top = (float) frame.getTop() * scale;
            float height = (float) frame.getHeight() * scale;
            // The size is 70% of the frame height, at most 14 units scaled and at least 8 px. At
            // width 1080 the scale is about 1.765, so a 12-unit frame is 21.2 px high and the size
            // is 14.8.
            textPaint.setTextSize(Math.max(8f, Math.min(height * 0.7f, 14f * scale)));
            canvas.save();
            // Text wider or taller than its frame is cut off; the baseline sits three quarters of
            // the way down the frame, 2 px in from the left.
            canvas.clipRect(left, top, left + (float) frame.getWidth() * scale, top + height);
            canvas.drawText(entry.getValue(), left + 2, top + height * 0.75f, textPaint);
            canvas.restore();
        }
    }
}
