/*
 * Form input for a drawing that carries a field id, starting as FieldId.EMPTY, and an image scale
 * type, starting as FIT_XY. Both can be replaced through setters.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;

@SuppressWarnings("serial")
public class DrawingInput extends FormInput implements HasFieldId, Scalable {
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * Transient, so Java serialization does not write the scale type.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public DrawingInput() {
    }

    public DrawingInput(SnappiiButton button) {
        super(button);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
