/*
 * Builds the PDF form value from a form's current values. updateThen wraps update and a follow-up
 * in a Runnable, so the value is rebuilt before the follow-up runs. update creates a fresh
 * SPdfFormValue under the form's control id and walks each page's controls. Each control with both
 * a PDF frame and a value adds a field with its name, type, text and placement. The result is
 * marked empty when no field has text and is then added to the form value.
 */
package com.solrafen.snappii.pdfviewer;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormViewKt;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * The value a PDF form submits (PreparePdfTask, SendToDatasourceTask): kept in the form's value
 * under the form's id, with its template, its record and one field for each control placed on the
 * PDF, holding that control's value. Empty while every field is.
 */
public final class PdfFormFields {

    private PdfFormFields() {
    }

    /** Runs after the form's values are up to date; forms that aren't PDF forms are left as they are. */
    public static Runnable updateThen(final Control form, final SFormValue formValue, final Runnable then) {
        return new Runnable() {
            @Override
            public void run() {
                update(form, formValue);
                // A null follow-up means only the update runs.
                if (then != null) {
                    then.run();
                }
            }
        };
    }

    private static void update(Control form, SFormValue formValue) {
        // Forms that can't be shown as PDF forms get no PDF value added.
        if (!SnappiiPdfFormViewKt.canDisplayAsPdfForm(form)) {
            return;
        }
        // A new value is built on each run rather than editing an earlier one.
        SPdfFormValue pdf = new SPdfFormValue(form.getControlId());
        // The cast relies on canDisplayAsPdfForm having accepted the form.
        pdf.setPath(((PdfForm) form).getPdfTemplate());
        pdf.setDataSourceItem(formValue.getDatasourceItem());
        boolean empty = true;
        List<SnappiiPage> pages = form.getPages();
        for (int i = 0; i < pages.size(); i++) {
            for (Control control : pages.get(i).getControls()) {
                SnappiiFrame frame = control instanceof PdfControl ? ((PdfControl) control).getPdfFrame() : null;
                SValue value = formValue.getValueByControlId(control.getControlId());
                // Controls not placed on the PDF, or without a value in the form, add no field.
                if (frame == null || value == null) {
                    continue;
                }
                PdfField field = new PdfField();
                FieldId fieldId = control instanceof HasFieldId ? ((HasFieldId) control).getFieldId() : null;
                // The data field's id is preferred; a control with no field id, or an empty one,
                // falls back to its control id.
                field.name = fieldId == null || fieldId.isEmpty() ? control.getControlId() : fieldId.getId();
                // Order matters: a BooleanInput is a checkbox and a DrawingInput a signature
                // whatever their value type. Only after those does a file value make an image;
                // everything else is text.
                field.itemType = control instanceof BooleanInput ? FieldType.CHECKBOX
                        : control instanceof DrawingInput ? FieldType.SIGNATURE
                        : value instanceof SFileValue ? FieldType.IMAGE : FieldType.TEXT;
                // File values contribute their path, others their text.
                String text = value instanceof SFileValue ? ((SFileValue) value).getPath() : value.getTextValue();
                // An empty value or null text becomes "", which keeps field.value non-null for the
                // isEmpty check below.
                field.value = value.isEmpty() || text == null ? "" : text;
                // Zero-based page index, taken from the loop position.
                field.page = i;
                field.left = frame.getLeft();
                field.top = frame.getTop();
                field.width = frame.getWidth();
                field.height = frame.getHeight();
                pdf.getPdfFormFields().add(field);
                // Example: fields with "" and "x" leave empty false; a form with no placed fields
                // keeps it true.
                empty &= field.value.isEmpty();
            }
        }
        // Marked empty when no fields were added or all of them have empty text.
        pdf.setEmpty(empty);
        formValue.addControlValue(pdf);
    }
}
