/*
 * Shows a fillable PDF value as rendered page images followed by an editor for each check box and
 * text field. setValue records each field's starting value and calls show, which renders the pages
 * on a background thread and posts the images back to the main thread, while showFields builds the
 * editors at once. Edits write straight into the field objects of the value and then changed
 * recomputes whether the form is empty and tells the listener. clear and reset rewrite the field
 * values and rebuild the editors but keep the page images.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fillable PDF document: its pages, then an editor for each of its text and check box fields.
 */
public class PdfViewer extends ScrollView implements SView<SPdfFormValue> {
    private final LinearLayout content;
    private SPdfFormValue value;
    /**
     * Parallel to the value's field list by index; reset copies back entry i into field i.
     */
    private List<String> initialValues = new ArrayList<>();
    private SnappiiFrame frame;
    private String controlId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private boolean viewEnabled = true;
    /**
     * Set while showFields builds editors; edited ignores changes while it is true.
     */
    private boolean filling;

    public PdfViewer(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
    }

    @Override
    public SPdfFormValue getValue() {
        return value;
    }

    @Override
    public void setValue(SPdfFormValue value) {
        this.value = value;
        // A fresh list for each value; a field whose value is null is recorded as null.
        initialValues = new ArrayList<>();
        if (value != null) {
            for (PdfField field : value.getPdfFormFields()) {
                initialValues.add(field.value);
            }
        }
        show();
    }

    /**
     * Empties every field the user fills.
     */
    public void clear(boolean initiatedByUser) {
        if (value == null) {
            return;
        }
        for (PdfField field : value.getPdfFormFields()) {
            // Static text is left as it is; every other kind, including images and signatures,
            // becomes "".
            if (field.itemType != FieldType.STATIC_TEXT) {
                field.value = "";
            }
        }
        showFields();
        changed(initiatedByUser);
    }

    /**
     * Gives every field back the value it had when the document was set.
     */
    public void reset(boolean initiatedByUser) {
        if (value == null) {
            return;
        }
        List<PdfField> fields = value.getPdfFormFields();
        // Stops at the shorter of the two lists, so extra fields keep their current values.
        for (int i = 0; i < fields.size() && i < initialValues.size(); i++) {
            fields.get(i).value = initialValues.get(i);
        }
        showFields();
        changed(initiatedByUser);
    }

    /**
     * The value counts as empty when every field is static text or has an empty value; one TEXT
     * field holding "abc" makes it non-empty. The listener is told only when notify is set and it
     * wants to receive.
     */
    private void changed(boolean notify) {
        boolean empty = true;
        for (PdfField field : value.getPdfFormFields()) {
            empty &= field.itemType == FieldType.STATIC_TEXT || StringUtils.isEmpty(field.value);
        }
        value.setEmpty(empty);
        if (notify && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void show() {
        content.removeAllViews();
        // With no path, both the images and the field editors stay empty.
        if (value == null || StringUtils.isBlank(value.getPath())) {
            return;
        }
        final String path = value.getPath();
        final Context context = getContext();
        // The rendered images are added from this handler because views may only be changed on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> pages = new ArrayList<>();
                Bitmap page;
                // Renders pages 0, 1, 2 and so on at scale 1.5 until renderPage returns null.
                while ((page = SnappiiPdfFormView.renderPage(context, path, pages.size(), 1.5f)) != null) {
                    pages.add(page);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < pages.size(); i++) {
                            ImageView image = new ImageView(context);
                            image.setAdjustViewBounds(true);
                            image.setImageBitmap(pages.get(i));
                            // Inserting at index i puts each page ahead of the editors showFields
                            // has already added.
                            content.addView(image, i);
                        }
                    }
                });
            }
        }).start();
        // Runs before the background rendering finishes, so the editors appear first and the page
        // images are inserted above them later.
        showFields();
    }

    private void showFields() {
        // Field editors follow the page images.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            // Walks backwards so removing a child does not shift the ones still to check; page
            // images stay, so a rebuild does not render again.
            if (!(content.getChildAt(i) instanceof ImageView)) {
                content.removeViewAt(i);
            }
        }
        filling = true;
        for (final PdfField field : value.getPdfFormFields()) {
            View editor;
            if (field.itemType == FieldType.CHECKBOX) {
                CheckBox box = new CheckBox(getContext());
                box.setText(field.name);
                // Checked for "true" in any case or "1"; a toggle stores "true" or "false".
                box.setChecked("true".equalsIgnoreCase(field.value) || "1".equals(field.value));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        edited(field, String.valueOf(checked));
                    }
                });
                editor = box;
            } else if (field.itemType == FieldType.TEXT || field.itemType == FieldType.STATIC_TEXT) {
                // The label is added here and its edit box below, so each text field shows its
                // name above it.
                TextView label = new TextView(getContext());
                label.setText(field.name);
                content.addView(label);
                EditText text = new EditText(getContext());
                text.setText(field.value);
                // Static text is always read-only; a text field is editable only while the view is
                // enabled.
                text.setEnabled(field.itemType == FieldType.TEXT && viewEnabled);
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        edited(field, s.toString());
                    }
                });
                editor = text;
            } else {
                // Other kinds, such as images and signatures, get no editor.
                continue;
            }
            content.addView(editor);
        }
        filling = false;
    }

    private void edited(PdfField field, String text) {
        if (!filling) {
            field.value = text;
            changed(true);
        }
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // A null listener becomes DUMMY, so callers never need a null check.
        this.sViewListener = listener == null ? SViewListener.DUMMY : listener;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.viewEnabled = enabled;
        if (value != null) {
            // The editors are rebuilt so their enabled state follows the new flag.
            showFields();
        }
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
