// Stand-in for the maker's PDF library binder: ties a form view to an overlay over a PDF page.
package com.snappii.library.pdf;

/**
 * Keeps the overlay of one source (a form view) in step with it: syncOverlay hands the source to
 * the overlay, which reads what it draws from it.
 */
public class PdfOverlayBinder<T> {

    public interface Overlay<T> {
        void update(T source);
    }

    private final T source;
    private final Overlay<T> overlay;

    public PdfOverlayBinder(T source, Overlay<T> overlay) {
        this.source = source;
        this.overlay = overlay;
    }


    public void syncOverlay() {
        overlay.update(source);
    }
}
