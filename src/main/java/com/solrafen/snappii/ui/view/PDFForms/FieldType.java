package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Kinds of fields of a fillable PDF document.
 */
public enum FieldType {
    STATIC_TEXT, TEXT, TEXT_IMAGE, CHECKBOX, SIGNATURE, IMAGE, MAP_IMAGE
}
