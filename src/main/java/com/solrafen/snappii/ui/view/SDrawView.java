/*
 * Lets the user draw in black on a white canvas and keeps the picture as an image file. The
 * picture lives in an offscreen bitmap sized to the view. The stroke in progress is held in a Path
 * and drawn over the bitmap until the finger lifts; then it is drawn into the bitmap and the whole
 * bitmap is written as a new PNG in media storage. Each save puts the file path into an
 * SImageValue and notifies the SViewListener. When the size changes or a value is set, the bitmap
 * is rebuilt from the old bitmap or the value's saved file, so earlier strokes carry over.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A canvas to draw or sign on with a finger. Each finished stroke saves the picture as a PNG
 * file, which becomes the value.
 */
public class SDrawView extends View implements SView<SValue>, BackButtonListener {

    private static final String TAG = SDrawView.class.getSimpleName();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The bitmap and the canvas that draws into it stay null until the view first gets a non-zero
     * size.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private boolean viewEnabled = true;

    public SDrawView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 4 dp: at density 3.0 that is 12 px.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    public static SDrawView createView(Context context, Control control) {
        SDrawView view = new SDrawView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        return view;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // createBitmap throws on a zero size, so the old bitmap is kept until a real size arrives.
        if (w > 0 && h > 0) {
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // The previous bitmap wins over the saved file. It is drawn at the top-left without
            // scaling, so a larger old picture is cropped and a smaller one leaves white margins.
            drawOn(old != null ? old : savedImage());
        }
    }

    /** The saved picture of the value, so new strokes add to it (after a page change or a draft load). */
    private Bitmap savedImage() {
        // Only a non-empty SFileValue has a file to load; decodeFile gives null for a file it
        // cannot read, and drawOn skips null.
        String file = value instanceof SFileValue && !value.isEmpty() ? ((SFileValue) value).getPath() : null;
        return file != null ? BitmapFactory.decodeFile(file) : null;
    }

    private void drawOn(Bitmap picture) {
        if (picture != null) {
            canvas.drawBitmap(picture, 0, 0, null);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
        // The stroke in progress is drawn on screen only; the bitmap gets it on ACTION_UP.
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first sizing there is no canvas, so touches are not consumed.
        if (!viewEnabled || canvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Scrolling is locked for the whole stroke so a vertical drag draws instead of
                // moving the page.
                lockScroll(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Lift: the stroke goes into the bitmap, the path is cleared, scrolling comes back
                // and the picture is saved.
                canvas.drawPath(path, paint);
                path.reset();
                lockScroll(false);
                save();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped without being drawn or saved.
                path.reset();
                lockScroll(false);
                break;
            default:
                // Other actions, such as extra pointers, are left unconsumed.
                return false;
        }
        invalidate();
        return true;
    }

    /** Keeps the page from scrolling while a stroke is drawn. */
    private void lockScroll(boolean lock) {
        // Walks up every ancestor, so each lockable scroll view on the way is toggled.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof LockableScrollView) {
                ((LockableScrollView) p).setScrollingEnabled(!lock);
            }
        }
    }

    private void save() {
        File file = InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(controlId + "_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Drawing not saved", e);
            // On failure the value stays as it was and no listener is told.
            return;
        }
        // An existing SImageValue is reused; any other value, or null, is replaced by a new
        // SImageValue for this control id.
        SImageValue image = value instanceof SImageValue ? (SImageValue) value : new SImageValue(controlId);
        image.setPath(file.getAbsolutePath());
        value = image;
        // The text value also holds the file path.
        value.setTextValue(file.getAbsolutePath());
        value.setEmpty(false);
        value.setDefault(false);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /** The drawing is saved after each stroke, so leaving loses nothing: the event goes on. */
    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        if (canvas != null) {
            // Setting a value wipes the current strokes and redraws only the value's file, so a
            // null or empty value leaves the canvas blank. Before the first sizing, onSizeChanged
            // loads the file instead.
            canvas.drawColor(Color.WHITE);
            drawOn(savedImage());
            invalidate();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Only touch handling reads this; the view's look does not change.
        viewEnabled = enabled;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
