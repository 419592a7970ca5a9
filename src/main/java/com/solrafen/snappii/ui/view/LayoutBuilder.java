package com.solrafen.snappii.ui.view;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

/**
 * Fills a page layout with the views of its controls, each at its frame scaled to the screen.
 */
public final class LayoutBuilder {

    public interface LayoutBuilderListener {
        void onBuildStarted();

        /** @return false to leave the control out */
        boolean onPreCreated(Control control);

        void onViewCreated(Control control, SView view);

        void onBuildFinished();
    }

    private LayoutBuilder() {
    }

    /**
     * @param item     the data source item the form shows, if any (its values are in the form value)
     * @param inPixels true when the frames are already in pixels, false to scale them
     */
    public static void buildLayout(List<Control> controls, ExpandableAbsoluteLayout layout, DatasourceItem item,
                                   boolean inPixels, SViewFactory factory, LayoutBuilderListener listener) {
        double scale = inPixels ? 1 : SnappiiApplication.getConfig().getScale();
        listener.onBuildStarted();
        for (Control control : controls) {
            if (!listener.onPreCreated(control)) {
                continue;
            }
            SView view = factory.createView(control);
            if (view == null) {
                continue;
            }
            SnappiiFrame frame = control.getFrame();
            ExpandableAbsoluteLayout.LayoutParams params = frame == null
                    ? new ExpandableAbsoluteLayout.LayoutParams(0, 0, ExpandableAbsoluteLayout.LayoutParams.MATCH_PARENT,
                    ExpandableAbsoluteLayout.LayoutParams.WRAP_CONTENT)
                    : new ExpandableAbsoluteLayout.LayoutParams((int) Math.round(frame.getLeft() * scale),
                    (int) Math.round(frame.getTop() * scale), size(frame.getWidth(), scale), size(frame.getHeight(), scale));
            layout.addView((View) view, params);
            listener.onViewCreated(control, view);
        }
        listener.onBuildFinished();
    }

    /** A negative size (-1) means as big as the parent allows. */
    private static int size(double value, double scale) {
        return value < 0 ? ExpandableAbsoluteLayout.LayoutParams.MATCH_PARENT : (int) Math.round(value * scale);
    }
}
